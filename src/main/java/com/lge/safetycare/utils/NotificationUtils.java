/*
 * Shows and clears the ongoing status notification and posts a result notification for each send.
 * on() posts, under id 0, a notification that clear-all cannot remove; tapping it opens the grid
 * settings screen when count is above 1, otherwise the settings list for one contact type. off()
 * cancels id 0. notify() posts a notification that is dismissed on tap, titled by one of four
 * strings chosen by index and keyed by the current time. insertDB writes the request to the app
 * log file and then delegates to FrameworksUtils.insertDB, whose PendingIntent can serve as
 * notify's content intent.
 */
package com.lge.safetycare.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lge.safetycare.R;
import com.lge.safetycare.ui.GridSettingsActivity;
import com.lge.safetycare.ui.SettingsListActivity;

import java.util.ArrayList;

public class NotificationUtils {
    public static void on(Context context, int count, int econtactType) {
        if (context != null) {
            Intent intent = null;
            // A count of 1 or less, including 0, takes the list path and carries econtactType as
            // the econtact_type extra.
            if (count > 1) {
                intent = new Intent(context, GridSettingsActivity.class);
            } else {
                intent = new Intent(context, SettingsListActivity.class);
                intent.putExtra("econtact_type", econtactType);
                Log.v("NotificationUtils", "eContactType=" + econtactType);
            }
            // SINGLE_TOP together with CLEAR_TOP reuses an existing instance of the target
            // activity instead of stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The two targets are different components, so they yield distinct PendingIntents; a
            // repeated call for the same target refreshes its extras through FLAG_UPDATE_CURRENT.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification(R.drawable.stat_notify_safety_on, "", 0);

            notification.setLatestEventInfo(context, context.getString(R.string.app_name), context.getString(R.string.safety_care_is_on), pendingIntent);

            if (notification != null) {
                notification.flags |= Notification.FLAG_NO_CLEAR;

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    // Id 0 is shared with off(), and a new call replaces the shown notification
                    // rather than adding a second one.
                    manager.notify(0, notification);
                }
            }
        }
    }

    public static void off(Context context) {
        if (context != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(0);
            }
        }
    }

    public static void notify(Context context, int index, boolean results, PendingIntent pendingIntent) {
        if (context != null) {
            // index must be 0 to 3 to pick a title; any other value throws
            // ArrayIndexOutOfBoundsException.
            String[] title = new String[] {context.getString(R.string.emergency_notice), context.getString(R.string.pref_title2),
                                                context.getString(R.string.pref_title3),context.getString(R.string.pref_title4)};

            Notification.Builder builder = new Notification.Builder(context);
            long when = System.currentTimeMillis();

            if (builder != null) {
                if (results) {
                    builder.setSmallIcon(R.drawable.stat_notify_safety_sent);
                    builder.setTicker(context.getString(R.string.sent_successfully));
                    builder.setContentTitle(context.getString(R.string.message_sent, title[index]));
                    builder.setContentText(context.getString(R.string.message_sent_description));
                } else {
                    builder.setSmallIcon(R.drawable.stat_notify_safety_sent_failed);
                    builder.setTicker(context.getString(R.string.message_not_sent, title[index]));
                    builder.setContentTitle(context.getString(R.string.message_not_sent, title[index]));
                    builder.setContentText(context.getString(R.string.message_not_sent_description));
                }

                builder.setWhen(when);
                builder.setContentIntent(pendingIntent);

                Notification notification = builder.getNotification();

                if (notification != null) {
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        // The current time cast to int, keeping the low 32 bits of the
                        // milliseconds, is the notification id, so successive sends normally get
                        // separate notifications.
                        manager.notify((int) when, notification);
                    }
                }
            }
        }
    }

    /**
     * Logs the results flag and both lists in their toString form, then returns the result of
     * FrameworksUtils.insertDB, which can be null.
     */
    public static PendingIntent insertDB(Context context, ArrayList<String> numbers, ArrayList<String> msgList, boolean results, int slotId) {

        LogUtils.writeLog(context, "NotificationUtils[insertDB] results " + results);
        LogUtils.writeLog(context, "NotificationUtils[insertDB] " + numbers + " " + msgList);

        return FrameworksUtils.insertDB(context, numbers, msgList, results, slotId);
    }
}
