package com.lge.safetycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.lge.safetycare.receiver.SystemReceiver;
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
    static final String PLACE = "Location: 37.56650, 126.97800 (accurate to 110m)";

    final Host host = new Host();

    @Before
    public void setUp() {
        Host.telephony();
        CommonUtils.setEcmOn(false);
        CommonUtils.setDurationUnitOn(false);
        CommonUtils.setDurationUnit(CommonUtils.MS_ONE_HOUR);
        CommonUtils.setAccuracyCharOn(false);
        LogConfig.setPrivacy(false);
    }

    static void store(PrefConfig.SERVICE_TYPE type, String... numbers) {
        for (String number : numbers) {
            ContentValues values = new ContentValues();
            values.put("number", number);
            Host.app().getContentResolver().insert(EContactConfig.getUri(type.ordinal()), values);
        }
    }

    /** The system or the phone app sends a broadcast; the phone runs what the app starts. */
    void broadcast(Intent intent) throws Exception {
        Host.app().sendBroadcast(intent);
        Host.settle();
        host.runServices();
    }

    static void fixLocation() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        fix.setAccuracy(110);
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static List<String> sent() {
        return Host.sendAll(SmsManager.getDefault(), Activity.RESULT_OK);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    static String smsRows() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = Host.app().getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {"address", "type", "thread_id"}, null, null, "_id")) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append(':').append(c.getInt(1)).append(':').append(c.getLong(2)).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void bootSetsUpServicesAgain() throws Exception {
        PrefConfig.setBoolean("pref_non_usage_check", true);
        long now = System.currentTimeMillis();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= now + 48 * HOUR);
        assertEquals(1, notifications().size());
        assertTrue(shadowOf(Host.app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));

        PrefConfig.setBoolean("pref_non_usage_check", false);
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
        Intent alarm = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        Host.app().startService(alarm);
        host.runServices();
    }

    @Test
    public void nonUsageAlarmTextsContactsAndArmsAgain() throws Exception {
        store(PrefConfig.SERVICE_TYPE.NON_USAGE, "0311110001", "0311110002");
        fixLocation();
        long now = System.currentTimeMillis();
        nonUsage(now - 49 * HOUR, false);
        CommonUtils.setNonUsageAlarm(Host.app(), now + 1000);
        fireAlarm();
        assertEquals(Arrays.asList("0311110001: " + NON_USAGE_TITLE, "0311110002: " + NON_USAGE_TITLE,
                "0311110001: " + PLACE, "0311110002: " + PLACE), sent());
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= now + 48 * HOUR);
    }

    @Test
    public void alarmBeforeTheDurationOrWithUserPresentSendsNothing() throws Exception {
        store(PrefConfig.SERVICE_TYPE.NON_USAGE, "0311110001");
        long now = System.currentTimeMillis();
        nonUsage(now - 47 * HOUR, false);
        CommonUtils.setNonUsageAlarm(Host.app(), now + 1000);
        fireAlarm();
        assertEquals(now + HOUR, alarms().peekNextScheduledAlarm().triggerAtTime);

        nonUsage(now - 49 * HOUR, true);
        fireAlarm();
        assertEquals(Collections.emptyList(), sent());
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= now + 48 * HOUR);
    }

    @Test
    public void longManualDurationDoesNotOverflow() throws Exception {
        store(PrefConfig.SERVICE_TYPE.NON_USAGE, "0311110001");
        PrefConfig.setInt("pref_duration_option", 4);
        PrefConfig.setInt("pref_duration_value", 999);
        long lastUse = System.currentTimeMillis() - 700 * HOUR;
        nonUsage(lastUse, false);
        CommonUtils.setNonUsageAlarm(Host.app(), System.currentTimeMillis() + 1000);
        fireAlarm();
        assertEquals(Collections.emptyList(), sent());
        assertEquals(lastUse + 999 * HOUR, alarms().peekNextScheduledAlarm().triggerAtTime);
    }
}
