/*
 * Drives the root settings screen and the two table-setting screens under Robolectric. It checks
 * what they store in the Preferences singleton, which dialogs and toasts they show, and which
 * screen or service they start. Helpers cover the repeated steps: opening a set-up activity,
 * pressing a button on the latest alert dialog and then idling, typing a password into the mode
 * dialog, and sending a check-version result as a local broadcast. Some tests depend on values
 * carried between their own steps. For example, the items saved on a first visit come back checked
 * on a second visit.
 */
package a.i.taiwantable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.i.taiwantable.services.CheckVersionIntentService;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.Preferences;
import app.table.TableFileManagerTest;
import app.ui.dialog.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

import model.CourseItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The tests read from this object after UI actions to see what the screens saved.
     */
    private final Preferences prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Compares class names rather than intents, so passing null asserts that nothing was started:
     * with no started activity, both sides are null.
     */
    private static void assertStarted(Class<?> screen, Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen == null ? null : screen.getName(), next == null ? null : next.getComponent().getClassName());
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * which is a DialogInterface.BUTTON_* constant. Idling afterwards lets the click's posted work
     * run, such as a follow-up dialog or a started screen. The dialog is returned so callers can
     * check whether a newer one replaced it.
     */
    private static AlertDialog click(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle();
        return dialog;
    }

    /**
     * The mode button opens a dialog whose view is the password field. The text is set there and
     * then confirmed with the positive button.
     */
    private static AlertDialog enterPassword(Button mode, String password) {
        mode.performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
        return click(DialogInterface.BUTTON_POSITIVE);
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Each child of llTableType is a row group whose first child is that item's button. The index
     * counts rows in layout order.
     */
    private static Button item(Activity a, int index) {
        return (Button) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.llTableType)).getChildAt(index)).getChildAt(0);
    }

    /**
     * Sends the same action and extra names that the check service's result uses. The ok argument
     * becomes CheckResult, and the items become the "update" list, which is empty when none are
     * passed.
     */
    private static void sendResult(boolean ok, CourseItem... items) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("CheckVersionIntentService").putExtra("CheckResult", ok)
                        .putExtra("update", new ArrayList<>(Arrays.asList(items))));
        idle();
    }

    @Test
    public void rootVersionAndSixQuickTaps() {
        RootSettingActivity root = open(RootSettingActivity.class);
        TextView version = root.findViewById(R.id.versionName);
        assertEquals("versionCode: 1      versionName: 1.0", version.getText().toString());
        // Five quick taps leave no toast. The sixth turns the mode on, and six more turn it off
        // again, so the count starts over after each switch.
        for (int i = 0; i < 5; i++) version.performClick();
        assertNull(ShadowToast.getLatestToast());
        version.performClick();
        assertTrue(prefs.isMmseMode());
        assertEquals(root.getString(R.string.msg_in_MMSE_mode), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 6; i++) version.performClick();
        assertFalse(prefs.isMmseMode());
        assertEquals(root.getString(R.string.msg_out_MMSE_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rootModeNeedsPasswordAndChangeOpensTheModesScreen() throws Exception {
        RootSettingActivity root = open(RootSettingActivity.class);
        Button mode = root.findViewById(R.id.tableTypeApp);
        TextView list = root.findViewById(R.id.tableType);
        assertEquals("Community", mode.getText().toString());
        // The list shows each selected item followed by a space. Switching to personal mode later
        // drops SODA from it.
        assertEquals("SPOZ MeSODA SODA TAKA ", list.getText().toString());
        root.findViewById(R.id.tableChange).performClick();
        assertStarted(TableSettingActivity.class, root);

        // A wrong password gives a toast and leaves the same dialog as the latest one, so no
        // confirmation dialog has opened.
        AlertDialog password = enterPassword(mode, "wrong");
        assertEquals("Wrong Password!", ShadowToast.getTextOfLatestToast());
        assertSame(password, ShadowAlertDialog.getLatestAlertDialog());

        enterPassword(mode, "YOUR_ADMIN_PASSWORD");
        assertEquals("Do you want to continue?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative answer to the confirmation is the one that switches to personal mode here.
        // Global turns off, the button and list change, and the package file is rewritten.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.isGlobal());
        assertEquals("Personal", mode.getText().toString());
        assertEquals("SPOZ MeSODA TAKA ", list.getText().toString());
        assertEquals("[\"com.MemoryBillionaire.CN\",\"com.dalrito.mesoda\",\"com.dalrito.spoz\"]",
                TableFileManagerTest.packages());
        root.findViewById(R.id.tableChange).performClick();
        assertStarted(TablePersonalSettingActivity.class, root);
    }

    @Test
    public void rootSystemTileBackAndUp() {
        RootSettingActivity root = open(RootSettingActivity.class);
        root.findViewById(R.id.systemSettingLL).performClick();
        // The system tile opens the platform settings action. Back then starts MainActivity and
        // finishes the screen, and Up on a new screen also starts MainActivity.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(root).getNextStartedActivity().getAction());
        back(root);
        assertStarted(MainActivity.class, root);
        assertTrue(root.isFinishing());
        root = open(RootSettingActivity.class);
        shadowOf(root).clickMenuItem(android.R.id.home);
        assertStarted(MainActivity.class, root);
    }

    @Test
    public void tableItemsFourAtMostStoredWithPartners() throws Exception {
        TableSettingActivity table = open(TableSettingActivity.class);
        // With four items already on, tapping row 5 is refused with the select-item message.
        // Turning row 0 off first frees a place, so the next tap on row 5 turns that item on.
        assertEquals(7, ((ViewGroup) table.findViewById(R.id.llTableType)).getChildCount());
        item(table, 5).performClick();
        assertEquals(table.getString(R.string.msg_table_select_item),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        item(table, 0).performClick();
        item(table, 5).performClick();
        // Back brings up the confirmation. The negative answer stores the items and returns to the
        // root screen.
        back(table);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("SODA", "MeSODA", "SPOZ", "KADA"), prefs.getTableItems());
        // Items left off are stored as defaults. The package file holds one package per selected
        // item, in the stored order.
        assertEquals(Arrays.asList("TAKA", "SMat"), prefs.getDefaultItems());
        assertStarted(RootSettingActivity.class, table);
        assertEquals("[\"com.soda.health\",\"com.dalrito.mesoda.community\",\"com.dalrito.spoz.community\","
                + "\"com.dalrito.kada\"]", TableFileManagerTest.packages());

        // the saved items come back checked; SODA then records its partner, SPOZ itself
        table = open(TableSettingActivity.class);
        // Turning rows 1 to 3 off leaves only KADA selected. Up then brings up the same
        // confirmation that back does.
        for (int i : new int[] {1, 2, 3}) item(table, i).performClick();
        shadowOf(table).clickMenuItem(android.R.id.home);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("KADA"), prefs.getTableItems());
        assertEquals(Arrays.asList("TAKA", "MeSODA", "SPOZ", "SMat"), prefs.getDefaultItems());
        // After a negative answer the system-table flag stays off, unlike the positive path in the
        // next test.
        assertFalse(prefs.isUseSystemTable());
    }

    @Test
    public void tableCheckResultSuccessOrWifiSkip() {
        CourseItem update = new CourseItem();
        update.setHasUpdate(true);
        // The controller is kept so that this same activity can be paused and resumed around the
        // check.
        var first = Robolectric.buildActivity(TableSettingActivity.class).setup();
        TableSettingActivity table = first.get();
        table.findViewById(R.id.radio1).performClick();
        back(table);
        assertEquals("Do you want to continue?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent check = shadowOf(table).getNextStartedService();
        assertEquals(CheckVersionIntentService.class.getName(), check.getComponent().getClassName());
        // Choosing radio1 and confirming with the positive button starts the check service with
        // IsTableSetting and SupportCamera both true.
        assertTrue(check.getBooleanExtra("IsTableSetting", false) && check.getBooleanExtra("SupportCamera", false));
        first.pause().resume();             // paused during the check: it runs again
        assertTrue(check.filterEquals(shadowOf(table).getNextStartedService()));
        // A success that still lists an update keeps the screen open. By then the system table is
        // on and today's date is stored. A later success with no items returns to the root screen.
        sendResult(true, update);
        assertStarted(null, table);
        first.pause().resume();             // the check is over: nothing starts
        assertNull(shadowOf(table).getNextStartedService());
        assertTrue(prefs.isUseSystemTable());
        assertEquals(AppUtils.formatToday(), prefs.getVersion());
        sendResult(true);
        assertStarted(RootSettingActivity.class, table);
        first.pause();

        // Empties the saved update date, so the second round shows that a failed check also ends
        // with today's date from getVersion.
        prefs.saveUpdateDate("");
        table = open(TableSettingActivity.class);
        table.findViewById(R.id.radio2).performClick();
        back(table);
        click(DialogInterface.BUTTON_POSITIVE);
        // A failed check shows the please-open-wifi dialog and starts nothing. Its negative button
        // then goes to the root screen, and the system table stays on.
        sendResult(false);
        assertEquals(table.getString(R.string.please_open_wifi),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertStarted(null, table);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertStarted(RootSettingActivity.class, table);
        assertEquals(AppUtils.formatToday(), prefs.getVersion());
        assertTrue(prefs.isUseSystemTable());
    }

    @Test
    public void personalItemsFixedRadiosAndCheckResult() throws Exception {
        // In personal mode the screen has three rows, radio1 is hidden and radio2 is disabled.
        prefs.setCommunityType(false);
        TablePersonalSettingActivity personal = open(TablePersonalSettingActivity.class);
        assertEquals(3, ((ViewGroup) personal.findViewById(R.id.llTableType)).getChildCount());
        assertEquals(View.GONE, personal.findViewById(R.id.radio1).getVisibility());
        assertFalse(personal.findViewById(R.id.radio2).isEnabled());
        // The items are stored as soon as Up is pressed, before the dialog is answered. Turning
        // row 0 off moves TAKA into the alternate defaults.
        item(personal, 0).performClick();
        shadowOf(personal).clickMenuItem(android.R.id.home);
        assertEquals(Arrays.asList("MeSODA", "SPOZ"), prefs.getPersonalItems());
        assertEquals(Arrays.asList("TAKA"), prefs.getDefaultItemsAlt());
        // The positive answer starts the check service with IsTableSetting. After a failed result,
        // the dialog's negative button leads back to the root screen with the personal packages
        // written.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(personal).getNextStartedService().getBooleanExtra("IsTableSetting", false));
        sendResult(false);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertStarted(RootSettingActivity.class, personal);
        assertEquals("[\"com.dalrito.mesoda\",\"com.dalrito.spoz\"]",
                TableFileManagerTest.packages());
    }
}
