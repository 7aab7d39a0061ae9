/*
 * Robolectric tests of InitActivity's other paths, with all-files access denied before each test.
 * launch drains everything started during setup, so later checks see only what the test itself
 * triggers. The tests cover an engineering launch storing the update mode, a tap on the status
 * text and the screen metrics written to AppUtils, the status broadcasts that drive progress,
 * install, retry and continue, and a permission result accepted only with request code 200.
 */
package a.i.taiwantable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.Preferences;
import app.ui.dialog.AppUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InitPathsTest {
    /**
     * Same action string as Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.
     */
    private static final String ALL_FILES = "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noAllFilesAccess() throws Exception {
        TestDevice.storage();
        // MODE_ERRORED means access is not granted, so the storage check opens its settings
        // screen.
        TestDevice.allFilesAccess(AppOpsManager.MODE_ERRORED);
    }

    private InitActivity launch() {
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        // The empty loop discards intents until none are left.
        while (next(activity) != null) { }
        return activity;
    }

    private static Intent next(Activity activity) {
        // Idles first so posted work has started its activity before the poll.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void engineeringLaunchStoresModeAndGoesToStorageCheck() {
        Intent intent = new Intent(app, InitActivity.class).putExtra("Engineering", true).putExtra("Mode", 2);
        // paused: this path's receiver has no views to show statuses on
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class, intent).setup().pause();
        // Mode 2 was stored, and isDisabled is true for any nonzero mode.
        assertTrue(Preferences.getInstance(app).isDisabled());
        // only the storage check's screen starts: no permission request
        assertEquals(ALL_FILES, next(controller.get()).getAction());
        // The storage check is the only screen started.
        assertNull(next(controller.get()));

        // putExtra replaces Mode in the same intent; storing 0 turns checks back on.
        Robolectric.buildActivity(InitActivity.class, intent.putExtra("Mode", 0)).setup().pause();
        assertFalse(Preferences.getInstance(app).isDisabled());
    }

    @Test
    public void statusTapOpensSettingsAndMetricsLand() {
        AppUtils.screenWidth = 0;
        // Zeroed so the checks below prove that launching sets both values.
        AppUtils.scaleX = 0;
        InitActivity activity = launch();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, AppUtils.screenWidth);
        // scaleX is the width over 720; a 1440-pixel-wide screen would give 2.0.
        assertEquals(width / 720f, AppUtils.scaleX, 0.001f);

        activity.statusText.performClick();
        // Tapping the status text opens the general settings screen.
        assertEquals("android.settings.SETTINGS", next(activity).getAction());
    }

    @Test
    public void checkStatusesShowProgressInstallRetryAndContinue() {
        InitActivity activity = launch();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
        // One intent is reused, and each putExtra replaces status; the progress extra stays from
        // the first send.
        Intent status = new Intent("CheckApkVersionIntentService");

        lbm.sendBroadcast(status.putExtra("status", "onDownloading").putExtra("progress", 40));
        // Downloading updates the view but starts nothing.
        assertNull(next(activity));
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        assertEquals("Downloading newest APK...", activity.statusText.getText().toString());

        lbm.sendBroadcast(status.putExtra("status", "onDownloadSuccess"));
        // Success hides the progress layout and starts the package installer on a content URI that
        // ends in update.apk.
        Intent install = next(activity);
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().matches("content://a\\.i\\.taiwantable\\.fileprovider/.*/update\\.apk"));

        for (String failure : new String[]{"onDownloadFailed", "onFailed"}) {
            // Hidden first, so the check proves that each failure shows it again.
            activity.refreshLayout.setVisibility(View.GONE);
            lbm.sendBroadcast(status.putExtra("status", failure));
            assertNull(next(activity));
            // The raw status string is shown as the text.
            assertEquals(failure, activity.statusText.getText().toString());
            assertEquals(View.VISIBLE, activity.refreshLayout.getVisibility());
        }
        activity.refreshButton.performClick();
        // Refresh retries by asking for runtime permissions; Robolectric records that request as
        // an activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(activity).getAction());

        // Both a current version and a network or server failure move on to the storage check.
        for (String goOn : new String[]{"isNew", "onNetworkOrServerFailed"}) {
            lbm.sendBroadcast(status.putExtra("status", goOn));
            assertEquals(ALL_FILES, next(activity).getAction());
        }
    }

    @Test
    public void permissionResult200OpensMainWhenAllGranted() {
        InitActivity activity = launch();
        String[] perms = {"r", "w"};
        // Code 200 with one denial opens nothing; code 1 is ignored even when all are granted.
        activity.onRequestPermissionsResult(200, perms, new int[]{0, -1});
        activity.onRequestPermissionsResult(1, perms, new int[]{0, 0});
        assertNull(next(activity));

        activity.onRequestPermissionsResult(200, perms, new int[]{0, 0});
        // Only code 200 with every result granted starts MainActivity and finishes this screen.
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
