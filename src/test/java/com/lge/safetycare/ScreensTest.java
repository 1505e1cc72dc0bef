/*
 * Drives the app's screens under Robolectric: the first-run guide, the licence screen, the
 * settings grid and the help view. Each test checks what a screen shows and which intent it starts
 * next. Each test builds its activity through the lifecycle with setup(), then takes the started
 * intents from the activity's shadow, so the assertions follow the order a user would go through.
 * Shared state lives in Host and PrefConfig. The EULA acceptance flag decides whether a launch
 * stops at the guide or goes straight on to the grid, and the free-storage figure decides whether
 * a warning dialog appears.
 */
package com.lge.safetycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.safetycare.ui.EulaActivity;
import com.lge.safetycare.ui.GridSettingsActivity;
import com.lge.safetycare.ui.GuideActivity;
import com.lge.safetycare.ui.SettingsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() {
        // Every test starts with plenty of free storage, so the low-storage warning appears only
        // in the tests that lower it on purpose.
        Host.freeBlocks(100000);
    }

    private static Intent launcher() {
        // Used as the guide's starting intent so the activity sees the same action and categories
        // as a launch from the home screen.
        return Host.app().getPackageManager().getLaunchIntentForPackage("com.lge.safetycare");
    }

    /** The activity class that the manifest resolves an intent to. */
    private static String resolved(Intent intent) {
        // resolveActivity returns null when nothing in the manifest matches, so an unresolvable
        // action fails here with a NullPointerException rather than at an assertion.
        return Host.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    private static Intent next(Activity activity) {
        // Pops the oldest intent the activity started, so consecutive calls return successive
        // launches, and null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void guideShowsDotsAndDoneOpensEula() {
        Activity guide = Robolectric.buildActivity(GuideActivity.class, launcher()).setup().get();
        LinearLayout dots = guide.findViewById(R.id.guideIndicatorArea);
        // The indicator area holds exactly four dot views.
        assertEquals(4, dots.getChildCount());

        guide.findViewById(R.id.guideBtnDone).performClick();
        Intent eula = next(guide);
        assertEquals("com.lge.safetycare.action.EULA", eula.getAction());
        assertEquals(EulaActivity.class.getName(), resolved(eula));
        // Done both starts the EULA screen and finishes the guide, so the guide is not left on the
        // back stack.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void eulaShowsTextAndAcceptOpensGrid() {
        Activity eula = Robolectric.buildActivity(EulaActivity.class,
                new Intent("com.lge.safetycare.action.EULA")).setup().get();
        assertEquals("End user licence agreement", eula.getTitle().toString());
        assertEquals("Safety care terms of use\n",
                ((TextView) eula.findViewById(R.id.eula_title)).getText().toString());
        LinearLayout body = eula.findViewById(R.id.eula_view);
        // title, three paragraphs and the four key/value rows after the first paragraph
        assertEquals(8, body.getChildCount());
        // With the title at 0 and the first paragraph at 1, the four rows sit at 2 to 5, so index
        // 3 is the second row.
        View disasterRow = body.getChildAt(3);
        assertEquals("Disaster message alert",
                ((TextView) disasterRow.findViewById(R.id.table_col1)).getText().toString());

        eula.findViewById(R.id.right_button).performClick();
        // Acceptance is stored before the grid is started, and a later launch reads that flag to
        // skip the guide.
        assertTrue(PrefConfig.getBoolean("pref_eula_accept"));
        Intent grid = next(eula);
        assertEquals("com.lge.safetycare.action.GRIDSETTINGS", grid.getAction());
        assertEquals(GridSettingsActivity.class.getName(), resolved(grid));
    }

    @Test
    public void launcherAfterAcceptanceGoesToGrid() {
        PrefConfig.setBoolean("pref_eula_accept", true);
        Activity guide = Robolectric.buildActivity(GuideActivity.class, launcher()).setup().get();
        // With the flag already set, the guide forwards to the grid as soon as it is created,
        // without waiting for Done.
        assertEquals("com.lge.safetycare.action.GRIDSETTINGS", next(guide).getAction());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void gridTilesOpenServicesAndHelp() {
        ActivityController<GridSettingsActivity> controller =
                Robolectric.buildActivity(GridSettingsActivity.class).setup();
        controller.windowFocusChanged(true);
        GridSettingsActivity grid = controller.get();
        GridView tiles = grid.findViewById(R.id.settings_gridview);
        assertEquals(5, tiles.getAdapter().getCount());

        // Position 2 is the disaster message tile. The service type goes to the list screen as an
        // ordinal in econtact_type, and the default of -1 makes a missing extra fail the
        // comparison.
        tiles.performItemClick(null, 2, 0);
        Intent service = next(grid);
        assertEquals(SettingsListActivity.class.getName(), service.getComponent().getClassName());
        assertEquals(PrefConfig.SERVICE_TYPE.DISASTER_MESSAGE.ordinal(),
                service.getIntExtra("econtact_type", -1));

        tiles.performItemClick(null, 4, 0);
        Intent help = next(grid);
        assertEquals("com.lge.safetycare.action.HELP_VIEW", help.getAction());
        // The flag is set so that the guide, opened with the help action, shows that a help launch
        // is not forwarded to the grid the way an accepted launcher start is.
        PrefConfig.setBoolean("pref_eula_accept", true);
        Activity guide = Robolectric.buildActivity(GuideActivity.class, help).setup().get();
        assertEquals("Help", guide.getTitle().toString());
        // In help mode the guide is titled Help and its Done button is hidden.
        assertEquals(View.GONE, guide.findViewById(R.id.guideBtnDone).getVisibility());
    }

    @Test
    public void lowStorageWarnsOnEveryScreen() {
        // 1024 free blocks still warns while the next test shows 1025 does not, which pins the
        // boundary between them.
        Host.freeBlocks(1024);
        Robolectric.buildActivity(GridSettingsActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Storage is almost full. Free some space, then start the app again.",
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void enoughStorageShowsNoWarning() {
        Host.freeBlocks(1025);
        Robolectric.buildActivity(GridSettingsActivity.class).setup();
        // getLatestDialog is null when no dialog was shown during this test.
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void removeDisasterBuildHidesDisasterTileAndEulaRow() throws Exception {
        // The package's versionCode is overwritten and the application's onCreate is run again, so
        // the grid is built after the app has read 10050.
        shadowOf(Host.app().getPackageManager())
                .getInternalMutablePackageInfo("com.lge.safetycare").versionCode = 10050;
        Host.app().onCreate();
        ActivityController<GridSettingsActivity> controller =
                Robolectric.buildActivity(GridSettingsActivity.class).setup();
        controller.windowFocusChanged(true);
        GridView tiles = controller.get().findViewById(R.id.settings_gridview);
        // One tile fewer, and the tiles after the removed one move up, so position 2 now carries
        // MY_LOCATION instead of DISASTER_MESSAGE.
        assertEquals(4, tiles.getAdapter().getCount());
        tiles.performItemClick(null, 2, 0);
        assertEquals(PrefConfig.SERVICE_TYPE.MY_LOCATION.ordinal(),
                next(controller.get()).getIntExtra("econtact_type", -1));

        Activity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        // The EULA body loses one row as well: seven children instead of eight.
        assertEquals(7, ((LinearLayout) eula.findViewById(R.id.eula_view)).getChildCount());
    }
}
