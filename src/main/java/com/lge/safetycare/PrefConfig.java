/*
 * Wraps the app's private SharedPreferences file in static typed getters and setters, plus lookups
 * of default duration arrays from resources. init must run first, as SafetyCareApp.onCreate does
 * it, because every other method dereferences the static preferences, editor or context. Setters
 * commit synchronously and copy each change to the log file through LogUtils.
 */
package com.lge.safetycare;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lge.safetycare.utils.LogUtils;

public class PrefConfig {

    private static SharedPreferences mPref;
    /**
     * A single editor is kept and reused for every write in the process instead of calling edit()
     * each time.
     */
    private static SharedPreferences.Editor mPrefEditor;

    private static Context        mContext;

    public static void init(Context context) {
        mContext = context;
        mPref = mContext.getSharedPreferences("com.lge.safetycare",
                                                Context.MODE_PRIVATE);
        mPrefEditor = mPref.edit();
    }

    /**
     * Writes only when the value differs from the stored one; since a missing key reads as false,
     * setting false on an absent key writes nothing.
     */
    public static void setBoolean(String key, boolean value) {
        if(getBoolean(key) != value) {
            mPrefEditor.putBoolean(key, value);
            mPrefEditor.commit();
    
            Log.v("PrefConfig", "[setBoolean] key="+key+" value="+value);
            LogUtils.writeLog(mContext, "PrefConfig" + "[setBoolean] key="+key+" value="+value);
        }
    }

    public static boolean getBoolean(String key) {
        return mPref.getBoolean(key, false);
    }

    public static void setInt(String key, int value) {
        // Compares against getInt's default, so storing the default duration option 2 on a fresh
        // install writes nothing.
        if(getInt(key) != value) {
            mPrefEditor.putInt(key, value);
            mPrefEditor.commit();
            Log.v("PrefConfig", "[setInt] key="+key+" value="+value);
            LogUtils.writeLog(mContext, "PrefConfig" + "[setInt] key="+key+" value="+value);
        }
    }

    public static int getInt(String key) {
        int defValue = 0;

        // pref_duration_option defaults to 2, and pref_duration_value to element 2 of the resource
        // array, so the two defaults stay paired; the array needs at least three entries. Every
        // other key defaults to 0.
        if(key.equals("pref_duration_option")) {
            defValue = 2;
        } else if(key.equals("pref_duration_value")) {
            defValue = getIntDefaultDurations()[2];
        }

        return mPref.getInt(key, defValue);
    }

    public static void setLong(String key, long value) {
        // Unlike the other setters, this one always commits, even when the value is unchanged.
        mPrefEditor.putLong(key, value);
        mPrefEditor.commit();
        Log.v("PrefConfig", "[setLong] key="+key+" value="+value);
        LogUtils.writeLog(mContext, "PrefConfig" + "[setLong] key="+key+" value="+value);
    }

    public static long getLong(String key, long value) {
        return mPref.getLong(key, value);
    }

    /**
     * EContactConfig matches stored integers against these ordinals, so the order of the constants
     * matters.
     */
    public enum SERVICE_TYPE {
        EMERGENCY_CALL,
        NON_USAGE,
        DISASTER_MESSAGE,
        MY_LOCATION,
    }

	public static int[] getIntDefaultDurations() {
		return mContext.getResources().getIntArray(
				R.array.int_defvalue_durations);
    }

    public static String[] getStrDefaultDurations() {
        return mContext.getResources().getStringArray(R.array.pref_non_usage_durations);
    }

}
