/*
 * Appends timestamped lines to a private app file named Log.txt, and deletes that file before
 * opening it once it passes a size limit. Each public call opens the file in append mode, writes
 * through write and then closes it. open, write and close each accept a null stream, so a file
 * that cannot be opened turns every write into a no-op, with only a logcat message left behind.
 */
package com.lge.safetycare.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Log write/clear
 */
public class LogUtils {
    /**
     * A null or empty str writes nothing, but the file is still size-checked, opened and closed.
     */
    public static void writeLog(Context context, String str) {
        FileOutputStream fileOutputStream = open(context);
        write(fileOutputStream, str);
        close(fileOutputStream);
    }

    /**
     * Queries only the number column at uri. It writes the uri with the row count, then each
     * number on its own line; a null cursor writes nothing and leaves the file unopened.
     */
    public static void logEContact(Context context, Uri uri) {
        String[] projection = new String[] { "number" };
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, projection, null, null, null);

        if (cursor != null) {
            int count = cursor.getCount();

            FileOutputStream fileOutputStream = open(context);
            write(fileOutputStream, uri.toString() + " count:" + count);
            if (count > 0) {
                cursor.moveToFirst();
                do {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    write(fileOutputStream, number);
                } while (cursor.moveToNext());
            }
            cursor.close();
            close(fileOutputStream);
        }
    }

    private static FileOutputStream open(Context context) {
        checkSize(context);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = context.openFileOutput("Log.txt", Context.MODE_APPEND);
        } catch (FileNotFoundException e) {
            Log.v("LogUtils", e.getMessage());
        }
        return fileOutputStream;
    }

    private static void write(FileOutputStream fileOutputStream, String str) {
        if ((fileOutputStream != null) && (str != null) && (str.length() > 0)) {
            // Each line starts with Date.toString() of the current time and ends with a newline;
            // getBytes uses the platform default charset.
            str = new Date(System.currentTimeMillis()) + " " + str + "\n";
            try {
                fileOutputStream.write(str.getBytes());
            } catch (IOException e) {
                Log.v("LogUtils", e.getMessage());
            }
        }
    }

    private static void close(FileOutputStream fileOutputStream) {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                Log.v("LogUtils", e.getMessage());
            }
        }
    }

    // Deletes the log file once it grows too large; always returns false.
    private static boolean checkSize(Context context) {
        boolean result = false;
        File file = context.getFileStreamPath("Log.txt");

        if (file.exists()) {
            long size = file.length();
            // The limit works out to 1,056,784 bytes. A larger file is deleted outright, so the
            // next open starts a new, empty file.
            if (size > (10 * 100000 + 56784)) {
                reduceSize(context);
            }
        }
        return result;
    }

    private static void reduceSize(Context context) {
        File file = context.getFileStreamPath("Log.txt");
        file.delete();
    }
}
