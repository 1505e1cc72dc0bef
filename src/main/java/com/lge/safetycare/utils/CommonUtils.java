/*
 * Static helpers for a safety-alert app. initService reads the saved preferences, restarts
 * non-usage tracking, arms a wake-up alarm and shows or hides a notification that summarizes the
 * enabled services. requestCompose builds an SMS title, adds a QueueSms to the application's queue
 * and starts the compose action, which a service then handles. Other helpers query content
 * providers for stored emergency numbers and contact names, and read system settings, free storage
 * and accessibility state. Static fields hold call numbers and mode flags for the whole process;
 * mDurationUnit scales the alarm time that initService computes.
 */
package com.lge.safetycare.utils;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.lge.safetycare.CarrierConfig;
import com.lge.safetycare.EContactConfig;
import com.lge.safetycare.LogConfig;
import com.lge.safetycare.PrefConfig;
import com.lge.safetycare.R;
import com.lge.safetycare.SafetyCareApp;
import com.lge.safetycare.data.EContact;
import com.lge.safetycare.data.QueueSms;
import com.lge.safetycare.service.MonitoringService;
import com.lge.safetycare.service.ReceiverService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

public class CommonUtils {
    private static String TAG = CommonUtils.class.getSimpleName();

    public static int MS_ONE_MINUTE = 60 * 1000;

    public static int MS_ONE_HOUR = 60 * 60 * 1000;

    /**
     * Milliseconds in one unit of pref_duration_value. It defaults to an hour, so a stored value
     * of 3 gives an alarm 10,800,000 ms after now.
     */
    private static int mDurationUnit = MS_ONE_HOUR;

    private static boolean mEcmOn = false;

    /**
     * The call-related strings start out empty, not null, so their getters return "" until a
     * caller sets a value.
     */
    private static String mConnectNumber = "";
    
    private static String mOutgoingNumber = "";

    private static String mCallInfo = "";
    
    /**
     * When true, getDurationText shows the custom duration value as minutes instead of hours.
     */
    private static boolean mDurationUnitOn = false;

    private static boolean mAccuracyCharOn = false;


    /**
     * A null key runs the full setup. Any other key except pref_non_usage_check skips the
     * non-usage reset and only recounts the enabled services for the notification.
     */
    public static void initService(Context context, String key) {
        int onCount = 0;
        int eContactType = PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal();

        Log.v(TAG, "initService");

        if (key == null || key.equals("pref_non_usage_check")) {

            if (PrefConfig.getBoolean("pref_non_usage_check")) {
                int duration = PrefConfig.getInt("pref_duration_value");

                // The usage record restarts at the current time, so inactivity is measured from
                // this call and not from some earlier record.
                PrefConfig.setLong("pref_usage_record", System.currentTimeMillis());
                // The screen state when the service starts is saved as the user-present flag.
                PrefConfig.setBoolean("pref_is_user_present",
                        ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                                .isScreenOn());

                // A duration of zero or less arms no alarm. The cast to long keeps large products,
                // such as many hours times 3,600,000, from overflowing int.
                if (duration > 0) {
                    setNonUsageAlarm(context,
                            System.currentTimeMillis() + ((long) duration * getDurationUnit()));
                }
                // Clears the battery backup counter only when the out-of-battery option is also
                // enabled.
                if (PrefConfig.getBoolean("pref_out_of_battery")) {
                    PrefConfig.setInt("pref_battery_backup", 0);
                }
            } else {
                PrefConfig.setBoolean("pref_is_user_present", false);
            }
            // ReceiverService starts whether or not non-usage checking is on, so its state follows
            // the flags set just above.
            context.startService(new Intent(context, ReceiverService.class));
        }

        // eContactType ends up as the last enabled service in the order emergency call, non-usage,
        // disaster message, my location. For example, emergency plus disaster gives onCount 2 and
        // DISASTER_MESSAGE.
        if (PrefConfig.getBoolean("pref_emergency_call_check")) {
            eContactType = PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal();
            onCount++;
        }
        if (PrefConfig.getBoolean("pref_non_usage_check")) {
            eContactType = PrefConfig.SERVICE_TYPE.NON_USAGE.ordinal();
            onCount++;
        }
        if (PrefConfig.getBoolean("pref_disaster_message_check")) {
            eContactType = PrefConfig.SERVICE_TYPE.DISASTER_MESSAGE.ordinal();
            onCount++;
        }
        if (PrefConfig.getBoolean("pref_my_location_check")) {
            eContactType = PrefConfig.SERVICE_TYPE.MY_LOCATION.ordinal();
            onCount++;
        }

        Log.v(TAG, "[initService] onCount=" + onCount + " eContactType=" + eContactType);

        // With no service enabled, the notification is removed rather than left showing stale
        // counts.
        if (onCount > 0) {
            NotificationUtils.on(context, onCount, eContactType);
        } else {
            NotificationUtils.off(context);
        }

    }

