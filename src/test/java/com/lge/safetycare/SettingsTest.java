/*
 * Exercises the per-service settings screen and the multi-delete list. It covers the on/off switch
 * and its consent dialog, adding contacts from a picker, deleting them, and the non-usage duration
 * and battery options. Each screen is opened for one service type through the econtact_type extra,
 * and Host.settle() is called after actions so views and preferences are read in their settled
 * state. The test plays the contacts app itself: it captures the Add request from the activity's
 * shadow and answers it with a list of numbers. Outcomes are checked against the list rows and
 * CommonUtils.getEContactList, along with PrefConfig, toasts, dialogs, notifications and scheduled
 * alarms.
 */
package com.lge.safetycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lge.safetycare.ui.EContactMultiListActivity;
import com.lge.safetycare.ui.SettingsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Service types travel as ordinals in the econtact_type extra, so the tests keep them as ints.
     */
    private static final int EMERGENCY = PrefConfig.SERVICE_TYPE.EMERGENCY_CALL.ordinal();
    private static final int NON_USAGE = PrefConfig.SERVICE_TYPE.NON_USAGE.ordinal();

    @Before
    public void setUp() {
        // Plenty of free storage keeps a low-storage warning from becoming the latest dialog that
        // the helpers read.
        Host.freeBlocks(100000);
    }

    private static SettingsListActivity open(int type) {
        Intent intent = new Intent(Host.app(), SettingsListActivity.class).putExtra("econtact_type", type);
        SettingsListActivity screen = Robolectric.buildActivity(SettingsListActivity.class, intent).setup().get();
        // Settled before returning, so tests read the screen as it is once creation has finished.
        Host.settle();
        return screen;
    }

    private static AlertDialog dialog() {
        // Always the dialog shown most recently, so each test step must open its dialog just
        // before reading it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(int button) {
        // Button ids are the DialogInterface BUTTON_* constants; settling afterwards lets the
        // click's effects reach the screen.
        dialog().getButton(button).performClick();
        Host.settle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The contacts app's part: the picked numbers come back to the Add request. */
    private static void pick(SettingsListActivity screen, String... numbers) {
        // Add starts the picker for a result. That request is taken from the shadow and answered
        // with RESULT_OK and the numbers, the way the contacts app would reply.
        screen.findViewById(R.id.left_button).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putStringArrayListExtra("com.android.contacts.extra.numberList",
                new ArrayList<String>(Arrays.asList(numbers)));
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
        Host.settle();
    }

    private static int rows(SettingsListActivity screen) {
        ListView list = screen.findViewById(R.id.contactList);
        // Counts only contact rows, leaving out the list's header and footer views.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void switchOnAsksConsentAndStartsServices() {
        SettingsListActivity screen = open(EMERGENCY);
        CompoundButton sw = screen.findViewById(R.id.switchBox);
        // Turning the switch on does not enable the service by itself; it opens the consent dialog
        // first.
        sw.setChecked(true);
        click(DialogInterface.BUTTON_POSITIVE);

        assertTrue(PrefConfig.getBoolean("pref_emergency_call_check"));
        // Confirming posts one notification, and because no contacts are stored yet, a toast asks
        // for one.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertEquals("Add an emergency contact.", ShadowToast.getTextOfLatestToast());

        sw.setChecked(false);
        // Turning the switch off needs no dialog and removes the notification.
        assertFalse(PrefConfig.getBoolean("pref_emergency_call_check"));
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void switchStaysOffWhenConsentIsRefusedOrCancelled() {
        SettingsListActivity screen = open(EMERGENCY);
        CompoundButton sw = screen.findViewById(R.id.switchBox);
        sw.setChecked(true);
        // Refusing consent puts the switch back off.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(sw.isChecked());

        sw.setChecked(true);
        // Cancelling the dialog also reverts the switch and leaves the preference false.
        dialog().cancel();
        Host.settle();
        assertFalse(sw.isChecked());
        assertFalse(PrefConfig.getBoolean("pref_emergency_call_check"));
    }

    @Test
    public void newIntentShowsAnEnabledServiceWithoutAskingAgain() {
        PrefConfig.setBoolean("pref_non_usage_check", true);
        Intent intent = new Intent(Host.app(), SettingsListActivity.class).putExtra("econtact_type", EMERGENCY);
        ActivityController<SettingsListActivity> controller =
                Robolectric.buildActivity(SettingsListActivity.class, intent).setup();
        // The new intent moves the open screen to the non-usage service, which is already on, so
        // no consent dialog appears and the switch shows as checked.
        controller.newIntent(new Intent(intent).putExtra("econtact_type", NON_USAGE));
        Host.settle();
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
        assertTrue(((CompoundButton) controller.get().findViewById(R.id.switchBox)).isChecked());
    }

    @Test
    public void addStoresPickedNumbers() {
        SettingsListActivity screen = open(EMERGENCY);
        screen.findViewById(R.id.left_button).performClick();
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.contacts.action.GET_CONTENTS", request.getAction());
        // The picker is asked for at most 10 recipients.
        assertEquals(10, request.getIntExtra("com.android.contacts.extra.MAX_RECIPENTS", 0));

        // Dashes are stripped before storing, so "010-1234-5678" is saved as 01012345678.
        pick(screen, "010-1234-5678", "01098765432");
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(screen));
        ListView list = screen.findViewById(R.id.contactList);
        // The first contact row comes right after the header views.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("01012345678", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        // For a number with no contact name, the item_name view shows the number and the
        // item_number view shows "No name".
        assertEquals("No name", ((TextView) row.findViewById(R.id.item_number)).getText().toString());
        assertEquals(Arrays.asList("01012345678", "01098765432"),
                com.lge.safetycare.utils.CommonUtils.getEContactList(Host.app(), EMERGENCY));
    }

    @Test
    public void addSumsUpEachKindOfPick() {
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "01012345678");
        SettingsListActivity screen = open(EMERGENCY);
        // The +82 form normalises to the stored 01012345678, so nothing new is saved.
        pick(screen, "+82 10-1234-5678");
        assertEquals("Already added.", ShadowToast.getTextOfLatestToast());
        // An email address, a two-digit number and a number containing a semicolon are all
        // rejected.
        pick(screen, "someone@example.com", "12", "0311;5555");
        assertEquals("Invalid numbers were left out.", ShadowToast.getTextOfLatestToast());
        pick(screen, "0311112222", "01012345678");
        // One new number and one duplicate, so the toast reports both outcomes.
        assertEquals("Saved. Numbers already added were left out.", ShadowToast.getTextOfLatestToast());
        // The second 0322223333 counts as already added once the first from the same pick is
        // taken, and abc is invalid.
        pick(screen, "0322223333", "0322223333", "abc");
        assertEquals("Invalid numbers and numbers already added were left out.",
                ShadowToast.getTextOfLatestToast());
        // Nothing new is saved here, yet the toast still names both kinds of rejection.
        pick(screen, "01012345678", "abc");
        assertEquals("Invalid numbers and numbers already added were left out.",
                ShadowToast.getTextOfLatestToast());
        // Only 01012345678, 0311112222 and 0322223333 were ever saved.
        assertEquals(3, rows(screen));
    }

    @Test
    public void buttonsFollowTheContactCount() {
        SettingsListActivity screen = open(EMERGENCY);
        Button add = screen.findViewById(R.id.left_button);
        Button delete = screen.findViewById(R.id.right_button);
        // Delete is hidden while no contacts are stored.
        assertEquals(View.GONE, delete.getVisibility());
        // The empty view's gap is set on first layout, not left at its 1px placeholder.
        assertTrue(((View) screen.findViewById(R.id.emptyView).getParent()).getPaddingTop() > 1);

        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "0311110001");
        screen = open(EMERGENCY);
        add = screen.findViewById(R.id.left_button);
        delete = screen.findViewById(R.id.right_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertTrue(add.isEnabled());

        for (int i = 2; i <= 10; i++) {
            // Adds nine more distinct numbers, e.g. i = 2 gives 03111100012, which brings the list
            // to ten.
            Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "031111000" + (i - 1) + i);
        }
        screen = open(EMERGENCY);
        // At ten contacts, the same 10 the picker is limited to, Add is disabled while Delete
        // stays visible.
        assertFalse(screen.findViewById(R.id.left_button).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.right_button).getVisibility());
    }

    @Test
    public void deleteOneContactAfterConfirmation() {
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "01012345678");
        SettingsListActivity screen = open(EMERGENCY);
        // With a single contact, Delete asks for confirmation directly instead of opening the
        // multi-select list.
        screen.findViewById(R.id.right_button).performClick();
        assertEquals("Delete the selected number?", shadowOf(dialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(screen));
        // Delete is hidden again once the list is empty.
        assertEquals(View.GONE, screen.findViewById(R.id.right_button).getVisibility());
    }

    @Test
    public void deleteFromTheRowContextMenu() {
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "0311110001", "0311110002");
        SettingsListActivity screen = open(EMERGENCY);
        ListView list = screen.findViewById(R.id.contactList);
        // Binds the view for the second contact row before the context menu is built.
        list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.createContextMenu(menu);
        // Menu item id 1 asks to delete. After confirming, only the first number is left.
        menu.performIdentifierAction(1, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("0311110001"),
                com.lge.safetycare.utils.CommonUtils.getEContactList(Host.app(), EMERGENCY));
        assertEquals(1, rows(screen));
    }

    @Test
    public void deleteSeveralContactsOneByOne() {
        Host.store(PrefConfig.SERVICE_TYPE.EMERGENCY_CALL, "0311110001", "0311110002", "0311110003");
        SettingsListActivity screen = open(EMERGENCY);
        // With several contacts, Delete opens EContactMultiListActivity for a result instead of
        // showing a dialog.
        screen.findViewById(R.id.right_button).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(EContactMultiListActivity.class.getName(), request.getComponent().getClassName());

        EContactMultiListActivity multi = Robolectric.buildActivity(EContactMultiListActivity.class, request)
                .setup().get();
        Host.settle();
        ListView list = multi.findViewById(R.id.main_list_multi);
        // Each tap toggles a row: rows 0 and 2 are ticked, then a second tap on row 2 clears it,
        // leaving one ticked.
        tap(list, 0);
        tap(list, 2);
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(ticked(list, 0), ticked(list, 1), ticked(list, 2)));
        tap(list, 2);
        assertFalse(ticked(list, 2));
        TextView count = multi.getActionBar().getCustomView().findViewById(R.id.multi_selcount);
        assertEquals("1 selected", count.getText().toString());
        // With one row ticked, Delete asks about the selected number.
        multi.findViewById(R.id.right_button).performClick();
        assertEquals("Delete the selected number?", shadowOf(dialog()).getMessage().toString());

        // The action bar checkbox ticks every row, and with all three chosen the prompt changes to
        // deleting all numbers.
        multi.getActionBar().getCustomView().findViewById(R.id.multi_checkbox).performClick();
        assertEquals("3 selected", count.getText().toString());
        multi.findViewById(R.id.right_button).performClick();
        assertEquals("Delete all numbers?", shadowOf(dialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);

        // Confirming deletes the contacts and finishes with RESULT_OK. The settings screen shows
        // its toast only once that result is handed back to it.
        assertTrue(multi.isFinishing());
        assertEquals(0, com.lge.safetycare.utils.CommonUtils.getEContactList(Host.app(), EMERGENCY).size());
        assertEquals(Activity.RESULT_OK, shadowOf(multi).getResultCode());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(multi).getResultIntent());
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
    }

    /** A tap on the row on screen, then the next layout pass. */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Host.settle();
    }

    private static boolean ticked(ListView list, int position) {
        // Reads the checkbox from the visible child view, so the position must be on screen.
        return ((CompoundButton) list.getChildAt(position).findViewById(R.id.selection_checkbox)).isChecked();
    }

    private static SettingsListActivity nonUsageOn() {
        // The duration and battery rows are tested with the non-usage service already on, which
        // keeps the consent dialog from appearing.
        PrefConfig.setBoolean("pref_non_usage_check", true);
        return open(NON_USAGE);
    }

    private static long nextAlarm() {
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // Trigger time, in epoch milliseconds, of the next alarm the shadow has scheduled.
        return shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
    }

    private static String summary(SettingsListActivity screen) {
        return ((TextView) screen.findViewById(R.id.durationSummary)).getText().toString();
    }

    @Test
    public void presetDurationSetsSummaryAndAlarm() {
        SettingsListActivity screen = nonUsageOn();
        // Before any choice the summary shows 48 hours, and the option list marks index 2 as
        // checked.
        assertEquals("48 hours", summary(screen));
        ((View) screen.findViewById(R.id.durationSummary).getParent()).performClick();
        AlertDialog list = dialog();
        assertEquals(5, list.getListView().getCount());
        assertEquals(2, list.getListView().getCheckedItemPosition());

        long before = System.currentTimeMillis();
        // Option 0 is 12 hours. Both its index and its hour value are stored, and the alarm lands
        // at least 12 hours after the time taken before the click.
        shadowOf(list).clickOnItem(0);
        assertEquals(0, PrefConfig.getInt("pref_duration_option"));
        assertEquals(12, PrefConfig.getInt("pref_duration_value"));
        assertEquals("12 hours", summary(screen));
        assertTrue(nextAlarm() >= before + 12 * 3600000L);
    }

    @Test
    public void manualDurationTakesOneToThreeDigits() {
        SettingsListActivity screen = nonUsageOn();
        ((View) screen.findViewById(R.id.durationSummary).getParent()).performClick();
        // The last of the five options, index 4, opens the manual entry editor.
        shadowOf(dialog()).clickOnItem(4);
        AlertDialog editor = dialog();
        EditText field = editor.findViewById(R.id.edit_duration);
        TextView unit = editor.findViewById(R.id.textView1);
        Button ok = editor.getButton(DialogInterface.BUTTON_POSITIVE);

        field.setText("0");
        // Zero and empty text both keep OK disabled, and any value from 1 upward enables it.
        assertFalse(ok.isEnabled());
        field.setText("");
        assertFalse(ok.isEnabled());
        field.setText("1");
        assertTrue(ok.isEnabled());
        // The unit follows the number: singular for 1, plural otherwise.
        assertEquals("hour", unit.getText().toString());
        field.append("00");
        // A fourth digit is refused and a toast states the three-digit limit, so the field stays
        // at 100.
        field.append("0");
        assertEquals("100", field.getText().toString());
        assertEquals("You can enter up to 3 digits.", ShadowToast.getTextOfLatestToast());
        field.setText("999");
        assertEquals("hours", unit.getText().toString());
        assertTrue(ok.isEnabled());

        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, PrefConfig.getInt("pref_duration_option"));
        assertEquals(999, PrefConfig.getInt("pref_duration_value"));
        // The manual value is also kept in a separate backup preference alongside the current
        // value.
        assertEquals(999, PrefConfig.getInt("pref_enter_manually_bakcup"));
        assertEquals("999 hours", summary(screen));
        // 998 rather than 999 leaves an hour of slack, because the current time is read after the
        // alarm was set.
        assertTrue(nextAlarm() >= System.currentTimeMillis() + 998 * 3600000L);
    }

    @Test
    public void batteryOptionTogglesWithPopup() {
        SettingsListActivity screen = nonUsageOn();
        View row = (View) screen.findViewById(R.id.batteryCheck).getParent();
        // A tap anywhere on the row toggles both the checkbox and the preference.
        row.performClick();
        assertTrue(PrefConfig.getBoolean("pref_out_of_battery"));
        assertTrue(((CompoundButton) screen.findViewById(R.id.batteryCheck)).isChecked());
        AlertDialog popup = dialog();
        // Turning the option on shows the battery popup.
        assertEquals(Host.app().getString(R.string.battery_popup), shadowOf(popup).getMessage().toString());

        row.performClick();
        assertFalse(PrefConfig.getBoolean("pref_out_of_battery"));
        // Turning it off shows no new dialog, so the latest dialog is still the first popup.
        assertEquals(popup, dialog());
    }
}
