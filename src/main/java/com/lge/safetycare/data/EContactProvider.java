/*
 * Serves the emergency contact list through a content provider that maps four URI groups onto one
 * econtact SQLite table. Its type column holds 0 for emergency, 1 for nonusage, 2 for cbs and 3
 * for myloc. A static UriMatcher turns each incoming URI into a whole-group code or a single-row
 * code. Insert, query and delete then fix the type value, so a caller sees or removes only the
 * rows of that group. After a successful change the provider notifies the content resolver, and
 * query cursors watch their own URI, so open lists are refreshed.
 */
package com.lge.safetycare.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lge.safetycare.EContactConfig;
import com.lge.safetycare.PrefConfig;
import com.lge.safetycare.utils.LogUtils;

import java.util.HashMap;

public class EContactProvider extends ContentProvider{
    
    /**
     * Created in onCreate. Every operation opens the database through it, so none can run before
     * onCreate.
     */
    private DatabaseHelper mOpenHelper;
    
    /**
     * Filled once in the static block at the end of the class; it maps the eight paths under
     * com.lge.safetycare to the codes below.
     */
    private static final UriMatcher sUriMatcher;
    private static HashMap<String, String> sEContactProjectionMap;

    /**
     * Even codes are whole-group URIs and odd codes are the same group with an id. The group's
     * type value equals code / 2; for example, CBS_ID 5 gives type 2.
     */
    private static final int EMERGENCY_LIST         = 0;
    private static final int EMERGENCY_ID           = 1;
    private static final int NONUSAGE_LIST         = 2;
    private static final int NONUSAGE_ID           = 3;
    private static final int CBS_LIST               = 4;
    private static final int CBS_ID                 = 5;
    private static final int MYLOC_LIST         = 6;
    private static final int MYLOC_ID           = 7;
    
	private static final String TAG = "EContactProvider";

    private static final String[] READ_ECONTACT_PROJECTION = new String[] {
        "_id",
        "number",
        "type"
    };
    