    /**
     * msg_titles2 is indexed by the enum ordinal, so the array needs an entry for every
     * SERVICE_TYPE.
     */
    public static void requestCompose(Context context, PrefConfig.SERVICE_TYPE type, String extra,
            ArrayList<String> addressList, int subscription) {
        Resources res = context.getResources();
        String title = res.getStringArray(R.array.msg_titles2)[type.ordinal()];
        StringBuilder titleSb = new StringBuilder();
        ArrayList<String> addresses = null;

        Log.v(TAG, "[requestCompose] type=" + type.ordinal());
 
        // For NON_USAGE, extra holds the elapsed milliseconds as a decimal string. A null extra
        // keeps the default title, a value of zero or less returns without queuing anything, and
        // text that is not a number throws NumberFormatException.
        if (type == PrefConfig.SERVICE_TYPE.NON_USAGE) {
            if (extra != null) {
                long ms = Long.parseLong(extra);
                if(ms <= 0) return;
                // Elapsed time read as a GMT date so it splits into hours and minutes
                Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
                cal.setTimeInMillis(ms);
                
                // DATE is 1 at the epoch, so (DATE - 1) * 24 counts whole days as hours. For
                // example, 90,000,000 ms is DATE 2 and HOUR_OF_DAY 1, which gives 25 hours.
                int hours = (cal.get(Calendar.DATE) - 1) * 24 + cal.get(Calendar.HOUR_OF_DAY);
                int mins = cal.get(Calendar.MINUTE);
                String[] durs = res.getStringArray(R.array.msg_durations);
                titleSb.append(res.getString(R.string.msg_title_battery2));
                // Exactly one hour uses durs[0] and more than one uses durs[1]. Under an hour,
                // more than one minute uses durs[3]; otherwise durs[2] is filled with 1. For
                // example, 90 seconds gives mins 1, which takes the last branch.
                if (hours == 1) {
                    titleSb.append(String.format(durs[0], 1));
                } else if (hours > 1) {
                    titleSb.append(String.format(durs[1], hours));
                } else if (mins > 1) {
                    titleSb.append(String.format(durs[3], mins));
                } else {
                    titleSb.append(String.format(durs[2], 1));
                }
                title = titleSb.toString();
            }
        } else {
            titleSb.append(title);
            title = titleSb.toString();
        }

        // A null addressList makes the method load the stored numbers for this type. A caller can
        // pass its own list to bypass that lookup.
        if (addressList == null) {
            addresses = getEContactList(context, type.ordinal());
        } else {
            addresses = addressList;
        }

        // If there are no recipients, nothing is queued and the compose service is not started.
        if (addresses.size() > 0) {
            ArrayList<QueueSms> q = ((SafetyCareApp) context.getApplicationContext()).getQueueSms();
            // Only a disaster message carries extra as its body; every other type queues an empty
            // body.
            q.add(new QueueSms(type.ordinal(), addresses, title,
                    type == PrefConfig.SERVICE_TYPE.DISASTER_MESSAGE ? extra : "", subscription));
            LogUtils.writeLog(context, "QueueSms add " + q);
            // The queue lives on the application object, so the compose service reads the entry
            // added here.
            context.startService(new Intent("com.lge.safetycare.action.COMPOSE"));
        }
    }

