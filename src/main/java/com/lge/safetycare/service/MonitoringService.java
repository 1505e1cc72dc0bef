/*
 * Handles one intent per start and then stops itself. Boot and package-replace intents re-run
 * service setup. The alarm, screen, key and battery events keep the non-usage state in PrefConfig.
 * Call-end and emergency-callback-mode events lead to EMERGENCY_CALL or MY_LOCATION compose
 * requests, and a disaster intent leads to a DISASTER_MESSAGE request. Shared state lives in
 * PrefConfig keys such as pref_usage_record, pref_is_user_present and pref_battery_backup, and in
 * CommonUtils fields that carry call numbers across ECM. getEcontactNum both counts the contacts
 * for a service type and fills mAddresses, so it must run before existNumber, which matches a call
 * number against those numbers.
 */
package com.lge.safetycare.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lge.safetycare.CarrierConfig;
import com.lge.safetycare.EContactConfig;
import com.lge.safetycare.LogConfig;
import com.lge.safetycare.PrefConfig;
import com.lge.safetycare.PrefConfig.SERVICE_TYPE;
import com.lge.safetycare.SafetyCareApp;
import com.lge.safetycare.utils.CommonUtils;
import com.lge.safetycare.utils.LogUtils;
import com.lge.safetycare.utils.MultiSimUtils;

import java.util.ArrayList;

public class MonitoringService extends Service {

