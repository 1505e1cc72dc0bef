/*
 * Sends emergency SMS text, stores each sent message in the SMS provider and, for some operators,
 * adds matching call log entries, then builds the intent that opens the resulting conversation.
 * The operator code fixed at build time picks the path. For the codes KT, SKT and LGU, sendSms
 * sends one unsplit text through the default SmsManager, and insertDB also writes a call log entry
 * for each recipient after a successful send. Other codes split the body into parts and send
 * through MultiSimUtils when more than one SIM is configured. insertDB resolves one thread for the
 * whole set of recipients, stores one sent row per message part and recipient, marks the rows
 * failed when sending failed, trims old messages of that thread and returns a PendingIntent for
 * the conversation.
 */
package com.lge.safetycare.utils;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.CallerInfo;
import com.lge.provider.CallLog;
import com.lge.safetycare.CarrierConfig;
import com.lge.safetycare.LogConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class FrameworksUtils {
    private static final String TAG = "FrameworksUtils";

    /**
     * The address and body are logged only when the privacy log flag is set. subscriptionId is
     * read only on the multi-SIM path, where it picks both the sending slot and that slot's
     * service center address.
     */
    public static void sendSms(String address, String body, PendingIntent sentPendingIntent, int subscriptionId) {
        Log.v(TAG, "[sendSms]");
        if (LogConfig.getPrivacy()) {
            Log.v(TAG, "[sendSms] address:" + address + " body:" + body);
        }

        String usrOperatorCode = CarrierConfig.getBuildtimeOperatorCode();
        Log.v(TAG, "[sendSms] operator:" + usrOperatorCode);

        // For these three operator codes, compared without regard to case, the whole body goes out
        // in one sendTextMessage with the default service center and no delivery report; a missing
        // SmsManager skips the send without an error.
        if ("KT".equalsIgnoreCase(usrOperatorCode) || "SKT".equalsIgnoreCase(usrOperatorCode) || "LGU".equalsIgnoreCase(usrOperatorCode)) {
            SmsManager smsManager = SmsManager.getDefault();
            if (smsManager != null) {
                smsManager.sendTextMessage(
                    address,            // destinationAddress
                    null,               // scAddress
                    body,               // text
                    sentPendingIntent,  // sentIntent
                    null                // deliveryIntent (for delivery report)
                );
            }
        } else {
            SmsManager smsManager = SmsManager.getDefault();
            // Other operator codes split the body into parts, but sentIntents holds only the
            // caller's intent, at index 0.
            ArrayList<String> messageList = smsManager.divideMessage(body);

            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageList.size());
            sentIntents.add(sentPendingIntent);

            // With multi-SIM configured, the service center is read for the same subscriptionId
            // that is used for sending; otherwise the default manager's SMSC is passed.
            if (MultiSimUtils.isMultiSimEnabled()) {
                MultiSimUtils.sendMultipartTextMessage(
                    address,            // destinationAddress
                    MultiSimUtils.getServiceCenterAddress(subscriptionId),      // scAddress
                    messageList,        // parts
                    sentIntents,        // sentIntents
                    null,               // deliveryIntents
                    subscriptionId
                );
            } else {
                if (smsManager != null) {
                    smsManager.sendMultipartTextMessage(
                        address,                                // destinationAddress
                        smsManager.getSmscAddress(),            // scAddress
                        messageList,                            // parts
                        sentIntents,                            // sentIntents
                        null                                    // deliveryIntents
                    );
                }
            }
        }
    }

    /**
     * Looks up the contact for the number, after changePrefix, through the contacts phone lookup
     * URI, builds CallerInfo from that cursor and adds a zero-duration entry stamped with the
     * current time. The lookup uses the converted number, but addCall receives number as passed
     * in. A SQLiteException is logged and swallowed, and the cursor is closed on every path.
     */
    public static void insertCallLog(Context context, String number) {
        // Example: +8212345678 is looked up as 012345678, and a null number is looked up as an
        // empty string.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(changePrefix(number)));
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            CallerInfo ci = CallerInfo.getCallerInfo(context, uri, cursor);

            int presentation = TelecomManager.PRESENTATION_ALLOWED;
            // The type starts at 813 and is replaced by its roaming counterpart while the device
            // is roaming.
            int callType = changeCalltypeByRoaming(813);
            long date = Calendar.getInstance().getTimeInMillis();
            // These three flags compare the operator code with equals, so case matters here,
            // unlike the equalsIgnoreCase checks in sendSms and insertDB.
            boolean showP1Number = "KT".equals(CarrierConfig.getBuildtimeOperatorCode());
            boolean showEmptyNumber = true;
            boolean hideCnap = "LGU".equals(CarrierConfig.getBuildtimeOperatorCode());
            boolean setCallEntry = "SKT".equals(CarrierConfig.getBuildtimeOperatorCode());

            CallLog.Calls.addCall(ci, context, number,
                                presentation, callType, date,
                                0,      // duration
                                null,
                                showP1Number, showEmptyNumber,
                                hideCnap,
                                setCallEntry);

        } catch (SQLiteException e) {
            Log.e(TAG, "getEcontactNum err : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Turns a leading +82 into a 0. A null number becomes an empty string, and numbers of three
     * characters or fewer come back unchanged.
     */
    private static String changePrefix(String number) {
        String newNumber = number;
        if (number == null) {
            newNumber = "";
        } else if (number != null && number.length() > 3 && number.subSequence(0, 3).toString().equals("+82")) {
            newNumber = number.replace("+82", "0");
        }
        return newNumber;
    }

    // Maps a call log type to its roaming variant while roaming.
    private static int changeCalltypeByRoaming(int callType) {
        int roamingCallType = callType;
        if (isRoaming()) {
            // Only the four listed types have roaming variants; any other type, and every type
            // when not roaming, is returned as passed.
            switch (callType) {
                case 813:
                    roamingCallType = 1220;
                    break;
                case 814:
                    roamingCallType = 1221;
                    break;
                case 819:
                    roamingCallType = 1222;
                    break;
                case 820:
                    roamingCallType = 1223;
                    break;
                default:
                    // Do nothing
                    break;
            }
        }
        return roamingCallType;
    }

    private static boolean isRoaming() {
        // Only the exact lowercase string true counts as roaming, so a missing property, which
        // defaults to null, or any other value means not roaming.
        String roaming = SystemProperties.get("gsm.operator.isroaming", null);

        // roaming
        if ("true".equals(roaming)) {
            return true;
        }

        // not roaming
        return false;
    }

    /**
     * Calculate the message length. The host has no extended calculation for Korean operators.
     *
     * @param msgBody
     *            the message body
     * @param use7bitOnly
     *            if true, ignore NATIONAL CHARACTERS when determining the
     *            encoding scheme
     * @param isKR
     *            not used: the host's calculation has no Korean variant
     * @return int[0] is the actual number of messages required for this text,
     *         int[1] is the number of code units consumed so far in the last
     *         message.
     */
    public static int[] calculateLength(CharSequence msgBody, boolean use7bitOnly,
            boolean isKR) {
        String usrOperatorCode = CarrierConfig.getBuildtimeOperatorCode();
        int params[] = null;

        // Both branches take the host's calculation.
        if (CarrierConfig.isKoreaOperators(usrOperatorCode)) {
            params = SmsMessage.calculateLength(msgBody, use7bitOnly);
        } else {
            params = SmsMessage.calculateLength(msgBody, use7bitOnly);
        }

        // The array from SmsMessage is returned as is, so it also carries the encoding at index 3,
        // which calculateDcs reads.
        Log.v(TAG, "[calculateLength] params[0]:" + params[0]);
        Log.v(TAG, "[calculateLength] params[1]:" + params[1]);

        return params;
    }

    /**
     * Returns null when SmsManager.getDefault() returns null. Korean operator builds divide with
     * the host's divideMessage too.
     */
    public static ArrayList<String> divideMessage(String body) {
        SmsManager smsManager = SmsManager.getDefault();
        String usrOperatorCode = CarrierConfig.getBuildtimeOperatorCode();
        ArrayList<String> results = null;

        if (smsManager != null) {
            if (CarrierConfig.isKoreaOperators(usrOperatorCode)) {
                results = smsManager.divideMessage(body);
            } else {
                results = smsManager.divideMessage(body);
            }
        }

        return results;
    }

    /**
     * Stores each message part as a sent SMS for each recipient under one shared thread and
     * returns a PendingIntent that opens that thread. For the KT, SKT and LGU codes, a call log
     * entry is added per recipient per part when results is true. For example, 2 parts and 3
     * recipients give 6 rows and, on success, 6 call log entries. Other codes return null when no
     * thread could be obtained, and with multi-SIM configured they tag each row with the
     * subscription.
     */
    public static PendingIntent insertDB(Context context, ArrayList<String> phoneList, ArrayList<String> msgList,
                                            boolean results, int subscriptionId) {

        // phoneList must be non-null at this point, because getThreadId copies it into a set; the
        // thread id is resolved before the operator branch, so both paths share it.
        long threadId = getThreadId(context, phoneList);
        String usrOperatorCode = CarrierConfig.getBuildtimeOperatorCode();
        Log.v(TAG, "[insertDB] operator:" + usrOperatorCode + " success:" + results);

        if ("KT".equalsIgnoreCase(usrOperatorCode) || "SKT".equalsIgnoreCase(usrOperatorCode) || "LGU".equalsIgnoreCase(usrOperatorCode)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String replyNumber = telephonyManager.getLine1Number();

            for (int i = 0; i < msgList.size(); i++) {
                // All rows for one part share a date ten seconds before now, so every recipient of
                // that part gets the same timestamp.
                long date = System.currentTimeMillis() - 10000;
                long seqNo = System.currentTimeMillis();

                for (int j = 0; j < phoneList.size(); j++) {
                    // Each row goes into the sent box marked as read, without a delivery report,
                    // under the shared thread id.
                    Uri messageUri =
                        Telephony.Sms.addMessageToUri(
                            context.getContentResolver(), Telephony.Sms.Sent.CONTENT_URI,  // uri
                            phoneList.get(j),                                       // phone number
                            msgList.get(i),                                         // msg body
                            null, date,                                             // subject, date
                            true, false,                                            // read, deliveryReport
                            threadId                                                // threadId
                        );

                    // A failed send moves the new row to the failed type; a successful one adds a
                    // call log entry for that recipient instead, once per part.
                    if (!results) {
                        Telephony.Sms.moveMessageToFolder(context, messageUri, Telephony.Sms.MESSAGE_TYPE_FAILED, 1);
                    } else {
                        insertCallLog(context, phoneList.get(j));
                    }
                }
            }
        } else {
            // On this path a thread id of -1 stops before any row is written, and the caller gets
            // null; the recycler step is skipped too.
            if (threadId == -1) {
                return null;
            }

            // A null list counts as size zero, so the loops below then write nothing.
            int phoneSize = 0;
            int msgSize = 0;
            if (phoneList != null) {
                phoneSize = phoneList.size();
            }

            if (msgList != null) {
                msgSize = msgList.size();
            }
            Log.v(TAG, "[insertDB] addressSize=" + phoneSize);
            Log.v(TAG, "[insertDB] bodySize=" + msgSize);
            Log.v(TAG, "[insertDB] subscription=" + subscriptionId);

            for (int i = 0; i < msgSize; i++) {
                final long date = System.currentTimeMillis() - 10000;
                final long seqNo = System.currentTimeMillis();

                for (int j = 0; j < phoneSize; j++) {
                    Log.v(TAG, "[insertDB] date=" + date);
                    Log.v(TAG, "[insertDB] threadId=" + threadId);
                    if (LogConfig.getPrivacy()) {
                        Log.v(TAG, "[insertDB] address" + j + "=" + phoneList.get(j));
                        Log.v(TAG, "[insertDB] body" + i + "=" + msgList.get(i));
                    }

                    Uri messageUri = null;
                    // Both branches pass the same arguments, so the unified-message setting does
                    // not change the stored row.
                    if (CarrierConfig.isGlobalUnifiedMessage()) {
                        messageUri = Telephony.Sms.addMessageToUri(context.getContentResolver(),
                                                            Telephony.Sms.Sent.CONTENT_URI,
                                                            phoneList.get(j),       //Destination numbers
                                                            msgList.get(i),         //Message body
                                                            null,                   //Subject
                                                            date,
                                                            true,                   //read
                                                            false,                  //deliveryReport
                                                            threadId);              //Thread ID
                    } else {
                        messageUri = Telephony.Sms.addMessageToUri(context.getContentResolver(),
                                                            Telephony.Sms.Sent.CONTENT_URI,
                                                            phoneList.get(j),   //Destination numbers
                                                            msgList.get(i),     //Message body
                                                            null,               //Subject
                                                            date,
                                                            true,               //read
                                                            false,              //deliveryReport
                                                            threadId);          //Thread ID
                    }

                    if (MultiSimUtils.isMultiSimEnabled()) {
                        // North American operators store the subscription id, others the icc data
                        final ContentValues values = new ContentValues();
                        if (values != null) {
                            if (CarrierConfig.isNorthAmericaOperators(usrOperatorCode)) {
                                // update subscription id
                                values.put("sub_id", subscriptionId);
                            } else {
                                // update iccdata
                                values.put("sms_imsi_data", MultiSimUtils.getIccDataValue(subscriptionId));
                            }

                            // The update targets only the row just inserted, through messageUri,
                            // and adds the subscription column to it.
                            SqliteWrapper.update(context, context.getContentResolver(),
                                    messageUri, values, null, null);
                        }
                    }

                    // On failure the row, already tagged with its subscription, is moved to the
                    // failed type.
                    if (!results) {
                        Telephony.Sms.moveMessageToFolder(context, messageUri, Telephony.Sms.MESSAGE_TYPE_FAILED, 1);
                    }
                }
            }
        }

        // When a recycler is available, it trims old messages for this thread id only.
        Recycler.SmsRecycler smsRecycler = Recycler.getSmsRecycler();
        if (smsRecycler != null) {
            smsRecycler.deleteOldMessagesByThreadId(context, threadId);
        }

        // The PendingIntent is built whatever results is; getPendingIntent receives results but
        // does not read it.
        return getPendingIntent(context, threadId, results);
    }

    // Maps the encoding reported by calculateLength to the data coding value stored with the message.
    private static int calculateDcs(String msgText) {
        int messageDcs = 0;
        // With use7bitOnly false, index 3 of the result holds the encoding. 7-bit maps to 0 and
        // 16-bit to 8; 8-bit, any other encoding and a null result all map to 132.
        int[] dcsParam = SmsMessage.calculateLength(msgText, false);
        if (dcsParam != null) {
            switch (dcsParam[3]) {
                case SmsMessage.ENCODING_7BIT:
                    messageDcs = 0;
                    break;
                case SmsMessage.ENCODING_8BIT:
                    messageDcs = 132;
                    break;
                case SmsMessage.ENCODING_16BIT:
                    messageDcs = 8;
                    break;
                default:
                    messageDcs = 132;
                    break;
            }
        } else {
            messageDcs = 132;
        }
        return messageDcs;
    }

    /**
     * The HashSet removes duplicate numbers, so a list with one number twice maps to the same
     * thread as that number alone; getOrCreateThreadId returns the existing thread for that set of
     * recipients or creates one.
     */
    private static long getThreadId(Context ctx, ArrayList<String> numbers) {
        HashSet<String> set = new HashSet<String>();
        set.addAll(numbers);

        long threadId = Telephony.Threads.getOrCreateThreadId(ctx, set);
        return threadId;
    }

    private static PendingIntent getPendingIntent(Context context, long threadId, boolean results) {
        // Opens the conversation
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // For example, thread 42 gives conversations/42 appended to the mms-sms content URI.
        intent.setData(Uri.parse("content://mms-sms/conversations/" + threadId));
        // NEW_TASK allows the start from a context that is not an activity; CLEAR_TOP removes
        // activities above an existing instance of the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is always 0, so intents for different threads differ only in their data
        // and yield distinct PendingIntents, while a repeated thread id reuses the existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }
}
