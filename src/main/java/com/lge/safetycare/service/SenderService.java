/*
 * Sends queued SMS messages one address/body pair at a time from a list held by the application
 * object, then records and announces each entry's outcome. onStartCommand refreshes the queue
 * reference and the sent-broadcast PendingIntent, then posts a scheduling message. scheduleSms
 * picks the first ready entry and sends its next pair. The sent broadcast either schedules the
 * following pair on success or ends the entry as failed. When an entry runs out of pairs,
 * handleResult writes it to the database, notifies, removes it and schedules again. With nothing
 * ready the service stops itself.
 */
package com.lge.safetycare.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lge.safetycare.SafetyCareApp;
import com.lge.safetycare.data.QueueSms;
import com.lge.safetycare.utils.FrameworksUtils;
import com.lge.safetycare.utils.LogUtils;
import com.lge.safetycare.utils.NotificationUtils;

import java.util.ArrayList;

public class SenderService extends Service {

	private String TAG = "SenderService";

	/**
	 * Reassigned to the application's list on every start command; the scheduling message is only
	 * posted after that assignment.
	 */
	private static ArrayList<QueueSms> mQueue = null;
	/**
	 * Null means idle, which lets scheduleSms choose a new ready entry; non-null means its sent
	 * results drive the next step.
	 */
	private QueueSms mSending = null;
	private PendingIntent mSentPending;

	private Handler mScheduler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				scheduleSms();
				break;
			}
		}
	};

	private BroadcastReceiver mSentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.v(TAG, "[onReceive] getResultCode():" + getResultCode());

			boolean success = false;
			switch (getResultCode()) {
			
			case Activity.RESULT_OK:
				// Success only advances to the next pair of the same entry; the entry finishes
				// once getNextSingleSet returns null.
				Message.obtain(mScheduler, 1).sendToTarget();
				break;
				
			default:
				// Any other result code ends the whole entry as failed, so its remaining pairs are
				// never sent.
				handleResult(mSending, success, getResultCode());
				break;
			}
		}
	};

	private void scheduleSms() {
		Log.v(TAG, "[scheduleSms]");

		if (mSending == null) {
			for (QueueSms queuedSms : mQueue) {
				if (queuedSms.getReady()) {
					mSending = queuedSms;
					break;
				}
			}
		}

		if (mSending != null) {
			// Index 0 is the destination address and index 1 the body.
			ArrayList<String> singleSet = mSending.getNextSingleSet();

			if (singleSet != null) {
				
				LogUtils.writeLog(this,TAG + " [sendSms]" + 
													" address:" + singleSet.get(0) + 
													" body:" + singleSet.get(1) + 
													" pending:" + mSentPending);
				
				FrameworksUtils.sendSms(singleSet.get(0), singleSet.get(1), mSentPending,
						mSending.getSubscription());
			} else {
				handleResult(mSending, true, 0);
			}
		} else {
			stopSelf();
		}
	}

	private void handleResult(QueueSms sending, boolean success, int resultCode) {

		Log.v(TAG, "[handleResult]");

		// Cleared first so the scheduleSms call below picks a fresh ready entry instead of
		// resuming this one.
		mSending = null;
		
		LogUtils.writeLog(this,"SenderService sms sent result:" + resultCode);

		if (sending == null) {
			Log.v(TAG, "[handleResult] sms is null");
		} else {
			PendingIntent notifyPending = NotificationUtils.insertDB(this,
					sending.getAddresses(), sending.getBodies(), success,
					sending.getSubscription());
			
			NotificationUtils.notify(this, sending.getType(), success,
					notifyPending);
		}

		mQueue.remove(sending);

		scheduleSms();

	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mSentReceiver, new IntentFilter(
				"com.lge.safetycare.pending.SENT_SMS"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.v(TAG, "[onStartCommand]");

		mQueue = ((SafetyCareApp) getApplicationContext()).getQueueSms();

		mSentPending = PendingIntent.getBroadcast(this, 0, new Intent(
				"com.lge.safetycare.pending.SENT_SMS"), 0);

		// While a message is being sent, its sent result schedules the next step.
		if (mSending == null && !mScheduler.hasMessages(1)) {
			Message.obtain(mScheduler, 1).sendToTarget();
		}

		return START_NOT_STICKY;

	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "[onDestroy]");

		if (mSentReceiver != null) {
			unregisterReceiver(mSentReceiver);
			mSentReceiver = null;
		}

		// Restarts the service if a ready entry is still queued, so entries marked ready after the
		// last scan still get sent.
		for (QueueSms queuedSms : mQueue) {
			if (queuedSms.getReady()) {
				startService(new Intent(this, SenderService.class));
				break;
			}
		}
		super.onDestroy();
	}
}