    /**
     * Contact numbers collected by getEcontactNum, with +82 already turned into a leading 0 on
     * Korean operators. existNumber searches only this list. Entries are appended on each query
     * and are not removed in this class.
     */
    private ArrayList<String> mAddresses = new ArrayList<String>();

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null so clients cannot bind; the service is driven only through started intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all handling and goes straight to stopSelf.
        if (intent != null) {
            Log.v("MonitoringService", "[onStartCommand] action=" + intent.getAction());
            LogUtils.writeLog(this, "MonitoringService onStartCommand " + intent.getAction());
            // The subscription extra picks the SIM passed to every compose request. Without it,
            // the active subscription is used on multi-SIM devices, else SUBSCRIPTION1.
            int sub_id = intent.getIntExtra(MultiSimUtils.KEY_SUBSCRIPTION,
                    MultiSimUtils.isMultiSimEnabled() ?
                                MultiSimUtils.getActiveSubscription() : MultiSimUtils.SUBSCRIPTION1);
            Log.v("MonitoringService", "[onStartCommand] subscription=" + sub_id);
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                // Boot and package update both re-run the same initialisation with a null second
                // argument.
                CommonUtils.initService(this, null);
            } else if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                CommonUtils.initService(this, null);
            } else if (intent.getAction().equals("com.lge.safetycare.action.ONALARM")) {
                // Periodic non-usage check, acting only while the non-usage option is enabled.
                if (PrefConfig.getBoolean("pref_non_usage_check")) {
                    int non_usage_hour = PrefConfig.getInt("pref_duration_value");
                    long current_time = System.currentTimeMillis();
                    // With no stored record the default is now, so the elapsed time is 0 and the
                    // else branch reschedules the alarm a full period from now.
                    long last_use_time = PrefConfig.getLong("pref_usage_record", current_time);
                    // Fires once the idle time reaches pref_duration_value units. For example, 24
                    // with a one-hour unit of 3,600,000 ms gives a threshold of 86,400,000 ms. The
                    // long cast keeps the product from overflowing int.
                    if (current_time - last_use_time >= ((long) non_usage_hour * CommonUtils.getDurationUnit())) {
                        boolean bUserPresent = PrefConfig.getBoolean("pref_is_user_present");
                        // A request is composed only while the user is not marked present. Either
                        // way the next alarm is set one full period from now, so the check
                        // repeats.
                        if (!bUserPresent) {
                            CommonUtils.requestCompose(this, SERVICE_TYPE.NON_USAGE, null, null, sub_id);
                        }
                        CommonUtils.setNonUsageAlarm(this, current_time + ((long) non_usage_hour * CommonUtils.getDurationUnit()));
                    } else {
                        // Not idle long enough yet, so the alarm moves to when the period since
                        // the last use expires. For example, last use at T with 24 one-hour units
                        // gives T + 86,400,000 ms.
                        CommonUtils.setNonUsageAlarm(this, last_use_time +
                                ((long) non_usage_hour * CommonUtils.getDurationUnit()));
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) ||
                    intent.getAction().equals("com.lge.safetycare.action.KEY_EVENT")) {
                // Any unlock or key event counts as use: refresh the timestamp, and mark the user
                // present only if the screen is actually on.
                if (PrefConfig.getBoolean("pref_non_usage_check")) {
                    PrefConfig.setLong("pref_usage_record", System.currentTimeMillis());
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (pm.isScreenOn()) {
                        PrefConfig.setBoolean("pref_is_user_present", true);
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Only a present user can become absent. The screen-off is ignored if the screen
                // is back on or a call is off-hook, so a call that blanks the screen does not end
                // the session.
                if (PrefConfig.getBoolean("pref_non_usage_check") &&
                        PrefConfig.getBoolean("pref_is_user_present")) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    int state = tm.getCallState();
                    if (!pm.isScreenOn() && state != TelephonyManager.CALL_STATE_OFFHOOK) {
                        // The time of leaving becomes the start of the idle period that the
                        // ONALARM branch measures.
                        PrefConfig.setLong("pref_usage_record", System.currentTimeMillis());
                        PrefConfig.setBoolean("pref_is_user_present", false);
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Battery tracking needs both the non-usage check and the out-of-battery option.
                if (PrefConfig.getBoolean("pref_non_usage_check") &&
                        PrefConfig.getBoolean("pref_out_of_battery")) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                            BatteryManager.BATTERY_STATUS_UNKNOWN);
                    int current_level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int backup_level = PrefConfig.getInt("pref_battery_backup");
                    boolean bUserPresent = PrefConfig.getBoolean("pref_is_user_present");
                    Log.v("MonitoringService", "BATTERY current=" + current_level + " backup="
                            + backup_level + " status=" + status + " user=" + bUserPresent);
                    // Only level changes are processed; pref_battery_backup holds the previous
                    // level so a drop past the threshold can be detected.
                    if (current_level != backup_level) {
                        LogUtils.writeLog(this, "BATTERY current=" + current_level + " backup="
                            + backup_level + " status=" + status + " user=" + bUserPresent);
                        // A hidden test option composes a request on every level change, passing
                        // the milliseconds since the last recorded use as text. With no record the
                        // base is 0, so the value is the raw current time.
                        if (PrefConfig.getBoolean("pref_hidden_battery_test")) {
                            long diffTm = (System.currentTimeMillis() -
                                    PrefConfig.getLong("pref_usage_record", 0));
                            CommonUtils.requestCompose(this, SERVICE_TYPE.NON_USAGE, Long.toString(diffTm), null, sub_id);
                        }
                        // Send once when the level drops to 5% or below while not charging
                        if (status != BatteryManager.BATTERY_STATUS_CHARGING
                                && bUserPresent == false
                                && current_level <= 5
                                && backup_level > 5) {
                            // Example of a drop past the threshold: previous 6, now 5, not
                            // charging, user absent gives 5 <= 5 and 6 > 5, so one request is
                            // made. The stored level then becomes 5, and a later 4 fails
                            // backup_level > 5. Statuses other than CHARGING, such as FULL, all
                            // count as not charging.
                            LogUtils.writeLog(this, "send battery is low message");
                            long diffTm = (System.currentTimeMillis() -
                                    PrefConfig.getLong("pref_usage_record", 0));
                            CommonUtils.requestCompose(this, SERVICE_TYPE.NON_USAGE, Long.toString(diffTm), null, sub_id);
                        }
                        // Saved after the checks so the comparisons above see the old level.
                        PrefConfig.setInt("pref_battery_backup", current_level);
                    }
                }
            } else if (intent.getAction().equals("com.lge.phone.action.NOTIFY_EMERGENCYCALL_END_INFO") ||
                    intent.getAction().equals("com.lge.vt.action.NOTIFY_EMERGENCYCALL_END_INFO")) {
                // Emergency call end, handled only while the emergency call option is enabled.
                if (PrefConfig.getBoolean("pref_emergency_call_check")) {
                    String connNumber = intent.getStringExtra("call_end_info_address_number");
                    String outgoingNumber = intent.getStringExtra("call_end_info_original_number");
                    // Dashes are stripped so the numbers compare as plain digits; null or empty
                    // values are left unchanged.
                    if (!TextUtils.isEmpty(connNumber)) {
                        connNumber = connNumber.replace("-", "");
                    }
                    if (!TextUtils.isEmpty(outgoingNumber)) {
                        outgoingNumber = outgoingNumber.replace("-", "");
                    }
                    // Numbers are logged only when privacy logging has been turned on through the
                    // DEBUG_ON intent.
                    if (LogConfig.getPrivacy()) {
                        Log.v("MonitoringService", "[ACTION_EMERGENCY_CALL_END] connNumber=" + connNumber);
                        Log.v("MonitoringService", "[ACTION_EMERGENCY_CALL_END] outgoingNumber="
                                + outgoingNumber);
                    }

                    Log.v("MonitoringService", "[onStartCommand] EMERGENCY_CALL_END EcmOn()="
                            + CommonUtils.isEcmOn());
                    // Outside emergency callback mode the request goes out at once. It prefers the
                    // connected number and falls back to call_end_info_number. A count of 0, or
                    // the -1 error result, composes nothing.
                    if (!CommonUtils.isEcmOn()) {
                        if (!TextUtils.isEmpty(connNumber)) {
                            if (getEcontactNum(SERVICE_TYPE.EMERGENCY_CALL) > 0) {
                                CommonUtils.requestCompose(this, SERVICE_TYPE.EMERGENCY_CALL, connNumber, null, sub_id);
                            }
                        } else {
                            String number = intent.getStringExtra("call_end_info_number");
                            if (getEcontactNum(SERVICE_TYPE.EMERGENCY_CALL) > 0) {
                                CommonUtils.requestCompose(this, SERVICE_TYPE.EMERGENCY_CALL, number, null, sub_id);
                            }
                        }
                    } else {
                        // In emergency callback mode the message is sent when ECM ends
                        if (TextUtils.isEmpty(connNumber)) {
                            // Saved in CommonUtils so the EMERGENCY_CALLBACK_MODE_CHANGED branch
                            // can compose the request when ECM turns off. Which field is filled
                            // mirrors the choice made outside ECM.
                            CommonUtils.setCallInfo(intent.getStringExtra("call_end_info_number"));
                        } else {
                            CommonUtils.setConnectNumber(connNumber);
                            CommonUtils.setOutgoingNumber(outgoingNumber);
                        }
                    }
                }
            } else if (intent.getAction().equals("com.lge.phone.action.NOTIFY_CALL_END_INFO") ||
                    intent.getAction().equals("com.lge.vt.action.NOTIFY_CALL_END_INFO")) {
                // Normal call end, handled only while the my-location option is enabled.
                if (PrefConfig.getBoolean("pref_my_location_check")) {

                    String connNumber = intent.getStringExtra("call_end_info_address_number");
                    String outgoingNumber = intent.getStringExtra("call_end_info_original_number");

                    if (!TextUtils.isEmpty(connNumber)) {
                        connNumber = connNumber.replace("-", "");
                    }
                    if (!TextUtils.isEmpty(outgoingNumber)) {
                        outgoingNumber = outgoingNumber.replace("-", "");
                    }
                    if (LogConfig.getPrivacy()) {
                        Log.v("MonitoringService", "[ACTION_NORMAL_CALL_END] connNumber=" + connNumber);
                        Log.v("MonitoringService", "[ACTION_NORMAL_CALL_END] outgoingNumber="
                                + outgoingNumber);
                    }

                    // This query also fills mAddresses, which existNumber needs below. Only a
                    // count of exactly 0 is treated as no contacts.
                    int contact_num = getEcontactNum(SERVICE_TYPE.MY_LOCATION);
                    if (contact_num == 0) {
                        LogUtils.writeLog(this, "no location contact");
                    } else {
                        // With neither number present, the plain call number is matched. Execution
                        // still reaches the next block, but existNumber(connNumber) returns null
                        // for the empty value, so at most one request results.
                        if (TextUtils.isEmpty(outgoingNumber) && TextUtils.isEmpty(connNumber)) {
                            String number = intent.getStringExtra("call_end_info_number");
                            String address = existNumber(number);
                            if (address != null && address.length() > 0) {
                                ArrayList<String> extraData = new ArrayList<String>();
                                extraData.add(address);
                                CommonUtils.requestCompose(this, SERVICE_TYPE.MY_LOCATION,
                                        null, extraData, sub_id);
                            }
                        }
                        // Otherwise the original dialled number takes priority over the connected
                        // number. A request is composed only when that number matches a stored
                        // contact, and the stored form is passed as the single extra.
                        if (TextUtils.isEmpty(outgoingNumber)) {
                            String address = existNumber(connNumber);
                            if (address != null && address.length() > 0) {
                                ArrayList<String> extraData = new ArrayList<String>();
                                extraData.add(address);
                                CommonUtils.requestCompose(this, SERVICE_TYPE.MY_LOCATION,
                                        null, extraData, sub_id);
                            }
                        } else {
                            String address = existNumber(outgoingNumber);
                            if (address != null && address.length() > 0) {
                                ArrayList<String> extraData = new ArrayList<String>();
                                extraData.add(address);
                                CommonUtils.requestCompose(this, SERVICE_TYPE.MY_LOCATION, null,
                                    extraData, sub_id);
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals("com.lge.safetycare.action.ACTION_DISASTER_RECEIVED")) {
                // The disaster text is forwarded as is; a missing extra or a lack of contacts only
                // logs an error.
                if (PrefConfig.getBoolean("pref_disaster_message_check")) {
                    String disasterText = intent.getStringExtra("disaster");
                    if(disasterText != null){
                        Log.v("MonitoringService", "[onStartCommand] disaster=" + disasterText);
                        if (getEcontactNum(SERVICE_TYPE.DISASTER_MESSAGE) > 0){
                            CommonUtils.requestCompose(this, SERVICE_TYPE.DISASTER_MESSAGE,
                                                       disasterText, null, sub_id);
                        } else {
                            Log.e("MonitoringService", "received ACTION_DISASTER_RECEIVED with no contact!");
                        }
                    } else{
                        Log.e("MonitoringService", "received ACTION_DISASTER_RECEIVED with no extras!");
                    }
                }
        } else if (intent.getAction().equals("android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED")) {
            // The extra defaults to false, so a missing value reads as ECM off.
            boolean currentEcmState = intent.getBooleanExtra("phoneinECMState", false);
            Log.v("MonitoringService", "received ACTION_CALL_ECM" + " currentEcmState=" + currentEcmState);
            // Only an on-to-off transition composes the deferred emergency request, using the
            // numbers saved while ECM was on. The subscription comes from this intent, not from
            // the call-end one.
            if (CommonUtils.isEcmOn() && !currentEcmState) {
                String connNumber = CommonUtils.getConnectNumber();
                String outgoingNumber = CommonUtils.getOutgoingNumber();
                if (LogConfig.getPrivacy()) {
                    Log.v("MonitoringService", "[ACTION_CALL_ECM] connNumber=" + connNumber);
                    Log.v("MonitoringService", "[ACTION_CALL_ECM] outgoingNumber=" + outgoingNumber);
                }

                if (!TextUtils.isEmpty(connNumber)) {
                    if (getEcontactNum(SERVICE_TYPE.EMERGENCY_CALL) > 0) {
                        CommonUtils.requestCompose(this, SERVICE_TYPE.EMERGENCY_CALL, connNumber, null, sub_id);
                    }
                } else {
                    String number = CommonUtils.getCallInfo();
                    if (getEcontactNum(SERVICE_TYPE.EMERGENCY_CALL) > 0) {
                        CommonUtils.requestCompose(this, SERVICE_TYPE.EMERGENCY_CALL, number, null, sub_id);
                    }
                }

                // Cleared so a later ECM exit cannot resend the same call.
                CommonUtils.setCallInfo("");
                CommonUtils.setConnectNumber("");
                CommonUtils.setOutgoingNumber("");
            }
            // Stored in every case, so the next change is compared against this state.
            CommonUtils.setEcmOn(currentEcmState);

        } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {

            // A locale change is handed to CommonUtils.changeLocaleOfServiceOn.
            CommonUtils.changeLocaleOfServiceOn(this);

        } else if (intent.getAction().equals("com.lge.safetycare.action.DEBUG_ON")) {

            // Debug switches: duration selects minute instead of hour units for the non-usage
            // period, log enables number logging, and accuracy goes to setAccuracyCharOn. Each
            // missing extra reads as false.
            boolean time = intent.getBooleanExtra("duration", false);
            boolean log = intent.getBooleanExtra("log", false);
            boolean accuracy = intent.getBooleanExtra("accuracy", false);

            LogConfig.setPrivacy(log);
            CommonUtils.setDurationUnitOn(time);

            if (CommonUtils.isDurationUnitOn()) {
                CommonUtils.setDurationUnit(CommonUtils.MS_ONE_MINUTE);
            } else {
                CommonUtils.setDurationUnit(CommonUtils.MS_ONE_HOUR);
            }
            CommonUtils.setAccuracyCharOn(accuracy);

        }
        }
        // Every start ends the service, and START_NOT_STICKY keeps the system from restarting it
        // after being killed.
        stopSelf();

        return START_NOT_STICKY;
    }

    /**
     * Returns the stored contact number that matches number, or null for empty input or no match.
     * Needs mAddresses filled by getEcontactNum first. On Korean operators +82 is replaced by 0,
     * e.g. +821012345678 becomes 01012345678, to match the stored form. Tests run in order: exact
     * list membership, then per address PhoneNumberUtils.compare, a suffix match of 8 or more
     * characters either way, and a comparison of both numbers formatted to E.164 for the current
     * country.
     */
    private String existNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            LogUtils.writeLog(this, "[existNumber API] no address");
            return null;
        }
        if (CarrierConfig.isKoreaOperators(CarrierConfig.getBuildtimeOperatorCode())) {
            if (number.indexOf("+82") == 0) {
                number = "0" + number.substring("+82".length());
            }
        }
        // An exact hit returns the caller's number, which equals the stored entry.
        if (mAddresses.contains(number)) {
            Log.v("MonitoringService", "contains return " + number);
            return number;
        }
        for (String address : mAddresses) {
            if (number == null || address == null) {
                continue;
            }
            if (PhoneNumberUtils.compare(number, address)) {
                Log.v("MonitoringService", "PhoneNumberUtils.compare return " + address);
                return address;
            }
            // Suffix example: 01012345678 against a stored 12345678 matches, because the stored
            // value ends the number and has 8 characters. A 7-character suffix would not match.
            if (number.endsWith(address) && address.length() >= 8) {
                Log.v("MonitoringService", "endsWith return" + address);
                return address;
            }
            if (address.endsWith(number) && number.length() >= 8) {
                Log.v("MonitoringService", "endsWith return" + address);
                return address;
            }
            // Either E.164 result may be null when formatting fails, and then this last test is
            // skipped for that address.
            String countryIso = SafetyCareApp.getApplication().getCurrentCountryIso();
            String address_e164 = PhoneNumberUtils.formatNumberToE164(address, countryIso);
            String number_e164 = PhoneNumberUtils.formatNumberToE164(number, countryIso);
            if (address_e164 != null && number_e164 != null) {
                if (PhoneNumberUtils.compare(address_e164, number_e164)) {
                    Log.v("MonitoringService", "PhoneNumberUtils.compare E164 return" + address);
                    return address;
                }
            }
        }
        Log.v("MonitoringService", "not exist number");
        return null;
    }

    /**
     * Counts the contacts stored for the service type, queried at EContactConfig.getUri by the
     * type's ordinal. Each number is appended to mAddresses with the same +82 rewrite as
     * existNumber. Returns -1 when the query yields no cursor or throws SQLiteException, which
     * callers testing > 0 treat as no contacts.
     */
    private int getEcontactNum(SERVICE_TYPE type) {
        final String[] projection = {
                "number"
        };

        int count = 0;
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(this, getContentResolver(),
                    EContactConfig.getUri(type.ordinal()), projection, null, null, null);

            if (cursor == null) {
                return -1;
            }

            count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                do {
                    String value = cursor.getString(cursor.getColumnIndex("number"));
                    if (CarrierConfig.isKoreaOperators(CarrierConfig.getBuildtimeOperatorCode())) {
                        if (value.indexOf("+82") == 0) {
                            value = "0" + value.substring("+82".length());
                        }
                    }
                    mAddresses.add(value);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            Log.e("MonitoringService", "getEcontactNum err : " + e);
            return -1;
        } finally {
            // Closes the cursor on every path that opened one, including the SQLiteException
            // return.
            if (cursor != null) {
               cursor.close();
            }
        }
        Log.v("MonitoringService", "type :" + type + "count:" + count);
        return count;
    }

    @Override
    public void onCreate() {
        Log.v("MonitoringService", "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.v("MonitoringService", "onDestroy");
        super.onDestroy();
    }
}
