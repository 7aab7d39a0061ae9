/*
 * Robolectric tests of InitActivity's start-up path. With storage permissions granted, nothing
 * starts at once. After two seconds of looper time the all-files access settings screen opens, and
 * a RESULT_OK from it starts MainActivity with FirstOpen set while InitActivity finishes. Without
 * permissions, MainActivity never starts and the screen stays open.
 */
package a.i.taiwantable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    @Test
    public void grantedPermissionsLeadToMainAfterDelayAndAllFilesScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the all-files check reads the device's external volume
        TestDevice.storage();
        // all-files access not given yet
        TestDevice.allFilesAccess(AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Nothing starts during setup; the next step waits on a delay.
        assertNull(shadow.getNextStartedActivity());

        // Advances the main looper clock by two seconds, which runs tasks posted with a delay up
        // to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent allFiles = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, allFiles.getAction());

        // Hands RESULT_OK to the activity as if the settings screen had returned.
        shadow.receiveResult(allFiles, Activity.RESULT_OK, null);
        Intent main = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("FirstOpen", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPermissionsStartupStays() {
        // No permissions are granted in this test.
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next;
        // Drains every started intent. Other screens, such as a permission request, may appear,
        // but none may be MainActivity; implicit intents have a null component.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            assertTrue(next.getComponent() == null
                    || !MainActivity.class.getName().equals(next.getComponent().getClassName()));
        }
        // The screen stays open, waiting.
        assertFalse(activity.isFinishing());
    }
}
