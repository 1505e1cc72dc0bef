// Stand-in for the framework's CallerInfo, which the host lacks: the fields the call log uses,
// filled from the contacts phone-lookup cursor.
package com.android.internal.telephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class CallerInfo {
    public String name;
    public String phoneNumber;
    public String normalizedNumber;
    public String cnapName;
    public String cdnipNumber;
    public int numberType;
    public String numberLabel;
    public long person_id;
    public String lookupKey;
    public boolean contactExists;

    public static CallerInfo getCallerInfo(Context context, Uri contactRef, Cursor cursor) {
        CallerInfo info = new CallerInfo();
        if (cursor != null && cursor.moveToFirst()) {
            info.name = string(cursor, PhoneLookup.DISPLAY_NAME);
            info.phoneNumber = string(cursor, PhoneLookup.NUMBER);
            info.normalizedNumber = string(cursor, PhoneLookup.NORMALIZED_NUMBER);
            info.numberLabel = string(cursor, PhoneLookup.LABEL);
            info.lookupKey = string(cursor, PhoneLookup.LOOKUP_KEY);
            int column = cursor.getColumnIndex(PhoneLookup.TYPE);
            if (column != -1) {
                info.numberType = cursor.getInt(column);
            }
            column = cursor.getColumnIndex(PhoneLookup._ID);
            if (column != -1) {
                info.person_id = cursor.getLong(column);
                info.contactExists = true;
            }
        }
        // Unlike the framework's CallerInfo, this never closes the cursor, so it stays with the
        // caller, and it sets contactExists only when an _id column exists.
        return info;
    }

    private static String string(Cursor cursor, String name) {
        int column = cursor.getColumnIndex(name);
        return column == -1 ? null : cursor.getString(column);
    }
}