    /**
     * An option index below the last slot selects a preset text. The last slot means a custom
     * count taken from pref_duration_value. For example, with four presets, option 3 reads the
     * stored number.
     */
    public static String getDurationText(Context context) {
        int option = PrefConfig.getInt("pref_duration_option");
        String[] values = PrefConfig.getStrDefaultDurations();
        StringBuilder summary = new StringBuilder();

        if (option < values.length - 1) {
            summary.append(values[option]);
        } else {

            int hours = (PrefConfig.getInt("pref_duration_value"));

            if (isDurationUnitOn()) {
                // The word minutes is a fixed English string, while hours come from string
                // resources.
                summary.append(hours + " minutes");
            } else {
                if (hours == 1) {
                    summary.append(hours + " " +
                            context.getString(R.string.hour));
                } else {
                    summary.append(hours + " " +
                            context.getString(R.string.hours));
                }
            }
        }
        return summary.toString();
    }

    /**
     * A time that is not in the future is ignored, and no alarm is set.
     */
    public static void setNonUsageAlarm(Context context, long time) {
        if (time > System.currentTimeMillis()) {
            // The same action, component and request code 0 with FLAG_CANCEL_CURRENT replace any
            // earlier pending alarm intent, so only the latest time stays armed.
            PendingIntent pi = PendingIntent.getService(context, 0, new Intent("com.lge.safetycare.action.ONALARM",
                    null, context, MonitoringService.class),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
            alarm.set(AlarmManager.RTC_WAKEUP, time, pi);
            Log.v(TAG, "setNonUsageAlarm at " + new Date(time));
            LogUtils.writeLog(context, "setNonUsageAlarm at" + new Date(time));
        }
    }

    /**
     * Maps a service preference key to its number table and returns the row count. An unknown key
     * returns 0, and a null key throws on equals.
     */
    public static int getEContactCount(Context context, String key) {
        Uri uri = null;
        int count = 0;

        if (key.equals("pref_emergency_call_check")) {
            uri = EContact.Number.CONTENT_EMERGENCY_URI;
        } else if (key.equals("pref_non_usage_check")) {
            uri = EContact.Number.CONTENT_NONUSAGE_URI;
        } else if (key.equals("pref_disaster_message_check")) {
            uri = EContact.Number.CONTENT_CBS_URI;
        } else if (key.equals("pref_my_location_check")) {
            uri = EContact.Number.CONTENT_MYLOC_URI;
        } else {
            return count;
        }

        Cursor c = null;
        try {
            c = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[] {
                "number"
            }, null, null, null);
            // A null cursor leaves the count at 0. The finally block closes the cursor even if
            // getCount throws.
            if (c != null) {
                Log.v(TAG, "getEContactCount return " + c.getCount());
                count = c.getCount();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    /**
     * Returns the stored numbers for a service ordinal in provider order, or an empty list if the
     * query finds nothing or returns null.
     */
    public static ArrayList<String> getEContactList(Context context, int type) {
        Uri uri = EContactConfig.getUri(type);
        Cursor c = null;
        ArrayList<String> numbers = new ArrayList<String>();

        c = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[] {
            "number"
        }, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    String address = c.getString(c.getColumnIndex("number"));

                    // On Korean operator builds, a leading +82 becomes a domestic 0 prefix. For
                    // example, "+8212345" becomes "012345".
                    if (CarrierConfig.isKoreaOperators(CarrierConfig.getBuildtimeOperatorCode())) {
                        if(address.indexOf("+82") == 0){
                            address = "0" + address.substring("+82".length());
                        }
                    }

                    numbers.add(address);
                } while (c.moveToNext());
            }
            c.close();
        }

        // The numbers are logged only when the privacy logging flag allows it.
        if (LogConfig.getPrivacy()) {
            Log.v(TAG, "getEContactList return " + numbers);
        }

        return numbers;
    }

