/*
 * Checks the screen that shows other installed apps in a grid. Setup registers two launchable
 * packages through Robolectric's package manager shadow, and the test expects only one of them in
 * the grid. That one cell must show its label and an icon, have a height of 150, hold focus and
 * use the selected background. Clicking the cell starts that package. After the package is
 * deleted, the same click starts nothing and shows a toast instead. A package-visible static
 * helper checks that back and Up each start the main screen and finish the current one.
 */
package a.i.taiwantable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with a ".Main" activity that carries a MAIN/LAUNCHER filter, so launcher
     * queries find it. The label is set as nonLocalizedLabel, which is the text the grid cell is
     * expected to show.
     */
    private void install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Before
    public void apps() {
        // this app's own launcher activity (InitActivity) comes from the manifest
        install("com.example.game", "Game");
        // The grid is expected to hold only "Game", so this second package is left out, just like
        // the app's own launcher activity, and the adapter count is 1.
        install("com.android.vending", "Store");
    }

    @Test
    public void gridShowsOtherAppsFocusesFirstAndLaunchesOrDownloads() {
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // Idling the main looper runs the posted work, so the grid has laid out its cell before
        // the test reads getChildAt(0).
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.gridView;
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getChildAt(0);
        assertEquals("Game", ((TextView) cell.findViewById(R.id.name)).getText().toString());
        assertTrue(((ImageView) cell.findViewById(R.id.icon)).getDrawable().getIntrinsicWidth() > 0);
        assertEquals(150, cell.getLayoutParams().height);
        assertTrue(cell.hasFocus());
        // The cell that holds focus is expected to use the app_selected drawable as its
        // background.
        assertEquals(R.drawable.app_selected, shadowOf(cell.getBackground()).getCreatedFromResId());

        cell.performClick();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.game", launch.getComponent().getPackageName());

        // With the package gone, the cell's click is expected to start no activity and to show a
        // "Wait..." toast.
        shadowOf(app.getPackageManager()).deletePackage("com.example.game");
        cell.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Wait...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAndUpReturnToMain() {
        assertBackAndUpReturnToMain(MoreActivity.class);
    }

    /** The back key and the action bar's Up each open the main screen and finish the screen. */
    static void assertBackAndUpReturnToMain(Class<? extends Activity> screen) {
        // Two separate activities are built because each path finishes the screen it acts on.
        Activity back = Robolectric.buildActivity(screen).setup().get();
        // onKeyDown must return true, meaning the back key was consumed and not passed on.
        assertTrue(back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Activity up = Robolectric.buildActivity(screen).setup().get();
        assertTrue(shadowOf(up).clickMenuItem(android.R.id.home));
        // Both paths must have the same result: the next started activity is MainActivity and the
        // screen is finishing.
        for (Activity activity : new Activity[] {back, up}) {
            assertEquals(MainActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }
}
