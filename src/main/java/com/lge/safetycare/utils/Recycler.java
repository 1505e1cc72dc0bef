/*
 * Hands out one lazily created SmsRecycler, built on the first request under the class lock so
 * that concurrent first callers share it; its only job is pruning one thread of the SMS provider.
 */
package com.lge.safetycare.utils;

import android.content.Context;
import android.database.sqlite.SqliteWrapper;
import android.provider.Telephony;

/**
 * Trims old messages from the phone's SMS store where the phone's message settings ask for it.
 */
public class Recycler {
    private static SmsRecycler sSmsRecycler;

    public static synchronized SmsRecycler getSmsRecycler() {
        if (sSmsRecycler == null) {
            sSmsRecycler = new SmsRecycler();
        }
        return sSmsRecycler;
    }

    public static class SmsRecycler {
        /**
         * Keeps the newest getSmsMessagesLimitPerThread messages of the thread and deletes the
         * older ones, only while getOldMessageDelete is on.
         */
        public void deleteOldMessagesByThreadId(Context context, long threadId) {
            if (!CommonUtils.getOldMessageDelete(context)) {
                return;
            }
            String thread = Long.toString(threadId);
            String limit = Integer.toString(CommonUtils.getSmsMessagesLimitPerThread(context));
            // The subquery picks the ids of the newest limit messages of the thread, with ties on
            // date going to the larger _id, and every other row of the thread is deleted: with a
            // limit of 3 and five messages the two oldest go, and a limit of 0 empties the thread.
            SqliteWrapper.delete(context, context.getContentResolver(), Telephony.Sms.CONTENT_URI,
                    "thread_id = ? AND _id NOT IN (SELECT _id FROM sms WHERE thread_id = ?"
                            + " ORDER BY date DESC, _id DESC LIMIT ?)",
                    new String[] {thread, thread, limit});
        }
    }
}
