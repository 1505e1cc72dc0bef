/*
 * Robolectric tests that drive the app's background behaviour as the phone would. Each step sends
 * a broadcast or fires an alarm, lets the loopers settle and runs every service the app starts.
 * The test then reads the results from the shadows: texts as "address: text", alarms,
 * notifications and registered receivers. Contacts go in through the app's provider with
 * Host.store, and every send is answered with a successful radio report.
 */
package com.lge.safetycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.SmsManager;

import com.lge.safetycare.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    static final long HOUR = 3600000L;
    static final String EMERGENCY_TITLE = "[Emergency call] I made an emergency call.";
    static final String NON_USAGE_TITLE = "[Non-usage] My phone has not been used for a while.";
    /**
     * The location line the app builds from fixLocation's values: latitude and longitude to five
     * decimals, accuracy rounded to metres.
     */
    static final String PLACE = "Location: 37.56650, 126.97800 (accurate to 110m)";

    final Host host = new Host();

    @Before
    public void setUp() {
        // CommonUtils and LogConfig keep static flags that outlive a test, and the DEBUG_ON test
        // changes them, so they are reset before every test: hours as the duration unit and the
        // accuracy kept in the location line.
        Host.telephony();
        CommonUtils.setEcmOn(false);
        CommonUtils.setDurationUnitOn(false);
        CommonUtils.setDurationUnit(CommonUtils.MS_ONE_HOUR);
        CommonUtils.setAccuracyCharOn(false);
        LogConfig.setPrivacy(false);
    }

    /** The system or the phone app sends a broadcast; the phone runs what the app starts. */
    void broadcast(Intent intent) throws Exception {
        Host.app().sendBroadcast(intent);
        // Settling first lets the receiver and any provider queries finish and queue the service
        // starts that runServices then executes.
        Host.settle();
        host.runServices();
    }

    static void fixLocation() {
        // The GPS provider is used because ComposeService asks it first, before falling back to
        // the network provider.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        fix.setAccuracy(110);
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static List<String> sent() {
        // Each call drains everything sent so far, so a later call returns only the texts sent
        // after it.
        return Host.sendAll(SmsManager.getDefault(), Activity.RESULT_OK);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void bootSetsUpServicesAgain() throws Exception {
        PrefConfig.setBoolean("pref_non_usage_check", true);
        long now = System.currentTimeMillis();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With non-usage on, boot arms the check alarm at least 48 hours ahead, posts one
        // notification and registers a receiver for screen off, which Android delivers only to
        // receivers registered at runtime.
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= now + 48 * HOUR);
        assertEquals(1, notifications().size());
        assertTrue(shadowOf(Host.app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));

        PrefConfig.setBoolean("pref_non_usage_check", false);
        // A package update goes through the same setup, and with non-usage off it removes the
        // notification and the screen-off receiver.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(0, notifications().size());
        assertFalse(shadowOf(Host.app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    private static void nonUsage(long lastUse, boolean userPresent) {
        PrefConfig.setBoolean("pref_non_usage_check", true);
        PrefConfig.setLong("pref_usage_record", lastUse);
        PrefConfig.setBoolean("pref_is_user_present", userPresent);
    }

    private void fireAlarm() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's list, so a later
        // peekNextScheduledAlarm sees only what the service armed in response.
        Intent alarm = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        // The saved intent of the alarm's PendingIntent is started as a service, as the alarm
        // would start it.
        Host.app().startService(alarm);
        host.runServices();
    }

    @Test
    public void nonUsageAlarmTextsContactsAndArmsAgain() throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.NON_USAGE, "0311110001", "0311110002");
        fixLocation();
        long now = System.currentTimeMillis();
        nonUsage(now - 49 * HOUR, false);
        CommonUtils.setNonUsageAlarm(Host.app(), now + 1000);
        fireAlarm();
        // Texts go out body by body: first the title to both contacts in stored order, then the
        // location line to both.
        assertEquals(Arrays.asList("0311110001: " + NON_USAGE_TITLE, "0311110002: " + NON_USAGE_TITLE,
                "0311110001: " + PLACE, "0311110002: " + PLACE), sent());
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= now + 48 * HOUR);
    }

    @Test
    public void alarmBeforeTheDurationOrWithUserPresentSendsNothing() throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.NON_USAGE, "0311110001");
        long now = System.currentTimeMillis();
        nonUsage(now - 47 * HOUR, false);
        CommonUtils.setNonUsageAlarm(Host.app(), now + 1000);
        fireAlarm();
        // A last use 47 hours ago leaves one hour to the 48-hour mark, so the alarm is re-armed at
        // exactly now plus one hour and nothing is sent.
        assertEquals(now + HOUR, alarms().peekNextScheduledAlarm().triggerAtTime);

        // Past the duration but with the user marked present, nothing is sent and the alarm moves
        // a full duration ahead.
        nonUsage(now - 49 * HOUR, true);
        fireAlarm();
        assertEquals(Collections.emptyList(), sent());
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= now + 48 * HOUR);
    }

    @Test
    public void longManualDurationDoesNotOverflow() throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.NON_USAGE, "0311110001");
        // The duration option and value ask for 999 hours, which is 3,596,400,000 ms and beyond
        // the int maximum of 2,147,483,647; the expected trigger time is computed in long.
        PrefConfig.setInt("pref_duration_option", 4);
        PrefConfig.setInt("pref_duration_value", 999);
        long lastUse = System.currentTimeMillis() - 700 * HOUR;
        nonUsage(lastUse, false);
        CommonUtils.setNonUsageAlarm(Host.app(), System.currentTimeMillis() + 1000);
        fireAlarm();
        // 700 hours of non-use is still short of 999, so nothing is sent and the alarm sits at the
        // last use plus the full duration.
        assertEquals(Collections.emptyList(), sent());
        assertEquals(lastUse + 999 * HOUR, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    private static PowerManager power() {
        return (PowerManager) Host.app().getSystemService(Context.POWER_SERVICE);
    }

    @Test
    public void screenOffUserPresentAndKeysUpdateUsage() throws Exception {
        PrefConfig.setBoolean("pref_non_usage_check", true);
        // Boot registers the runtime receivers that the next broadcasts need; the usage record is
        // then zeroed so that each step can be seen to write it again.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PrefConfig.setLong("pref_usage_record", 0);
        long before = System.currentTimeMillis();

        shadowOf(power()).setIsScreenOn(true);
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(PrefConfig.getBoolean("pref_is_user_present"));
        assertTrue(PrefConfig.getLong("pref_usage_record", 0) >= before);

        PrefConfig.setLong("pref_usage_record", 0);
        shadowOf(power()).setIsScreenOn(false);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(PrefConfig.getBoolean("pref_is_user_present"));
        assertTrue(PrefConfig.getLong("pref_usage_record", 0) >= before);

        PrefConfig.setLong("pref_usage_record", 0);
        // The app's own key event action records use but leaves the present flag where screen off
        // left it.
        broadcast(new Intent("com.lge.safetycare.action.KEY_EVENT"));
        assertTrue(PrefConfig.getLong("pref_usage_record", 0) >= before);
        assertFalse(PrefConfig.getBoolean("pref_is_user_present"));
    }

    private void battery(int level, int status) throws Exception {
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** Non-usage with its battery option on, a contact, and the phone last used that long ago. */
    private void batteryOptionOn(long unused) throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.NON_USAGE, "0311110001");
        PrefConfig.setBoolean("pref_non_usage_check", true);
        PrefConfig.setBoolean("pref_out_of_battery", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PrefConfig.setLong("pref_usage_record", System.currentTimeMillis() - unused);
    }

    @Test
    public void lowBatteryWhileAwayTextsOncePerCrossing() throws Exception {
        batteryOptionOn(3 * HOUR);

        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // A drop from 50 to 5 while discharging is one crossing and sends one text; the drop from
        // 5 to 4 stays below the mark, so no second text goes out.
        battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(Collections.singletonList("0311110001: "
                + "[Out of battery] The battery is running out. Phone not used for 3 hours"), sent());
        battery(4, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(Collections.emptyList(), sent());
    }

    @Test
    public void batteryCrossingNeedsDischargingAndUserAway() throws Exception {
        batteryOptionOn(HOUR);

        // A drop from 6 to 5 is the crossing that counts; it sends nothing while charging or while
        // the user is present.
        battery(6, BatteryManager.BATTERY_STATUS_CHARGING);
        battery(5, BatteryManager.BATTERY_STATUS_CHARGING);
        battery(6, BatteryManager.BATTERY_STATUS_DISCHARGING);
        PrefConfig.setBoolean("pref_is_user_present", true);
        battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(Collections.emptyList(), sent());

        // With the battery option off, the same crossing while away and discharging sends nothing.
        PrefConfig.setBoolean("pref_out_of_battery", false);
        PrefConfig.setBoolean("pref_is_user_present", false);
        battery(6, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(Collections.emptyList(), sent());
    }

    private static Intent emergencyCallEnd(String number) {
        return new Intent("com.lge.phone.action.NOTIFY_EMERGENCYCALL_END_INFO")
                .putExtra("call_end_info_address_number", number);
    }

    @Test
    public void emergencyCallEndTextsEmergencyContacts() throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "0311110001");
        PrefConfig.setBoolean("pref_emergency_call_check", true);
        fixLocation();
        broadcast(emergencyCallEnd("112"));
        assertEquals(Arrays.asList("0311110001: " + EMERGENCY_TITLE, "0311110001: " + PLACE), sent());
    }

    @Test
    public void emergencyCallbackModeHoldsTheTextUntilItEnds() throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "0311110001");
        PrefConfig.setBoolean("pref_emergency_call_check", true);
        Intent ecm = new Intent("android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED");
        // While emergency callback mode is on, the end of an emergency call, reported here through
        // the other call end action and its number extra, is held back. Turning the mode off
        // releases the text and clears the app's mode flag.
        broadcast(new Intent(ecm).putExtra("phoneinECMState", true));
        broadcast(new Intent("com.lge.vt.action.NOTIFY_EMERGENCYCALL_END_INFO")
                .putExtra("call_end_info_number", "112"));
        assertEquals(Collections.emptyList(), sent());

        broadcast(new Intent(ecm).putExtra("phoneinECMState", false));
        // No location was set, so the released text is the title alone.
        assertEquals(Collections.singletonList("0311110001: " + EMERGENCY_TITLE), sent());
        assertFalse(CommonUtils.isEcmOn());
    }

    @Test
    public void callEndWithMyLocationContactTextsThatContact() throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.MY_LOCATION, "01012345678", "0311110002");
        PrefConfig.setBoolean("pref_my_location_check", true);
        fixLocation();
        // The dashed number matches the stored 01012345678, so only that contact is texted, at its
        // stored form; the other contact on the list gets nothing.
        broadcast(new Intent("com.lge.phone.action.NOTIFY_CALL_END_INFO")
                .putExtra("call_end_info_address_number", "010-1234-5678"));
        assertEquals(Arrays.asList("01012345678: [My location] This is where I am.", "01012345678: " + PLACE),
                sent());
        broadcast(new Intent("com.lge.phone.action.NOTIFY_CALL_END_INFO")
                .putExtra("call_end_info_address_number", "0319999999"));
        assertEquals(Collections.emptyList(), sent());
    }

    @Test
    public void disasterMessageIsPassedOn() throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.DISASTER_MESSAGE, "0311110001");
        PrefConfig.setBoolean("pref_disaster_message_check", true);
        // The disaster text arrives as an extra and becomes the second body; no location is set,
        // so there is no location line.
        broadcast(new Intent("com.lge.safetycare.action.ACTION_DISASTER_RECEIVED")
                .putExtra("disaster", "Flood warning: move to high ground"));
        assertEquals(Arrays.asList("0311110001: [Disaster message] I received a disaster message.",
                "0311110001: Flood warning: move to high ground"), sent());
    }

    @Test
    public void localeChangeRefreshesNotificationAndDebugSetsFlags() throws Exception {
        PrefConfig.setBoolean("pref_emergency_call_check", true);
        // With the emergency call service on, a locale change leaves exactly one notification
        // posted.
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(1, notifications().size());

        // The DEBUG_ON extras turn on log privacy, switch the duration unit to minutes and drop
        // the accuracy from the location line, which keeps its trailing space.
        broadcast(new Intent("com.lge.safetycare.action.DEBUG_ON").putExtra("log", true)
                .putExtra("duration", true).putExtra("accuracy", true));
        assertTrue(LogConfig.getPrivacy());
        assertEquals(CommonUtils.MS_ONE_MINUTE, CommonUtils.getDurationUnit());
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "0311110001");
        fixLocation();
        broadcast(emergencyCallEnd("112"));
        assertEquals(Arrays.asList("0311110001: " + EMERGENCY_TITLE, "0311110001: Location: 37.56650, 126.97800 "),
                sent());
    }

    private List<String> callEndTextsTo(String number) throws Exception {
        // Uses the other number extra and sets no location, so each matched contact gets exactly
        // one text and the list holds one address per match.
        broadcast(new Intent("com.lge.phone.action.NOTIFY_CALL_END_INFO").putExtra("call_end_info_number", number));
        List<String> to = new java.util.ArrayList<>();
        for (String sms : sent()) {
            to.add(sms.substring(0, sms.indexOf(':')));
        }
        return to;
    }

    @Test
    public void callEndNumberMatchesStoredContact() throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.MY_LOCATION, "01012345678", "0299998888", "+821055556666");
        PrefConfig.setBoolean("pref_my_location_check", true);
        assertEquals(Collections.singletonList("01012345678"), callEndTextsTo("01012345678"));
        // A call number maps to a stored contact in several ways: the international form with
        // spaces finds the domestic entry, the trailing eight digits find 0299998888, four digits
        // find nothing, and the domestic form finds the stored international entry.
        assertEquals(Collections.singletonList("01012345678"), callEndTextsTo("+82 10 1234 5678"));
        assertEquals(Collections.singletonList("0299998888"), callEndTextsTo("99998888"));
        assertEquals(Collections.emptyList(), callEndTextsTo("8888"));
        assertEquals(Collections.singletonList("+821055556666"), callEndTextsTo("01055556666"));

        // With the target operator property overridden, the text to a stored international number
        // goes to its domestic form.
        org.robolectric.shadows.ShadowSystemProperties.override("ro.build.target_operator", "SKT");
        assertEquals(Collections.singletonList("01055556666"), callEndTextsTo("+821055556666"));
    }
}
