/*
 * Runs MainActivity's update check and APK downloads against a MockWebServer whose dispatcher
 * answers by request. Version queries are matched to an app name read from the multipart body and
 * answered with a JSON version and APK URL. Other paths take a canned reply from answers, and
 * anything unset gets a 3000-byte body. The dispatcher records asked names, paths and connection
 * sequence numbers, while a local receiver records each check result. Each test opens the
 * activity, drains the check-service intent it started, runs that service by hand and then waits
 * with await while idling the main looper.
 */
package app;

import a.i.taiwantable.TestDevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import a.i.taiwantable.MainActivity;
import a.i.taiwantable.R;
import a.i.taiwantable.services.CheckVersionIntentService;
import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.settings.Preferences;
import app.ui.dialog.AppUtils;
import java.io.File;
import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.regex.*;
import okhttp3.mockwebserver.*;
import okio.Buffer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Update check and APK downloads against a local server on the port the URL strings name. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    static final String URL = "http://127.0.0.1:18765/";
    /**
     * Finds the multipart part named app_name. The lazy match skips that part's headers up to the
     * blank CRLF line, and group 1 is the value line that follows.
     */
    static final Pattern APP = Pattern.compile("name=\"app_name\"[\\s\\S]*?\r\n\r\n(.*?)\r\n");
    final MockWebServer server = new MockWebServer();
    /** App name -> version string or reply; path -> reply. Apps not named answer "0" (latest). */
    final Map<String, Object> answers = new ConcurrentHashMap<>();
    /**
     * The server thread fills these lists and the test thread reads them, so they are
     * copy-on-write lists.
     */
    final List<String> asked = new CopyOnWriteArrayList<>(), paths = new CopyOnWriteArrayList<>();
    final List<Boolean> results = new CopyOnWriteArrayList<>();
    /** Each request's place on its connection: 0 opens a new one. */
    final List<Integer> connectionUses = new CopyOnWriteArrayList<>();
    final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            results.add(i.getBooleanExtra("CheckResult", false));
        }
    };
    Application app;
    Preferences prefs;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = Preferences.getInstance(app);
        // Storage is new, and AppUtils' static check flag, index and item list are reset before
        // this test's activity starts.
        TestDevice.storage();
        AppUtils.isChecking = false;
        AppUtils.currentIndex = 0;
        AppUtils.getItems().clear();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Every request is recorded before it is answered, so failed or cut requests are
                // counted too.
                paths.add(r.getPath());
                connectionUses.add(r.getSequenceNumber());
                Object a = answers.get(r.getPath());
                if (r.getPath().startsWith("/spoz/api/get_app_version")) {
                    Matcher m = APP.matcher(r.getBody().readUtf8());
                    String name = m.find() ? m.group(1) : "?";
                    asked.add(name);
                    // A name with no entry answers "0". A String answer becomes a JSON reply whose
                    // apk_url is URL + "aiExercise/" + name + "_" + version + ".apk", while a
                    // MockResponse answer is returned unchanged, which lets a test cut or break
                    // one app's query.
                    a = answers.getOrDefault(name, "0");
                    if (a instanceof String) return new MockResponse().setBody("{\"code\":10000,\"message\":\"\",\"data\":[{\"version\":\""
                            + a + "\",\"apk_url\":\"" + URL + "aiExercise/" + name + "_" + a + ".apk\"}]}");
                }
                // Any other path with no answer, including APK downloads, gets a 3000-byte body.
                return a != null ? (MockResponse) a : new MockResponse().setBody(new Buffer().write(new byte[3000]));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 18765);
        // Registered before any activity starts, so no result broadcast is missed. It is
        // unregistered in tearDown.
        LocalBroadcastManager.getInstance(app).registerReceiver(resultReceiver, new IntentFilter("CheckVersionIntentService"));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(resultReceiver);
        server.shutdown();
    }

    MainActivity main() {
        // The previous activity is torn down first, so only one MainActivity is live at a time.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Drains the services the activity started; the check service's intent if one was. */
    static Intent checkIntent(Activity a) {
        Intent found = null;
        // Reading every started service empties the shadow's queue, so a later call sees only
        // newer starts. The last check intent found is the one returned.
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; ) {
            if (CheckVersionIntentService.class.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    /** Runs the check service that the activity started, as the system would. */
    static void runCheck(Activity a) {
        Intent i = checkIntent(a);
        assertNotNull(i);
        // Runs the service the way the system would: created and then given one start command with
        // flags 0 and start id 1.
        Robolectric.buildService(CheckVersionIntentService.class, i).create().startCommand(0, 1);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 500 times, 20 ms apart, then idles once more and asserts, so a timeout fails
        // with the condition still false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Installer intents the activity opened: each a chooser around a FileProvider content URI. */
    static List<String> installerUris(Activity a) {
        List<String> uris = new ArrayList<>();
        // Drains every started activity and skips those that are not choosers, so each call counts
        // only the installers opened since the previous call.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (!Intent.ACTION_CHOOSER.equals(i.getAction())) continue;
            Intent view = i.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("application/vnd.android.package-archive", view.getType());
            uris.add(view.getData().toString());
        }
        return uris;
    }

    static TextView badge(Activity a) {
        return a.findViewById(R.id.update_tv);
    }

    @Test
    public void dailyCheckWalksAppsInOrderThenBadgeAndDate() throws Exception {
        // Mode 1 starts no check service, while mode 0 does on the next start.
        prefs.setMode(1);
        assertNull(checkIntent(main()));
        prefs.setMode(0);
        install("com.MemoryBillionaire.PR", 9);
        install("com.soda.health", 9);
        answers.put("dalritoTable", "1");   // equal to this app's versionCode: latest
        answers.put("taka", "12");          // numeric: 12 > 9
        answers.put("soda", "9");           // equal: latest
        MainActivity a = main();
        runCheck(a);
        await(() -> results.size() == 1);
        // Names are recorded in request order, so this also checks the order in which the apps are
        // asked.
        assertEquals(Arrays.asList("dalritoTable", "ai-exercise-pro", "taka", "soda", "mesoda", "spoz"), asked);
        assertEquals(1, Collections.frequency(connectionUses, 0));     // the ping hands its connection on
        assertTrue(results.get(0));
        // Only taka reports a newer version, so the badge shows 1 and no date is stored yet.
        assertEquals(View.VISIBLE, badge(a).getVisibility());
        assertEquals("1", badge(a).getText().toString());
        assertEquals("", prefs.getVersion());

        // nothing to update: the date is stored, and the next start checks no more today
        answers.put("taka", "9");
        // The new screen shows the count saved from the last check before its own check runs.
        a = main();
        assertEquals("1", badge(a).getText().toString());
        runCheck(a);
        await(() -> results.size() == 2);
        assertEquals(AppUtils.formatToday(), prefs.getVersion());
        assertEquals(0, AppUtils.getItemCount());
        assertNull(checkIntent(main()));
    }

    @Test
    public void forcedCheckDownloadsEachUpdateIntoObbAndInstalls() throws Exception {
        prefs.setUseSystemTable(true);      // camera mode: the community app's folder switches
        answers.put("ai-exercise-pro", "3");
        answers.put("taka", "12");
        // A one-second body delay keeps this download running long enough for the cancel below.
        answers.put("/aiCameraExercise/ai-exercise-pro_3.apk",
                new MockResponse().setBody(new Buffer().write(new byte[3000])).setBodyDelay(1, TimeUnit.SECONDS));
        MainActivity a = main();
        checkIntent(a);                     // the daily check is left unrun
        // The admin tile forces a check and shows a progress dialog until the check answers.
        a.findViewById(R.id.admin_update_ll).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        runCheck(a);
        // The download dialog replaces the progress dialog. It lists one row per update, two here,
        // and the badge shows the same count.
        await(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertEquals(2, ((ViewGroup) d.findViewById(R.id.d_linear)).getChildCount());
        assertEquals("2", badge(a).getText().toString());
        d.findViewById(R.id.d_cancel).performClick();   // while the first download runs
        assertFalse(d.isShowing());
        // Drains the installer intents so that the later rounds count only their own.
        installerUris(a);

        // the first download fails, the other finishes last: the update is not taken as done
        answers.put("/aiCameraExercise/ai-exercise-pro_3.apk", new MockResponse().setResponseCode(404));
        a.findViewById(R.id.admin_update_ll).performClick();
        runCheck(a);
        // A 404 for the first APK ends the round with its failure message and resets currentIndex
        // to 0. The other APK still installs, but the date and the badge stay as they were.
        await(() -> AppUtils.currentIndex == 0 && "ai-exercise-pro.apk download failed.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(1, installerUris(a).size());
        assertEquals("", prefs.getVersion());
        assertEquals("2", badge(a).getText().toString());

        answers.remove("/aiCameraExercise/ai-exercise-pro_3.apk");
        a.findViewById(R.id.admin_update_ll).performClick();
        runCheck(a);
        // With both APKs served, the round ends when the item list is empty. The second row
        // reaches 100 %, and taka's file in the OBB folder holds all 3000 bytes.
        await(() -> AppUtils.getItemCount() == 0);
        Dialog rows = ShadowDialog.getLatestDialog();
        assertFalse(rows.isShowing());
        ViewGroup list = rows.findViewById(R.id.d_linear);
        assertEquals(2, list.getChildCount());
        assertEquals("100 %", ((TextView) list.getChildAt(1).findViewById(R.id.item_progress)).getText().toString());
        assertTrue(paths.contains("/aiCameraExercise/ai-exercise-pro_3.apk"));
        assertEquals(3000, new File(a.getObbDir(), "taka.apk").length());
        List<String> uris = installerUris(a);   // none from the cancelled downloads
        assertEquals(2, uris.size());
        // Each installer URI goes through the app's FileProvider authority, not a file path.
        for (String u : uris) assertTrue(u, u.startsWith("content://a.i.taiwantable.fileprovider/"));
        assertEquals(View.GONE, badge(a).getVisibility());
        assertEquals(AppUtils.formatToday(), prefs.getVersion());
    }

    @Test
    public void newerTableAppEndsTheCheckAtOnce() throws Exception {
        // Version 2 is above this app's versionCode of 1, so the check stops after the first
        // question, reports success and counts one item.
        answers.put("dalritoTable", "2");
        MainActivity a = main();
        runCheck(a);
        await(() -> results.size() == 1);
        assertEquals(Arrays.asList("dalritoTable"), asked);
        assertTrue(results.get(0));
        assertEquals("1", badge(a).getText().toString());

        a.findViewById(R.id.admin_update_ll).performClick();
        runCheck(a);
        // Waits until the latest dialog is the download dialog and it has closed.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.d_linear)).getChildCount());
        assertEquals(1, installerUris(a).size());
        assertTrue(new File(a.getObbDir(), "dalritoTable.apk").exists());
        // the table app's own update neither stores the date nor clears the items
        assertEquals("", prefs.getVersion());
        assertEquals("1", badge(a).getText().toString());

        // a failed download says so and closes the download dialog
        answers.put("/aiExercise/dalritoTable_2.apk", new MockResponse().setResponseCode(404));
        a.findViewById(R.id.admin_update_ll).performClick();
        runCheck(a);
        await(() -> "dalritoTable.apk download failed.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.findViewById(R.id.d_linear) != null && d.isShowing());
        }
    }

    @Test
    public void failuresEndTheCheckWithFalse() throws Exception {
        // DISCONNECT_AFTER_REQUEST drops the connection without sending any reply.
        MockResponse cut = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        // Each case keys a path or an app name to a bad reply. The answers map is cleared per
        // case, so every other app answers "0".
        Object[][] cases = {{"/ping", cut}, {"dalritoTable", cut}, {"ai-exercise-pro", new MockResponse().setBody("<html>")},
                {"dalritoTable", new MockResponse().setBody("{\"code\":40001,\"message\":\"no\"}")},
                {"meTaka", new MockResponse().setBody("{\"code\":40001,\"message\":\"no\"}")}};
        for (Object[] c : cases) {
            answers.clear();
            answers.put((String) c[0], c[1]);
            asked.clear();
            // meTaka is asked only after personal mode is set, so this case turns community type
            // off first.
            if (c[0].equals("meTaka")) prefs.setCommunityType(false);
            int n = results.size();
            runCheck(main());
            await(() -> results.size() == n + 1);
            // a server error after apps with no update were collected reports false too
            assertFalse((String) c[0], results.get(n));
            // Only the first case, the cut ping, asks no app and shows the wifi dialog.
            if (n == 0) {
                assertTrue(asked.isEmpty());
                assertEquals(app.getString(R.string.please_open_wifi),
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            }
        }
        // The asked list is cleared per case, so this is the last case alone: the walk goes
        // dalritoTable, ai-exercise, then meTaka, where the error stops it.
        assertEquals(Arrays.asList("dalritoTable", "ai-exercise", "meTaka"), asked);
    }

    @Test
    public void noSavedItemsEndTheCheckAfterTheAppsAndStoreTheDate() throws Exception {
        prefs.setCommunityType(false);
        prefs.setSelectedPersonal(new ArrayList<>());
        MainActivity a = main();
        controller.pause();                 // the screen is off: only the service stores the date
        runCheck(a);
        await(() -> results.size() == 1);
        assertTrue(results.get(0));
        // With no saved personal items, only dalritoTable and ai-exercise are asked, and the check
        // still reports success.
        assertEquals(Arrays.asList("dalritoTable", "ai-exercise"), asked);
        assertEquals(AppUtils.formatToday(), prefs.getVersion());
        controller.resume();
    }

    @Test
    public void apkDownloadTaskInstallsOrShowsTheError() throws Exception {
        MainActivity a = main();
        answers.put("/none/TAKA.apk", new MockResponse().setResponseCode(404).setHeadersDelay(300, TimeUnit.MILLISECONDS));
        answers.put("/apk/TAKA_5.apk", new MockResponse().setBody(new Buffer().write(new byte[3000])).setBodyDelay(300, TimeUnit.MILLISECONDS));
        for (String path : new String[] {"none/TAKA.apk", "apk/TAKA_5.apk"}) {
            // A needUpdate broadcast carrying a URL starts a download under a progress dialog.
            // Both replies are delayed 300 ms so the dialog is still open when it is checked.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BrainRichIntentService")
                    .putExtra("states", "needUpdate").putExtra("URL", URL + path));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            await(() -> !progress.isShowing());
            // The 404 shows the failure and stores no date. The later success saves the file as
            // TAKA.apk and stores today's date.
            if (path.startsWith("none")) {
                assertEquals("TAKA.apk download failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
                assertEquals("", prefs.getVersion());
            }
        }
        assertEquals(3000, new File(a.getObbDir(), "TAKA.apk").length());
        assertEquals(1, installerUris(a).size());
        assertEquals(AppUtils.formatToday(), prefs.getVersion());
    }

    @Test
    public void parseVersionTakesThePartAfterTheLastUnderscore() {
        // The version is the text after the last underscore, minus ".apk". With no underscore the
        // file name minus ".apk" is returned, and when nothing is left the default is returned.
        assertEquals("1.2.3", AppUtils.parseVersion("http://h/dir/app_1.2.3.apk", "9"));
        assertEquals("12", AppUtils.parseVersion("x/ai-exercise_pro_12.apk", "9"));
        assertEquals("a", AppUtils.parseVersion("dir/a.apk", "9"));
        assertEquals("9", AppUtils.parseVersion("dir/__", "9"));
    }
}
