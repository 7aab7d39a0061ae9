/*
 * Starts the whole app under Robolectric as a device would and prints what the main screen shows.
 * A local HTTP server answers on StubServer.PORT from a folder while this runs. The run method
 * begins at the package's launch intent and then keeps calling step. Each step advances the main
 * looper and plays the host's and the user's part for every started intent: it grants permissions,
 * turns on all-files access, follows the app's own activities, and creates and starts each
 * requested service. The current field always holds the controller of the screen in front. When
 * the main screen has shown its date and time, run waits for the update check, prints the screen's
 * fields and saves a PNG of the window.
 */
package a.i.taiwantable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * The start command (README), not a test: `mvn -B -q test -Pstart [-Dserve=folder]`. Runs the
 * stand-in server on 18765 and starts the app as its host and a user would, then prints the main
 * screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp {
    Application app;
    /**
     * Controller of the screen in front. The step method reads the intents this screen started and
     * replaces it when the app opens another of its own activities.
     */
    ActivityController<? extends Activity> current;

    @Test
    public void start() throws Exception {
        String serve = System.getProperty("serve", "");
        // With no serve property, the server gets an empty temporary folder.
        File folder = serve.isEmpty() ? Files.createTempDirectory("serve").toFile() : new File(serve);
        HttpServer server = StubServer.start(StubServer.PORT, folder);
        // Stopping the server in finally frees the port even when the main screen never opens.
        try {
            run(folder);
        } finally {
            server.stop(0);
        }
    }

    void run(File folder) throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.out.println("stand-in server on 127.0.0.1:" + StubServer.PORT + " serving " + folder.getAbsolutePath());
        // the device: its storage, all-files access not given yet
        TestDevice.storage();
        // Access starts out refused (MODE_ERRORED), so step can grant it once the app opens the
        // access screen.
        TestDevice.allFilesAccess(AppOpsManager.MODE_ERRORED);
        // The launcher activity declared for this package is the first screen. The follow method
        // builds it and sets it up.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        current = follow(launch);
        // Steps for up to 20 seconds, until MainActivity is in front and its date-time text is no
        // longer empty.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !(current.get() instanceof MainActivity && dateTime().length() > 0); ) {
            step();
        }
        if (!(current.get() instanceof MainActivity)) {
            throw new AssertionError("the main screen did not open; showing " + current.get());
        }
        MainActivity main = (MainActivity) current.get();
        // Steps for five more seconds whatever happens, so the screen reflects the update check's
        // answer.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            step(); // lets the update check answer
        }
        System.out.println("version:   " + text(main, R.id.textVer));
        System.out.println("date-time: " + dateTime());
        // Steps one more second and prints the date-time again, which shows whether the clock text
        // moves.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            step();
        }
        System.out.println("date-time: " + dateTime());
        ImageView network = main.findViewById(R.id.networkStatus);
        // The network icon is printed by resource name, looked up from the resource id its
        // drawable was created from.
        System.out.println("network:   " + app.getResources().getResourceEntryName(
                shadowOf(network.getDrawable()).getCreatedFromResId()));
        System.out.println("icons:     " + text(main, R.id.txtIcon1) + " | " + text(main, R.id.txtIcon2)
                + " | " + text(main, R.id.txtIcon3) + " | " + text(main, R.id.txtIcon4));
        View badge = main.findViewById(R.id.update_tv);
        System.out.println("badge:     " + (badge.getVisibility() == View.VISIBLE
                ? text(main, R.id.update_tv) : "hidden"));
        // Prints "none" when no alert dialog exists or the latest one is no longer showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog:    " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle()
                + ": " + shadowOf(dialog).getMessage() : "none"));
        View root = main.getWindow().getDecorView();
        // Draws the decor view into a bitmap of its laid-out size. The landscape qualifiers and
        // native graphics mode set the screen it is drawn at.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot property picks the file, and its parent folders are made first.
        File png = new File(System.getProperty("screenshot", "target/main-screen.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Idles the main looper a little and does what the host or the user does for each request. */
    void step() throws Exception {
        // Advances the shadow clock by 100 ms, then sleeps 20 ms of real time so background
        // threads, such as network calls, can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
        Intent started;
        // Drains every activity the current screen started. Once an app activity is followed it
        // becomes current, so the loop reads any further intents from the new screen.
        while ((started = shadowOf(current.get()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                // the user allows what is asked
                String[] names = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                System.out.println("permissions asked and granted: " + Arrays.toString(names));
                shadowOf(app).grantPermissions(names);
                int[] results = new int[names.length]; // all PERMISSION_GRANTED (0)
                // The result is delivered as the permission dialog's result would be: names and
                // result codes match by index, and every code is granted.
                shadowOf(current.get()).receiveResult(started, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            } else if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(started.getAction())) {
                // the user turns all-files access on and goes back
                System.out.println("all-files-access screen: access given, back");
                TestDevice.allFilesAccess(AppOpsManager.MODE_ALLOWED);
                // Coming back from that settings screen delivers RESULT_CANCELED with no data. The
                // access itself shows only through the app-op mode set above.
                shadowOf(current.get()).receiveResult(started, Activity.RESULT_CANCELED, null);
            } else if (started.getComponent() != null
                    && app.getPackageName().equals(started.getComponent().getPackageName())) {
                // Follows the lifecycle of a real screen switch: pause the old screen, set up the
                // new one, then stop the old one, and destroy it only if it called finish.
                ActivityController<? extends Activity> previous = current;
                previous.pause();
                current = follow(started);
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            } else {
                // Intents for other packages or system actions are only printed.
                System.out.println("started, not followed: " + started);
            }
        }
        // Services are read from the application rather than the activity, so services started by
        // any component run. Each is created and given one start command, with flags 0 and start
        // id 1.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("service started: " + started.getComponent().getShortClassName());
            Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class), started).create().startCommand(0, 1);
        }
    }

    /**
     * Loads the component's class by name and builds it with the intent, so getIntent returns that
     * intent, then runs it through setup up to resumed.
     */
    ActivityController<? extends Activity> follow(Intent intent) throws Exception {
        System.out.println("activity started: " + intent.getComponent().getShortClassName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    String dateTime() {
        // Returns an empty string while another screen is in front, which keeps the start-up wait
        // loop going.
        return current.get() instanceof MainActivity ? text(current.get(), R.id.date_time_tv) : "";
    }

    static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
