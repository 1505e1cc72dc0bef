// Stand-in for the phone's SMS/MMS store (another app on the phone): a small SQLite provider for
// content://sms and content://mms-sms/threadID, registered by the tests and the start.
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import java.util.List;
import java.util.TreeSet;

public class SmsStore extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The database is kept in memory only, so its messages last only as long as this provider
        // object.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                + " body TEXT, subject TEXT, date INTEGER, read INTEGER, seen INTEGER, status INTEGER,"
                + " type INTEGER, error_code INTEGER, sub_id INTEGER, sms_imsi_data TEXT)");
        mDb.execSQL("CREATE TABLE threads(_id INTEGER PRIMARY KEY, recipients TEXT UNIQUE)");
        return true;
    }

    /** The row id of content://sms/ID, or -1 for a folder or content://sms itself. */
    private static long rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return -1;
        }
        try {
            return Long.parseLong(segments.get(segments.size() - 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String where(Uri uri, String selection) {
        return rowId(uri) < 0 ? selection
                : DatabaseUtils.concatenateWhere(selection, "_id = " + rowId(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority())) {
            String recipients = String.join(" ",
                    new TreeSet<String>(uri.getQueryParameters("recipient")));
            ContentValues values = new ContentValues();
            values.put("recipients", recipients);
            mDb.insertWithOnConflict("threads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {DatabaseUtils.longForQuery(mDb,
                    "SELECT _id FROM threads WHERE recipients = ?", new String[] {recipients})});
            return cursor;
        }
        return mDb.query("sms", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String folder = uri.getLastPathSegment();
        if (!row.containsKey("type")) {
            row.put("type", "sent".equals(folder) ? Telephony.Sms.MESSAGE_TYPE_SENT
                    : "outbox".equals(folder) ? Telephony.Sms.MESSAGE_TYPE_OUTBOX
                    : Telephony.Sms.MESSAGE_TYPE_INBOX);
        }
        // Unlike the phone's store, this fills in neither date nor thread_id when they are
        // missing, and it never notifies observers of any change.
        long id = mDb.insert("sms", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("sms", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("sms", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every URI, whereas the phone's store answers with the MIME type of a
        // message or folder.
        return null;
    }
}
