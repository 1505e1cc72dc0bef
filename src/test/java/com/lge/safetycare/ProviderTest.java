/*
 * Exercises the app's contacts provider through a ContentResolver. Each service type has its own
 * list URI with row URIs under it, and rows carry the list's type. insert always sends type 9, and
 * numbers reads rows back as space-separated "number:type" pairs. The tests therefore show which
 * type the provider stores, whatever the caller sent.
 */
package com.lge.safetycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lge.safetycare.data.EContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final ContentResolver mResolver = Host.app().getContentResolver();

    private Uri insert(Uri list, String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", 9);
        // The returned URI is the list URI with the new row id appended, as in
        // /econtact/emergency/1 for the first row.
        return mResolver.insert(list, values);
    }

    private String numbers(Uri uri) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = mResolver.query(uri, new String[] {"number", "type"}, null, null, null)) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append(':').append(c.getInt(1)).append(' ');
            }
        }
        // Trimming drops the final space; no rows give an empty string.
        return sb.toString().trim();
    }

    @Test
    public void insertQueryUpdateDeleteOnEachList() {
        Uri emergency = insert(EContact.Number.CONTENT_EMERGENCY_URI, "0311110001");
        assertEquals("content://com.lge.safetycare/econtact/emergency/1", emergency.toString());
        insert(EContact.Number.CONTENT_NONUSAGE_URI, "0311110002");
        insert(EContact.Number.CONTENT_CBS_URI, "0311110003");
        Uri myloc = insert(EContact.Number.CONTENT_MYLOC_URI, "0311110004");
        insert(EContact.Number.CONTENT_MYLOC_URI, "0311110005");

        // The type read back is that of the list, from 0 for emergency up to 3 for my location,
        // not the 9 that was inserted.
        assertEquals("0311110001:0", numbers(EContact.Number.CONTENT_EMERGENCY_URI));
        assertEquals("0311110002:1", numbers(EContact.Number.CONTENT_NONUSAGE_URI));
        assertEquals("0311110003:2", numbers(EContact.Number.CONTENT_CBS_URI));
        assertEquals("0311110004:3 0311110005:3", numbers(EContact.Number.CONTENT_MYLOC_URI));
        assertEquals("0311110004:3", numbers(myloc));

        ContentValues values = new ContentValues();
        values.put("number", "0319999999");
        // An update through a row URI changes that one row and reports a count of 1.
        assertEquals(1, mResolver.update(myloc, values, null, null));
        assertEquals("0319999999:3", numbers(myloc));

        mResolver.delete(myloc, null, null);
        assertEquals("0311110005:3", numbers(EContact.Number.CONTENT_MYLOC_URI));
        insert(EContact.Number.CONTENT_MYLOC_URI, "0311110006");
        // A selection on a list URI deletes only the matching rows of that list. A delete with no
        // selection clears the list, while the other lists keep their rows.
        mResolver.delete(EContact.Number.CONTENT_MYLOC_URI, "number = ?", new String[] {"0311110006"});
        assertEquals("0311110005:3", numbers(EContact.Number.CONTENT_MYLOC_URI));
        mResolver.delete(EContact.Number.CONTENT_MYLOC_URI, null, null);
        assertEquals("", numbers(EContact.Number.CONTENT_MYLOC_URI));
        assertEquals("0311110001:0", numbers(EContact.Number.CONTENT_EMERGENCY_URI));
    }

    @Test
    public void rowOfAnotherTypeIsNotFoundOrDeleted() {
        Uri emergency = insert(EContact.Number.CONTENT_EMERGENCY_URI, "0311110001");
        // The emergency row's id under the CBS row base names no row, because a row URI is matched
        // by its type as well as its id.
        Uri asCbs = Uri.withAppendedPath(EContact.Number.CONTENT_ID_CBS_URI_BASE, emergency.getLastPathSegment());
        assertEquals("", numbers(asCbs));
        mResolver.delete(asCbs, null, null);
        assertEquals("0311110001:0", numbers(emergency));
    }

    @Test
    public void unknownUrisAndRowInsertsThrow() {
        Uri unknown = Uri.parse("content://com.lge.safetycare/econtact/other");
        Uri row = Uri.parse("content://com.lge.safetycare/econtact/emergency/1");
        Uri notNumeric = Uri.parse("content://com.lge.safetycare/econtact/emergency/x");
        insert(EContact.Number.CONTENT_EMERGENCY_URI, "0311110001");
        for (Runnable call : new Runnable[] {
                () -> insert(unknown, "0311110001"),
                () -> insert(row, "0311110001"),
                () -> mResolver.query(notNumeric, null, null, null, null),
                () -> mResolver.update(unknown, new ContentValues(), null, null),
                () -> mResolver.delete(unknown, null, null)}) {
            // fail() throws an AssertionError, which this catch does not take, so the test fails
            // if any call returns normally instead of throwing IllegalArgumentException.
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // None of the rejected calls changed the stored list.
        assertEquals("0311110001:0", numbers(EContact.Number.CONTENT_EMERGENCY_URI));
    }
}