    /**
     * Looks up a display name in the contacts first, then in the user's own profile. It returns
     * null when neither has a match.
     */
    public static String getName(Context context, String number) {
        Cursor c = null;
        String name = null;
        String contactNumber = null;
        int columnIndex = 0;
        String[] PROFILELOOKUP_PROJECTION = new String[] {
            "number", "display_name", "label", "_id", "normalized_number"
        };
        Uri uri_lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor myProfileCursor = null;
        c = SqliteWrapper.query(context, context.getContentResolver(), uri_lookup, null, null,
                null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        columnIndex = c.getColumnIndex("number");
                        if (columnIndex != -1) {
                            contactNumber = c.getString(columnIndex);
                        }

                        if (contactNumber != null) {
                            // Separators are removed before PhoneNumberUtils.compare, and the
                            // first row that matches supplies display_name, which ends the loop.
                            contactNumber = PhoneNumberUtils.stripSeparators(contactNumber);
                            if (PhoneNumberUtils.compare(number, contactNumber)) {
                                columnIndex = c.getColumnIndex("display_name");
                                if (columnIndex != -1) {
                                    name = c.getString(columnIndex);
                                }
                                if (LogConfig.getPrivacy()) {
                                    Log.v(TAG, "contactNumber : " + contactNumber);
                                }
                                break;
                            }
                        }
                        if (LogConfig.getPrivacy()) {
                            Log.v(TAG, "contactNumber : " + contactNumber);
                        }
                    } while (c.moveToNext());
                }

            } finally {
                c.close();
            }
        } else {
            Log.d(TAG, " Cursor is NULL !!!");
        }

        // My Profile
        if (name == null) {
            // The profile lookup runs only when the contacts search found no name.
            Uri profilebaseUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,
                    "profile/phone_lookup/");
            Uri profileUri = profilebaseUri.buildUpon().appendPath(number).build();

            myProfileCursor = SqliteWrapper.query(context, context.getContentResolver(),
                    profileUri, PROFILELOOKUP_PROJECTION, null, null, null);

            try {

                if (myProfileCursor != null && myProfileCursor.getCount() > 0) {
                    if (myProfileCursor.moveToFirst()) {
                        // Index 1 is display_name in PROFILELOOKUP_PROJECTION, so changing the
                        // projection order changes which column is read.
                        name = myProfileCursor.getString(1);
                    }
                }
            } finally {
                // Close the cursor
                if (myProfileCursor != null && !myProfileCursor.isClosed()) {
                    myProfileCursor.close();
                }
            }
        }

        return name;
    }

    /**
     * Returns the bytes available on /data as available blocks times block size. Both are widened
     * to long first, so 1,000,000 blocks of 4096 bytes gives 4,096,000,000 without int overflow.
     */
    private static long getFreeMemSize() {
        final String DATA_PATH = "/data";
        long free = -1;
        StatFs fileStats = new StatFs(DATA_PATH);
        int blkSize = fileStats.getBlockSize();
        free = ((long) (fileStats.getAvailableBlocks()) * (long) blkSize);
        return free;
    }

    public static void checkMemoryFull(Context context) {
        long freeMem = getFreeMemSize();

        // 4194304 bytes is 4 MiB. At or below that, a caution dialog is shown, and its OK button
        // ends the whole process.
        if (4194304L >= freeMem) {
            new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.caution)
                    .setMessage(R.string.low_memory)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Exit Application
                            System.exit(0);
                        }
                    })
                    .show();
        }
    }

    /**
     * A missing or empty setting gives false. Otherwise Boolean.parseBoolean returns true only for
     * "true", ignoring case.
     */
    public static boolean getOldMessageDelete(Context context) {
        boolean retValue = false;
        String strValue = Settings.System.getString(context.getContentResolver(),
                "android.msg.old.message.delete");

        if (!TextUtils.isEmpty(strValue)) {
            retValue = Boolean.parseBoolean(strValue);
        }
        Log.d(TAG, "[getOldMessageDelete] retValue=" + retValue);
        return retValue;
    }

    public static int getSmsMessagesLimitPerThread(Context context) {
        // 500 is the fallback. Integer.parseInt throws NumberFormatException for null or for text
        // that is not a number, so a missing setting also yields 500.
        int retValue = 500;

        try {
            retValue = Integer.parseInt(Settings.System.getString(context.getContentResolver(),
                    "android.msg.sms.max.count"));
        } catch (NumberFormatException e) {
        }
        Log.d(TAG, "[getSmsMessagesLimitPerThread] retValue=" + retValue);
        return retValue;
    }

    public static void sendAccessibilityEvent(Context context,
            int eventType, String text) {
        AccessibilityManager am =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Nothing is sent unless accessibility is enabled. The event carries the single given
        // text.
        if (am.isEnabled()) {
            AccessibilityEvent ae = AccessibilityEvent.obtain(eventType);

            ae.getText().add(text);
            am.sendAccessibilityEvent(ae);
        }
    }

    public static String getFormatNumber(String number) {
        // Korean operator builds always format with the KR rules; other builds use the country ISO
        // reported by the application.
        if (CarrierConfig.isKoreaOperators(CarrierConfig.getBuildtimeOperatorCode())) {
            return PhoneNumberUtils.formatNumber(number, "KR");
        } else {
            return PhoneNumberUtils.formatNumber(number,
                    SafetyCareApp.getApplication().getCurrentCountryIso());
        }
    }

    public static String getConnectNumber() {
        return mConnectNumber;
    }

    public static void setConnectNumber(String connectNumber) {
        CommonUtils.mConnectNumber = connectNumber;
    }
    
    public static String getOutgoingNumber() {
        return mOutgoingNumber;
    }

    public static void setOutgoingNumber(String outgoingNumber) {
        CommonUtils.mOutgoingNumber = outgoingNumber;
    }
    
    public static String getCallInfo() {
        return mCallInfo;
    }

    public static void setCallInfo(String callInfo) {
        CommonUtils.mCallInfo = callInfo;
    }

    /**
     * Unlike initService, this never turns the notification off when the count is zero.
     */
    public static void changeLocaleOfServiceOn(Context context) {
        // Uses the same counting and type priority as initService, but does not reset preferences,
        // arm alarms or start ReceiverService.
        int onCount = 0;
        int eContactType = PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal();

        if (PrefConfig.getBoolean("pref_emergency_call_check")) {
            eContactType = PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal();
            onCount++;
        }

        if (PrefConfig.getBoolean("pref_non_usage_check")) {
            eContactType = PrefConfig.SERVICE_TYPE.NON_USAGE.ordinal();
            onCount++;
        }

        if (PrefConfig.getBoolean("pref_disaster_message_check")) {
            eContactType = PrefConfig.SERVICE_TYPE.DISASTER_MESSAGE.ordinal();
            onCount++;
        }

        if (PrefConfig.getBoolean("pref_my_location_check")) {
            eContactType = PrefConfig.SERVICE_TYPE.MY_LOCATION.ordinal();
            onCount++;
        }

        Log.v(TAG, "[changeServiceOn] onCount=" + onCount + " eContactType=" + eContactType);

        if (onCount > 0) {
            NotificationUtils.on(context, onCount, eContactType);
        }
    }

    public static int getDurationUnit() {
        return mDurationUnit;
    }

    /**
     * A new unit affects only alarm times computed afterwards. An alarm that is already armed
     * keeps its time.
     */
    public static void setDurationUnit(int durationUnit) {
        CommonUtils.mDurationUnit = durationUnit;
    }

    public static boolean isEcmOn() {
        return CommonUtils.mEcmOn;
    }

    public static void setEcmOn(boolean ecmOn) {
        CommonUtils.mEcmOn = ecmOn;
    }

    public static boolean isDurationUnitOn() {
        return mDurationUnitOn;
    }

    public static void setDurationUnitOn(boolean durationUnitOn) {
        CommonUtils.mDurationUnitOn = durationUnitOn;
    }

    public static boolean isAccuracyCharOn() {
        return mAccuracyCharOn;
    }

    public static void setAccuracyCharOn(boolean excludeAccuracyCharOn) {
        CommonUtils.mAccuracyCharOn = excludeAccuracyCharOn;
    }
}
