/*
 * Launches GuideActivity with the launcher intent of the app's package, after setting 100000 free
 * 4 KiB blocks on /data, and checks its title and the feature list on the first guide page.
 */
package com.lge.safetycare;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lge.safetycare.ui.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOnNewInstallShowsGuideFirstPage() {
        Host.freeBlocks(100000);
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage("com.lge.safetycare");
        // setup runs the activity through create, start and resume, so its views exist before they
        // are read.
        Activity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        assertEquals("Guide", guide.getTitle().toString());
        TextView subtitle = guide.findViewById(R.id.guide_page0_subtitle);
        assertEquals("• Emergency call alert\n• Non-usage alert\n• My location alert\n",
                subtitle.getText().toString());
    }
}
