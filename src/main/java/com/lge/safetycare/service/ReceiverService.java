/*
 * Keeps a SystemReceiver registered at runtime for battery, screen-off, user-present and key-event
 * broadcasts while pref_non_usage_check is on, and removes it when the option is off.
 * onStartCommand registers at most once per instance and returns START_STICKY. onDestroy
 * unregisters, then starts the service again while the option is still enabled, so the receiver is
 * restored after destruction. HUDView records touches as usage.
 */
package com.lge.safetycare.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lge.safetycare.PrefConfig;
import com.lge.safetycare.receiver.SystemReceiver;

public class ReceiverService extends Service {

    private SystemReceiver mReceiver = null;
    private HUDView mHUDView = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("ReceiverService", "onStartCommand");
        // Each start resets presence to absent, so the usage session counts from the next unlock
        // or key event.
        if (PrefConfig.getBoolean("pref_is_user_present")) {
            PrefConfig.setBoolean("pref_is_user_present", false);
        }
        if (PrefConfig.getBoolean("pref_non_usage_check")) {
            // The null check keeps repeated starts from registering a second receiver.
            if (mReceiver == null) {
                mReceiver = new SystemReceiver();
                IntentFilter intentFilter = new IntentFilter();

                intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                intentFilter.addAction("com.lge.safetycare.action.KEY_EVENT");
                registerReceiver(mReceiver, intentFilter);
            }
            return START_STICKY;
        } else {
            // With the option off, drop the receiver and stop; resetting to null lets a later
            // start register again.
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.v("ReceiverService", "onTaskRemoved");
        // Calls onDestroy directly, so removing the task unregisters the receiver and, with the
        // option on, starts a fresh service.
        onDestroy();
    }

    @Override
    public void onCreate() {
        Log.v("ReceiverService", "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.v("ReceiverService", "onDestroy");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mHUDView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mHUDView);
            mHUDView = null;
        }
        // Restarts while monitoring is enabled, which keeps the receiver alive across destruction.
        if (PrefConfig.getBoolean("pref_non_usage_check")) {
            Intent intent = new Intent(this, ReceiverService.class);
            startService(intent);
        }
        super.onDestroy();
    }

    class HUDView extends ViewGroup {

        protected HUDView() {
            super(null);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A touch counts as use and refreshes the timestamp; returning false leaves the event
            // unconsumed.
            if (PrefConfig.getBoolean("pref_non_usage_check")) {
                PrefConfig.setLong("pref_usage_record", System.currentTimeMillis());
            }
            return false;
        }
    }
}
