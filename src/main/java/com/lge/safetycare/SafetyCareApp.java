/*
 * Sets up shared process state on launch: publishes itself through a static accessor, initializes
 * PrefConfig, derives the disaster-message variant from its own version code, and starts tracking
 * the current country. Activities are checked for full storage when created and when resumed. The
 * country ISO is first taken from detectCountry and then replaced whenever the listener fires, so
 * getCurrentCountryIso returns null until one of them has produced a value.
 */
package com.lge.safetycare;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Country;
import android.location.CountryDetector;
import android.location.CountryListener;
import android.os.Bundle;
import android.util.Log;

import com.lge.safetycare.data.QueueSms;
import com.lge.safetycare.utils.CommonUtils;

import java.util.ArrayList;

public class SafetyCareApp extends Application {

    /**
     * Set in onCreate; until then getApplication returns null, and the static helpers elsewhere
     * depend on it being set.
     */
    private static SafetyCareApp mSafetyCareApp = null;
    /**
     * Starts as SUPPORT_ALL and keeps that value if the package lookup in initVersionCode fails.
     */
    private static RD_VERSION mRDVersion = RD_VERSION.SUPPORT_ALL;
    /**
     * Owned by the app instance; getQueueSms returns this same list, so callers change it in
     * place.
     */
    private ArrayList<QueueSms>    mQueueSms = new ArrayList<QueueSms>();
    private CountryDetector mCountryDetector;
    private String mCountryIso;
    private CountryListener mCountryListener;
    
    public enum RD_VERSION {
        REMPOVE_DISASTER,
        SUPPORT_ALL,
    }

    private ActivityLifecycleCallbacks mALCallbacks = new ActivityLifecycleCallbacks() {
        
        @Override
        public void onActivityStopped(Activity activity) {
        }
        
        @Override
        public void onActivityStarted(Activity activity) {
        }
        
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
        
        @Override
        public void onActivityResumed(Activity activity) {
            CommonUtils.checkMemoryFull(activity);
        }
        
        @Override
        public void onActivityPaused(Activity activity) {
        }
        
        @Override
        public void onActivityDestroyed(Activity activity) {
        }
        
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            CommonUtils.checkMemoryFull(activity);
        }
    };
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before anything that calls getApplication, and PrefConfig.init must come
        // before any preference read by activities.
        mSafetyCareApp = this;
        PrefConfig.init(this);
        initVersionCode(this);
        registerActivityLifecycleCallbacks(mALCallbacks);
        
        // Fetched by service name; if the platform has no such service this is null and country
        // tracking is skipped.
        mCountryDetector = (CountryDetector) getSystemService("country_detector");
        mCountryListener = new CountryListener() {
            public synchronized void onCountryDetected(Country country) {
                mCountryIso = country.getCountryIso();
                Log.e("SafetyCare", "[onCountryDetected]mCountryIso=" + mCountryIso);
            }
        };
        if (mCountryDetector != null) {
            // The listener is registered before the one-off detectCountry call, and its callbacks
            // arrive on the main looper.
            mCountryDetector.addCountryListener(mCountryListener, getMainLooper());
            final Country country = mCountryDetector.detectCountry();
            if (country != null) {
                mCountryIso = country.getCountryIso();
                Log.e("SafetyCare", "[mCountryDetector]mCountryIso=" + mCountryIso);
            } 
        }
        
        Log.e("SafetyCare", "mCountryIso=" + mCountryIso);


    }
    
    @Override
    public void onTerminate() {
        // Undoes the registrations made in onCreate; the platform calls onTerminate only in
        // emulated processes, so on devices this does not run.
        unregisterActivityLifecycleCallbacks(mALCallbacks);
        if (mCountryDetector != null) {
            mCountryDetector.removeCountryListener(mCountryListener);
        }
        super.onTerminate();
    }

    public ArrayList<QueueSms> getQueueSms() {
        return mQueueSms;
    }
    public boolean isRemoveDisasterVersion() {        
        return mRDVersion == RD_VERSION.REMPOVE_DISASTER;
    }
        
    private static void initVersionCode(Context context) {
        try {
            final PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getApplicationInfo().packageName, 0);
            // The hundreds digit of the version code selects the disaster-message variant.
            int RDCode = (pi.versionCode % 1000) / 100;
            // Example: versionCode 12345 gives 345 after modulo 1000 and 3 after dividing by 100,
            // so SUPPORT_ALL; versionCode 10050 gives 50, then 0, so REMPOVE_DISASTER.
            if (RDCode == 0) {
                mRDVersion = RD_VERSION.REMPOVE_DISASTER;
            } else {
                mRDVersion = RD_VERSION.SUPPORT_ALL;
            }
            Log.v("App", "initVersionCode "
                    + mRDVersion);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    public static synchronized SafetyCareApp getApplication() {
        return mSafetyCareApp;
    }
    
    public String getCurrentCountryIso() {
        return mCountryIso;
    }
}
