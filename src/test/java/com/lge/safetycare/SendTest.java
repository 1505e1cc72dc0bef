/*
 * Covers the outgoing alert path. An emergency-call-end broadcast makes the app compose messages
 * for the stored contacts, send them through SmsManager, file them in the SMS provider and post a
 * result notification. BackgroundTest supplies the shared setup, the broadcast helper and the
 * captured sends, while Host stores contacts and completes pending sends with a chosen result
 * code. The helpers here read back provider rows and the newest notification, so each test can
 * compare a whole outcome as one string or list. Separate tests check the pieces the sender relies
 * on: the old-message recycler, the elapsed-time title, the order of single sends and the
 * size-capped log file.
 */
package com.lge.safetycare;

import static com.lge.safetycare.BackgroundTest.EMERGENCY_TITLE;
import static com.lge.safetycare.BackgroundTest.PLACE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lge.safetycare.data.QueueSms;
import com.lge.safetycare.utils.CommonUtils;
import com.lge.safetycare.utils.LogUtils;
import com.lge.safetycare.utils.Recycler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    final BackgroundTest background = new BackgroundTest();

    @Before
    public void setUp() {
        background.setUp();
        // Turns the emergency call service on before each test, because the tests all start from
        // its call-end broadcast.
        PrefConfig.setBoolean("pref_emergency_call_check", true);
    }

    private void emergencyCallEnd() throws Exception {
        // Imitates the phone's report that an emergency call to 112 has ended on subscription 1.
        background.broadcast(new Intent("com.lge.phone.action.NOTIFY_EMERGENCYCALL_END_INFO")
                .putExtra("call_end_info_address_number", "112").putExtra("subscription", 1));
    }

    private static String rows(String... columns) {
        StringBuilder sb = new StringBuilder();
        // Sorting by _id lists rows in insertion order. Each row becomes its column values joined
        // by colons, and rows are separated by spaces, e.g. "0311110001:2:1 0311110002:2:1".
        try (Cursor c = Host.app().getContentResolver().query(Telephony.Sms.CONTENT_URI, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    sb.append(i == 0 ? "" : ":").append(c.getString(i));
                }
                sb.append(' ');
            }
        }
        return sb.toString().trim();
    }

    private static Notification lastNotification() {
        List<Notification> all = BackgroundTest.notifications();
        // The notification posted most recently, which is the one carrying the final send result.
        return all.get(all.size() - 1);
    }

    @Test
    public void sentSetsAreFiledAndNotified() throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "0311110001", "0311110002");
        BackgroundTest.fixLocation();
        emergencyCallEnd();
        // The title set goes to every recipient first, then the place set, address by address
        // within each set.
        assertEquals(Arrays.asList("0311110001: " + EMERGENCY_TITLE, "0311110002: " + EMERGENCY_TITLE,
                "0311110001: " + PLACE, "0311110002: " + PLACE), BackgroundTest.sent());
        // Type 2 is the provider's sent folder. All four rows share thread 1, which is also the
        // conversation the notification's tap opens.
        assertEquals("0311110001:2:1 0311110002:2:1 0311110001:2:1 0311110002:2:1",
                rows("address", "type", "thread_id"));
        Notification sent = lastNotification();
        assertEquals("Emergency call alert sent", sent.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(sent.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("content://mms-sms/conversations/1"), open.getData());
    }

    @Test
    public void messageQueuedWhileAnotherIsSendingWaitsItsTurn() throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "0311110001", "0311110002");
        emergencyCallEnd();
        // The second call-end arrives while the first alert is still going out. Its messages
        // follow the first alert's messages instead of being mixed in with them.
        emergencyCallEnd();
        assertEquals(Arrays.asList("0311110001: " + EMERGENCY_TITLE, "0311110002: " + EMERGENCY_TITLE,
                "0311110001: " + EMERGENCY_TITLE, "0311110002: " + EMERGENCY_TITLE), BackgroundTest.sent());
    }

    @Test
    public void failedSendIsFiledInFailedFolder() throws Exception {
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "0311110001");
        emergencyCallEnd();
        // Completing the one pending send with a generic failure files it as type 5, the
        // provider's failed folder, and marks it unread.
        assertEquals(1, Host.sendAll(SmsManager.getDefault(), SmsManager.RESULT_ERROR_GENERIC_FAILURE).size());
        assertEquals("0311110001:5:0", rows("address", "type", "read"));
        assertEquals("Emergency call alert not sent",
                lastNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void koreanBuildSendsSingleTextsAndLogsEachRecipient() throws Exception {
        // Setting the target operator property to KT selects the Korean sending path.
        ShadowSystemProperties.override("ro.build.target_operator", "KT");
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "+821011112222", "0311110002");
        emergencyCallEnd();
        // The +82 international prefix is rewritten to the national 0 form before the send and
        // before filing.
        assertEquals(Arrays.asList("01011112222: " + EMERGENCY_TITLE, "0311110002: " + EMERGENCY_TITLE),
                BackgroundTest.sent());
        // Each text goes out as a single-part message, and no multipart send is made.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertEquals("01011112222:2 0311110002:2", rows("address", "type"));
        List<String> calls = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert :
                shadowOf(Host.app().getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(CallLog.Calls.CONTENT_URI)) {
                calls.add(insert.getContentValues().getAsString("number") + ":"
                        + insert.getContentValues().getAsInteger("type"));
            }
        }
        // Each recipient also gets a call-log insert with type 813, in the same order as the
        // sends.
        assertEquals(Arrays.asList("01011112222:813", "0311110002:813"), calls);
    }

    @Test
    public void multiSimSendsOnTheSubscriptionAndRecordsTheSim() throws Exception {
        // With the multi-SIM property set to dsds, the send is completed on subscription 1's
        // SmsManager, the subscription named in the broadcast.
        ShadowSystemProperties.override("persist.multisim.config", "dsds");
        TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(tm).setSimSerialNumber("8982");
        shadowOf(tm).setSubscriberId("45005");
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "0311110001");
        emergencyCallEnd();
        assertEquals(Arrays.asList("0311110001: " + EMERGENCY_TITLE),
                Host.sendAll(SmsManager.getSmsManagerForSubscriptionId(1), Activity.RESULT_OK));
        // sms_imsi_data is the SIM serial number followed by the subscriber id: 8982 then 45005.
        assertEquals("0311110001:898245005", rows("address", "sms_imsi_data"));
    }

    private static void sms(long thread, long date) {
        ContentValues values = new ContentValues();
        values.put("thread_id", thread);
        values.put("date", date);
        // Rows go into the sent folder with only a thread and a date, which is all the recycler
        // test orders them by.
        Host.app().getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
    }

    @Test
    public void recyclerKeepsTheNewestOfTheThreadWhenAsked() {
        sms(7, 300);
        sms(7, 100);
        sms(8, 50);
        sms(7, 200);
        // With neither setting written, the recycler leaves every row in place.
        Recycler.getSmsRecycler().deleteOldMessagesByThreadId(Host.app(), 7);
        assertEquals("7:300 7:100 8:50 7:200", rows("thread_id", "date"));

        Settings.System.putString(Host.app().getContentResolver(), "android.msg.old.message.delete", "true");
        Settings.System.putString(Host.app().getContentResolver(), "android.msg.sms.max.count", "2");
        Recycler.getSmsRecycler().deleteOldMessagesByThreadId(Host.app(), 7);
        // Once old-message deletion is on with a limit of 2, thread 7 keeps its two newest
        // messages (dates 300 and 200) and only date 100 is removed. Thread 8 is untouched.
        assertEquals("7:300 8:50 7:200", rows("thread_id", "date"));
    }

    private static String title(String elapsedMs) {
        ArrayList<QueueSms> queue = SafetyCareApp.getApplication().getQueueSms();
        // The app-wide queue is cleared first, so the only entry read back is the one just
        // composed.
        queue.clear();
        CommonUtils.requestCompose(Host.app(), PrefConfig.SERVICE_TYPE.NON_USAGE, elapsedMs,
                new ArrayList<String>(Arrays.asList("0311110001")), 0);
        // Returns only the duration part of the title, or null when nothing was queued.
        return queue.isEmpty() ? null : queue.get(0).getTitle().replace(
                "[Out of battery] The battery is running out. Phone not used for ", "");
    }

    @Test
    public void elapsedTimeTitleCountsHoursThenMinutes() {
        assertEquals("1 hour", title("3600000"));
        // 90000000 ms is 25 hours, and the title stays in hours rather than moving up to days.
        assertEquals("25 hours", title("90000000"));
        // Under an hour the count is given in minutes: 1800000 ms is 30 minutes, and a count of 1
        // uses the singular unit.
        assertEquals("30 minutes", title("1800000"));
        assertEquals("1 minute", title("60000"));
        // A zero elapsed time queues nothing.
        assertNull(title("0"));
    }

    @Test
    public void setsGoAddressByAddressThenBodyByBody() {
        QueueSms sms = new QueueSms(0, new ArrayList<String>(Arrays.asList("a0", "a1")), "t", "", 0);
        sms.setBodies(new ArrayList<String>(Arrays.asList("b0", "b1")));
        List<String> order = new ArrayList<>();
        for (ArrayList<String> set = sms.getNextSingleSet(); set != null; set = sms.getNextSingleSet()) {
            order.add(set.get(0) + set.get(1));
        }
        // Addresses vary fastest: each body goes to every address before the next body starts.
        assertEquals(Arrays.asList("a0b0", "a1b0", "a0b1", "a1b1"), order);
    }

    @Test
    public void logFileTakesDatedLinesAndIsDeletedPastItsCap() throws Exception {
        File log = Host.app().getFileStreamPath("Log.txt");
        log.delete();
        LogUtils.writeLog(Host.app(), "first line");
        String text = new String(Files.readAllBytes(log.toPath()));
        // Each line starts with the Date.toString form of the time (weekday, month, two-digit day
        // and the rest), then the message and a newline.
        assertTrue(text.matches("\\w{3} \\w{3} \\d{2} .* first line\n"));

        try (FileOutputStream out = new FileOutputStream(log, true)) {
            // Pads the file to one byte past 1056784 bytes.
            out.write(new byte[1056784 - (int) log.length() + 1]);
        }
        LogUtils.writeLog(Host.app(), "after cap");
        text = new String(Files.readAllBytes(log.toPath()));
        // Past the cap the file is deleted before the write, so only the new short line remains.
        assertTrue(text.endsWith(" after cap\n") && text.length() < 100);
    }
}
