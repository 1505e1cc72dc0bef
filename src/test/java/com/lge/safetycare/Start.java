/*
 * Launches the app's launcher activity under Robolectric, then prints its title and every visible,
 * non-empty text in its content view, depth-first in child order.
 */
package com.lge.safetycare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher entry as the home screen does, on a phone with free space on
 * /data, and prints the screen's title and the texts that it shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.freeBlocks(100000);
        Host.telephony();
        // The launch intent names whichever activity the manifest marks as the launcher entry, so
        // the test follows that choice without naming a class itself.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage("com.lge.safetycare");
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the views have been laid
        // out before the tree is read.
        Activity screen = Robolectric.buildActivity(activity.asSubclass(Activity.class), launch).setup().get();
        System.out.println("== " + screen.getTitle());
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A view that is hidden, or lies wholly outside the window, is skipped together with all
        // of its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