    /**
     * Removes rows of the URI's group, optionally limited to one id, and further narrowed by the
     * caller's selection. Returns the number of rows removed, or -1 when the database can't be
     * opened or SQLite fails.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = null;
        Uri refreshUri = null;
        
        switch (sUriMatcher.match(uri)) {
            case EMERGENCY_LIST:
                where = "type =0";
                // Deleting a whole group notifies the same URI that was passed in.
                refreshUri = uri;
                Log.v(TAG, "[delete]" + where);
                break;

            case EMERGENCY_ID:
                where = "type =0 AND _id ="
                        + uri.getPathSegments().get(2);
                // A single-row delete notifies the URI that EContactConfig.getUri returns for
                // EMERGENCY_CALL, not the URI of the deleted row.
                refreshUri = EContactConfig.getUri(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal());
                Log.v(TAG, "[delete] where=" + where);
                break;

            case NONUSAGE_LIST:
                where = "type =1";
                refreshUri = uri;
                Log.v(TAG, "[delete]" + where);
                break;
                
            case NONUSAGE_ID:
                where = "type =1 AND _id ="
                        + uri.getPathSegments().get(2);
                refreshUri = EContactConfig.getUri(PrefConfig.SERVICE_TYPE.NON_USAGE.ordinal());
                Log.v(TAG, "[delete] where=" + where);
                break;
            case CBS_LIST:
                where = "type =2";
                refreshUri = uri;
                Log.v(TAG, "[delete]" + where);
                break;

            case CBS_ID:
                where = "type =2 AND _id ="
                        + uri.getPathSegments().get(2);
                refreshUri = EContactConfig.getUri(PrefConfig.SERVICE_TYPE.DISASTER_MESSAGE.ordinal());
                Log.v(TAG, "[delete]" + where);
                break;

            case MYLOC_LIST:
                where = "type =3";
                refreshUri = uri;
                Log.v(TAG, "delete" + where);
                break;

            case MYLOC_ID:
                where = "type =3 AND _id ="
                        + uri.getPathSegments().get(2);
                refreshUri = EContactConfig.getUri(PrefConfig.SERVICE_TYPE.MY_LOCATION.ordinal());
                Log.v(TAG, "delete" + where);
                break;

            // A URI that doesn't match throws before the database is opened.
            default:
             throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        int count = 0;
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Returning here skips the notification and the log, so observers only hear about
            // deletes that actually ran.
            if (db == null) {
                return -1;
            }
            
            // The caller's selection and selectionArgs are combined with the type filter above,
            // so they can only narrow the delete.
            count = db.delete("econtact", TextUtils.isEmpty(selection) ? where
                    : where + " AND (" + selection + ")", selectionArgs);
        } catch (SQLiteException ex) {
            SqliteWrapper.checkSQLiteException(getContext(), ex);
            // On SQLite failure it also returns -1, with no notification and no log entry.
            return -1;
        }
        
        // The notification is sent even when count is 0.
        getContext().getContentResolver().notifyChange(refreshUri, null);
        
        LogUtils.writeLog(getContext(), "EContactProvider [delete] " + uri.toString() + " " + where);
        LogUtils.logEContact(getContext(), uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
         // Accepts only whole-group URIs. It writes the group's type value into values, replacing
         // any type the caller passed, so a row always lands in the group of the URI it was
         // inserted through.
         Log.v(TAG, "[insert] uri -> " + " " + uri.toString());
         int type = sUriMatcher.match(uri);
         Log.v(TAG, "insert uri ->  " + uri.toString() + " match ->" + type);
        switch (type) {
            case EMERGENCY_LIST:
                values.put("type", 0);
                break;
                
            case NONUSAGE_LIST:
                values.put("type", 1);
                 break;

            case CBS_LIST:
                values.put("type", 2);
                 break;

            case MYLOC_LIST:
                values.put("type", 3);
                 break;


            default:
             throw new IllegalArgumentException("Unknown URI " + uri);
     
        }
        
        long rowID = 0;
        try {
            // insertOrThrow raises an exception instead of returning -1. A missing number breaks
            // the NOT NULL constraint, is caught below, and insert returns null.
            rowID = mOpenHelper.getWritableDatabase().insertOrThrow("econtact", null, values);
            LogUtils.writeLog(getContext(), "EContactProvider insert " + uri.toString() + " " + values.getAsString("number"));
            LogUtils.logEContact(getContext(), uri);
        } catch (SQLiteException ex) {
            SqliteWrapper.checkSQLiteException(getContext(), ex);
            LogUtils.writeLog(getContext(), "EContactProvider insert fail " + ex);
            Log.e(TAG, "insert fail ->  " + ex);
            return null;
        }

        // Inserting through .../econtact/cbs and getting row 7 returns and notifies
        // .../econtact/cbs/7, which itself matches CBS_ID. A cursor watching .../econtact/cbs
        // hears this too, because cursor observers include descendant URIs.
        if (rowID > 0) {
            Uri resUri = Uri.parse(uri.toString()+"/" + rowID);
            getContext().getContentResolver().notifyChange(resUri, null);
            Log.v(TAG, "insert sucessful uri ->  " + resUri.toString());
            return resUri;
        }

        Log.e(TAG, "insert failed" + values.toString());
        return null;
    }

    /**
     * Only builds the helper; the database file and table are created on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    @Override
    public boolean onCreate() {
    	Log.v(TAG, "onCreateprovider");
        mOpenHelper = new DatabaseHelper(getContext());
        
        return false;
    }

    /**
     * Limits rows to the URI's group, and for an id URI to that one row. The caller's projection,
     * selection, arguments and sort order go through SQLiteQueryBuilder, which ANDs the selection
     * with the where clause appended here.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, 
            String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        int type = sUriMatcher.match(uri);
        qb.setTables("econtact");
        Log.v(TAG, "query uri ->  " + uri.toString() + " match ->" + type);
        switch (type) {
            case EMERGENCY_LIST:
                qb.appendWhere("type = 0");
                break;

            
            case EMERGENCY_ID:
                // The two appendWhere calls join into one clause, for example _id = 5 AND type =
                // 0; the leading space in the second call keeps the words apart.
                qb.appendWhere("_id"
                        + " = " + uri.getPathSegments().get(2));
                qb.appendWhere(" AND type = 0");
                        break;
              
            case NONUSAGE_LIST:
                qb.appendWhere("type = 1");
                 break;
                 
            case NONUSAGE_ID:
                qb.appendWhere("_id"
                        + " = " + uri.getPathSegments().get(2));
                qb.appendWhere(" AND type = 1");
                break;

            case CBS_LIST:
                qb.appendWhere("type = 2");
                 break;
                 
            case CBS_ID:
                qb.appendWhere("_id"
                        + " = " + uri.getPathSegments().get(2));
                qb.appendWhere(" AND type = 2");
                break;

            case MYLOC_LIST:
                qb.appendWhere("type = 3");
                 break;
                 
            case MYLOC_ID:
                qb.appendWhere("_id"
                        + " = " + uri.getPathSegments().get(2));
                qb.appendWhere(" AND type = 3");
                break;

            default:
             throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Opened only after the URI check, so an unknown URI never touches the database.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        
        if (c != null) {
            // Tell the cursor what Uri to watch, so it knows when its source data
            // changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        
        return c;
    }

    /**
     * Only id URIs change rows. The last path segment picks one row by _id, and the caller's
     * selection and selectionArgs are not used. For a whole-group URI nothing is written, and 0 is
     * returned after the notification.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, 
            String[] selectionArgs) {
        int count = 0;
        String finalWhere;
        
        int matchType = sUriMatcher.match(uri);
        String tableName = "econtact";
        
        Log.v(TAG, "insert uri -> " + " " + uri.toString());
        Log.v(TAG, "query uri ->  " + uri.toString() + " match ->" + matchType);

        switch (matchType) {
            case EMERGENCY_LIST:
            case NONUSAGE_LIST:
            case CBS_LIST:
            case MYLOC_LIST:
                break;
                
            case EMERGENCY_ID:
            case NONUSAGE_ID:
            case CBS_ID:
            case MYLOC_ID:
                // getLastPathSegment gives the same id that the other methods read with
                // getPathSegments().get(2); for example, 5 for .../myloc/5.
                String uriID = uri.getLastPathSegment();
                finalWhere = "_id = " + uriID;
                try {
                    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                    count = db.update(tableName, values, finalWhere, null);
                    LogUtils.writeLog(getContext(), "EContactProvider [update] success " + uri.toString() + " " + values.getAsString("number"));
                    LogUtils.logEContact(getContext(), uri);
                    Log.v(TAG, "[update] success ->  " + count);
                } catch (SQLiteException ex) {
                    SqliteWrapper.checkSQLiteException(getContext(), ex);
                    LogUtils.writeLog(getContext(), "EContactProvider update fail " + ex);
                    Log.e(TAG, "[update] fail ->  " + ex);
                    // On SQLite failure it returns -1 before the notification below is sent.
                    return -1;
                }

                break;

            default:
             throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Reached for both whole-group and id URIs, and notifies the URI exactly as given.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    static {
        // "#" matches only a numeric segment. A non-numeric id therefore yields NO_MATCH, and
        // insert, query, update and delete throw IllegalArgumentException.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each group is registered as a plain path and as that path plus /#. UriMatcher compares
        // segment by segment, so .../emergency/5/x matches neither and the request throws.
        sUriMatcher.addURI("com.lge.safetycare", "econtact/emergency", EMERGENCY_LIST);
        sUriMatcher.addURI("com.lge.safetycare", "econtact/emergency" + "/#", EMERGENCY_ID);
        sUriMatcher.addURI("com.lge.safetycare", "econtact/nonusage", NONUSAGE_LIST);
        sUriMatcher.addURI("com.lge.safetycare", "econtact/nonusage" + "/#", NONUSAGE_ID);
        sUriMatcher.addURI("com.lge.safetycare", "econtact/cbs", CBS_LIST);
        sUriMatcher.addURI("com.lge.safetycare", "econtact/cbs" + "/#", CBS_ID);
        sUriMatcher.addURI("com.lge.safetycare", "econtact/myloc", MYLOC_LIST);
        sUriMatcher.addURI("com.lge.safetycare", "econtact/myloc" + "/#", MYLOC_ID);
        
        sEContactProjectionMap = new HashMap<String, String>();
        sEContactProjectionMap.put("_id", "_id");
        sEContactProjectionMap.put("number", "number");
        sEContactProjectionMap.put("type", "type");
    }

     /**
      * Opens econtact.db at schema version 1. SQLiteOpenHelper calls onCreate when the file has no
      * schema yet, and onUpgrade when the stored version is lower.
      */
     static class DatabaseHelper extends SQLiteOpenHelper {
        
        public DatabaseHelper(Context context) {
            super(context, "econtact.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so the id returned by insertOrThrow
            // is this _id. number is required, and type holds the group value 0 to 3 that insert
            // sets.
            db.execSQL("CREATE TABLE econtact(_id INTEGER PRIMARY KEY,number TEXT NOT NULL,type INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " 
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // Rebuilds the table through onCreate so the schema matches the new version; existing
            // rows are not carried over.
            db.execSQL("DROP TABLE IF EXISTS econtact");
            onCreate(db);
        }
    }
}
