/*
 * Robolectric tests of the MainActivity home screen. They cover the header (version, started
 * services, time and network icon), the four icon slots filled from Preferences, the tiles and
 * where each one leads, the AI exercise tile under each mode and network state, MMSE mode, the two
 * password dialogs, the update badge driven by AppUtils, and a needUpdate broadcast starting a
 * download. AppUtils keeps static state, so it is reset before each test. Every screen built is
 * kept in built so that @After can tear it down.
 */
package a.i.taiwantable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.Preferences;
import app.ui.dialog.AppUtils;
import model.CourseItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Preferences prefs = Preferences.getInstance(app);
    private MainActivity activity;
    /**
     * Every controller started in a test, in order; start appends and close tears them all down.
     */
    private final List<ActivityController<MainActivity>> built = new ArrayList<>();

    @Before
    public void reset() {
        AppUtils.getItems().clear();
        // AppUtils fields are static and would otherwise carry counts and the index between tests.
        AppUtils.currentIndex = 0;
        // Write permission is granted before every screen starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void close() {   // unregisters from the one LocalBroadcastManager that outlives a test
        for (ActivityController<MainActivity> controller : built) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity start() {
        // setup runs create, start and resume; the new screen replaces activity, so the helpers
        // act on the latest one.
        built.add(Robolectric.buildActivity(MainActivity.class).setup());
        return activity = built.get(built.size() - 1).get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles after the click so posted work has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a MAIN/LAUNCHER activity for the package named by the string resource, so the
     * screen finds the app as installed.
     */
    private void install(int packageRes) {
        String pkg = app.getString(packageRes);
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(c, f);
    }

    private void assertLaunched(int packageRes) {
        // Checks only the package of the next started activity.
        assertEquals(app.getString(packageRes), next().getComponent().getPackageName());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // The resource the ImageView's drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each time so
        // results from background threads get delivered. The final assertTrue fails when the
        // condition never holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private int inputType() {
        // The dialog's custom view is an EditText; its input type tells which password kind is
        // asked.
        return ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getInputType();
    }

    private void answerPassword(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // The positive button submits the entered text.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headerShowsVersionTimeAndNetwork() throws InterruptedException {
        start();
        assertEquals("1.0", text(R.id.textVer));
        List<String> services = new ArrayList<>();
        // Drains the started services in the order they were started.
        for (Intent i; (i = shadowOf(activity).getNextStartedService()) != null; ) {
            services.add(i.getComponent().getShortClassName());
        }
        // Exactly these four services start, in this order.
        assertEquals(Arrays.asList(".services.CheckVersionIntentService", ".services.TimeIntentService",
                ".services.BannerInfoIntentService", ".services.BannerMsgIntentService"), services);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("TimeIntentService").putExtra("dateTimeString", "05/06 Mon 09:05:03"));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast string is shown unchanged.
        assertEquals("05/06 Mon 09:05:03", text(R.id.date_time_tv));

        // The icon is set asynchronously, so it is awaited.
        await(() -> image(R.id.networkStatus) == R.drawable.wifi);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The disconnected state is set before the callbacks are told of the loss, so the screen
        // reads no network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        await(() -> image(R.id.networkStatus) == R.drawable.no_wifi);
        // remove(0) also takes the controller out of built, so @After does not destroy it a second
        // time.
        built.remove(0).pause().stop().destroy();   // the network watch ends with the screen
        await(() -> shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void iconSlotsShowSavedItemsThenDimmedDefaults() {
        // Saved selected items fill the first slots in order, SMat then KADA. The saved unselected
        // ones, SODA then SPOZ, fill the rest with their dimmed _02 icons.
        prefs.setSelectedTable(Arrays.asList("SMat", "KADA"));
        prefs.setUnselectedTable(Arrays.asList("SODA", "SPOZ"));
        start();
        assertEquals(R.drawable.ai_exercise09, image(R.id.imgIcon1));
        assertEquals(R.drawable.ai_exercise08, image(R.id.imgIcon2));
        assertEquals(R.drawable.ai_exercise04_02, image(R.id.imgIcon3));
        assertEquals(R.drawable.ai_exercise05_02, image(R.id.imgIcon4));

        click(R.id.Icon2_ll);   // KADA not installed: toast and the install path
        assertEquals(app.getString(R.string.msg_no_install_app), ShadowToast.getTextOfLatestToast());
        // No app starts while KADA is missing.
        assertNull(next());
        install(R.string.kada_package_name);
        click(R.id.Icon2_ll);
        assertLaunched(R.string.kada_package_name);

        install(R.string.smat_package_name);
        click(R.id.Icon1_ll);   // SMat waits for the companion kit
        assertNull(next());
        // Installing the kit package lets the second tap launch SMat.
        PackageInfo kit = new PackageInfo();
        kit.packageName = "com.dalrito.ideabuskit";
        shadowOf(app.getPackageManager()).installPackage(kit);
        click(R.id.Icon1_ll);
        assertLaunched(R.string.smat_package_name);

        click(R.id.Icon3_ll);   // dimmed slots do nothing
        assertNull(next());
    }

    @Test
    public void tilesOpenTheirScreensAndBackStays() {
        start();
        click(R.id.home_ll);
        // Each tile opens its system screen: Home opens display settings, and Wi-Fi opens the
        // network picker.
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, next().getAction());
        click(R.id.admin_wifi_ll);
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, next().getAction());
        click(R.id.shop_ll);
        Intent shop = next();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // Shop opens a web page with ACTION_VIEW.
        assertEquals("https://health.vendor.example/me-soda-web/zh-TW/main.html", shop.getDataString());

        // Back, pressed and released, does not finish the home screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        click(R.id.more_ll);
        assertEquals(MoreActivity.class.getName(), next().getComponent().getClassName());
        click(R.id.fileOpen);
        assertEquals(FileDisplay.class.getName(), next().getComponent().getClassName());
        // By this point the home screen is finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aiExerciseTileFollowsModeAndNetwork() {
        install(R.string.ai_exercise_package_name);
        install(R.string.ai_exercise_personal_package_name);
        start();
        // With the default active network in community mode, the tile launches the community app.
        click(R.id.ai_exercise_ll);
        assertLaunched(R.string.ai_exercise_package_name);

        // With no active network the tap starts nothing and shows a dialog, whose positive button
        // opens the Wi-Fi picker.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(R.id.ai_exercise_ll);
        assertNull(next());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, next().getAction());

        prefs.setCommunityType(false);
        // A new screen reads community false and launches the personal app.
        start();
        click(R.id.ai_exercise_ll);
        assertLaunched(R.string.ai_exercise_personal_package_name);
    }

    @Test
    public void mmseModeRefusesTilesAndAsksPasswordForMore() {
        prefs.setMmseMode(true);
        start();
        for (int id : new int[] {R.id.admin_wifi_ll, R.id.shop_ll, R.id.ai_exercise_ll}) {
            // Cleared for each tile, so the toast checked comes from this tap.
            ShadowToast.reset();
            click(id);
            assertEquals(app.getString(R.string.msg_not_support), ShadowToast.getTextOfLatestToast());
            assertNull(next());
        }
        click(R.id.more_ll);
        assertNull(next());
        // More asks for a text password in MMSE mode.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, inputType());
        answerPassword("<ADMIN_PASSWORD>");
        assertEquals(MoreActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void adminTileAsksPasswordAndSwapsIconOnFocus() {
        start();
        activity.findViewById(R.id.admin_setting_ll).requestFocus();
        assertEquals(R.drawable.setting_selected, image(R.id.setting_iv));
        activity.findViewById(R.id.shop_ll).requestFocus();
        assertEquals(R.drawable.setting, image(R.id.setting_iv));

        click(R.id.admin_setting_ll);
        // Admin asks for a numeric password.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, inputType());
        answerPassword("0000");
        // A wrong entry shows a toast.
        assertEquals("Wrong Password!", ShadowToast.getTextOfLatestToast());
        answerPassword("<ADMIN_PIN>");   // the same dialog again: the target was forgotten
        // The correct entry in the dialog that follows opens nothing.
        assertNull(next());

        click(R.id.admin_setting_ll);
        answerPassword("<ADMIN_PIN>");
        // A fresh tap with the correct entry opens root settings and finishes this screen.
        assertEquals(RootSettingActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateBadgeShowsAppUtilsCount() {
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.update_tv).getVisibility());
        ArrayList<CourseItem> items = new ArrayList<>();
        // Three items, two with updates, give a badge of "2".
        for (boolean update : new boolean[] {true, false, true}) {
            CourseItem item = new CourseItem();
            item.setHasUpdate(update);
            items.add(item);
        }
        AppUtils.filterItems(items);
        for (MainActivity shown : new MainActivity[] {activity, start()}) {   // told, then read at start
            activity = shown;
            assertEquals(View.VISIBLE, activity.findViewById(R.id.update_tv).getVisibility());
            assertEquals("2", text(R.id.update_tv));
        }
        // clearItems hides the badge on the live screen.
        AppUtils.clearItems();
        assertEquals(View.GONE, activity.findViewById(R.id.update_tv).getVisibility());
    }

    @Test
    public void needUpdateBroadcastStartsApkDownload() throws InterruptedException {
        start();
        // File URI of an APK that does not exist in the cache folder.
        String url = new File(app.getCacheDir(), "missing.apk").toURI().toString();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BrainRichIntentService")
                .putExtra("states", "needUpdate").putExtra("URL", url));
        // the file is missing, so the task shows its progress, then its download error for TAKA.apk
        await(() -> AppUtils.currentIndex == 0 && ShadowDialog.getShownDialogs().size() == 2);
        // Two dialogs: the progress dialog first, then the error.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // The error message starts with the downloaded file's name.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("TAKA.apk"));
    }
}
