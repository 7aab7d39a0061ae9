/*
 * Startup screen that records screen metrics, obtains storage access and then opens MainActivity,
 * while showing progress of an APK download reported by local broadcasts. A normal start asks for
 * storage permissions through RxPermissions. Once they are granted, a two-second delay runs
 * checkStorageAccess. On Android 11 and later without all-files access, that sends the user to the
 * settings screen, and the return calls ensurePermissions, which opens MainActivity. A start with
 * the Engineering extra stores the given mode and goes straight to checkStorageAccess. The
 * receiver is registered only between onResume and onPause.
 */
package a.i.taiwantable;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.install.FileUris;
import app.ui.dialog.AppUtils;
import base.ThemedActivity;
import androidx.core.content.ContextCompat;
import app.settings.Preferences;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.IntentFilter;
import rx.RxPermissions;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InitActivity extends ThemedActivity {

    /**
     * Built with this activity when the activity is constructed; requestStoragePermissions uses
     * it.
     */
    final RxPermissions permissions = new RxPermissions(this);

    /**
     * Handles only the action "CheckApkVersionIntentService", and the status extra picks the step.
     * Both isNew and onNetworkOrServerFailed go on to the storage check, so a failed version check
     * does not stop startup.
     */
    private BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra("status");
            int progress;
            switch (action) {
                case "CheckApkVersionIntentService":
                    if (status.equals("onDownloading")) {
                        // Progress falls back to 0 when the extra is missing.
                        progress = intent.getIntExtra("progress", 0);
                        showProgress(progress);
                        setStatus("Downloading newest APK...");
                    } else if (status.equals("onDownloadSuccess")) {
                        hideProgress();
                        // The downloaded APK is looked for in AppUtils' external storage directory
                        // under AppUtils.apkFileName, and the install is started on the UI thread.
                        String filePath = AppUtils.getExternalStorageDir().getPath()
                                + "/" + AppUtils.apkFileName;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(filePath);
                                FileUris.install(getApplicationContext(), file);
                            }
                        });
                    } else if (status.equals("onDownloadFailed")) {
                        setStatus("onDownloadFailed");
                        showRetry();
                    } else if (status.equals("onNetworkOrServerFailed")) {
                        checkStorageAccess();
                    } else if (status.equals("isNew")) {
                        checkStorageAccess();
                    } else if (status.equals("onFailed")) {
                        setStatus("onFailed");
                        showRetry();
                    }

                    break;
            }
        }
    };
    TextView statusText;
    NumberProgressBar progressBar;
    LinearLayout progressLayout;
    LinearLayout refreshLayout;
    Button refreshButton;
    private Handler handler;

    /**
     * Posted by onPermissionsChecked with a 2000 ms delay and removed in onDestroy.
     */
    private Runnable delayedMain = new Runnable() {
        @Override
        public void run() {
            checkStorageAccess();
        }
    };

    /**
     * Passes FirstOpen=true and finishes this activity, so going back from MainActivity doesn't
     * return to this screen.
     */
    private void openMain() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.putExtra("FirstOpen", true);
        startActivity(intent);
        this.finish();
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks for both storage permissions in one request. The result reaches onPermissionsChecked as
     * a single Boolean that is true only when both are granted.
     */
    private void requestStoragePermissions() {
        permissions.request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(this::onPermissionsChecked);
    }

    /**
     * Besides finding views, this stores screen metrics in AppUtils. Scale is screen size over the
     * reference size, e.g. width 1080 against a referenceWidth of 720 gives 1.5.
     */
    private void initViews() {
        statusText = findViewById(R.id.msgTV);
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =
                        new Intent(android.provider.Settings.ACTION_SETTINGS);
                // A tap on the status text opens the system settings with request code 0, which
                // onActivityResult does not act on.
                startActivityForResult(intent, 0);
            }
        });
        refreshLayout = findViewById(R.id.refreshLL);
        refreshButton = findViewById(R.id.refreshBT);
        progressLayout = findViewById(R.id.numberProgressBarLL);
        progressBar = findViewById(R.id.numberProgressBar);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AppUtils.screenWidth = metrics.widthPixels;
        AppUtils.screenHeight = metrics.heightPixels;
        AppUtils.density = metrics.density;
        AppUtils.scaleX = (float) AppUtils.screenWidth / AppUtils.referenceWidth;
        AppUtils.scaleY = (float) AppUtils.screenHeight / AppUtils.referenceHeight;
    }

    /**
     * A denial schedules nothing, so the screen stays as it is.
     */
    private void onPermissionsChecked(Boolean granted) {
        if (granted) {
            handler = new Handler();
            handler.postDelayed(delayedMain, 2000);
        }
    }

    /**
     * The read permission comes before write; ensurePermissions checks each one separately, so the
     * order does not matter there.
     */
    private static final String[] storagePermissions() {
        return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
    }

    /**
     * setStatus, showProgress, hideProgress and showRetry each post their work to the UI thread,
     * so the receiver or any other thread can call them.
     */
    private void setStatus(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(msg);
            }
        });
    }

    private void showProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                // The retry area is hidden while progress shows; showRetry does the reverse.
                refreshLayout.setVisibility(View.GONE);
            }
        });
    }

    private void showRetry() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                // Retry starts the permission request again, which leads back to the delayed
                // storage check.
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestStoragePermissions();
                    }
                });
            }
        });
    }

    /**
     * On API 30 and later without all-files access, opens this app's all-files-access settings
     * page with request code 1 so onActivityResult can continue. If that page can't be opened, it
     * falls back to the general all-files-access list. In every other case it goes straight to
     * ensurePermissions. It returns true on each path that completes.
     */
    public boolean checkStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The "package:" URI names this app, so the settings screen opens on its own
                    // entry.
                    intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, 1);
                }
            } else {
                ensurePermissions(getApplicationContext(), storagePermissions());
            }
        } else {
            ensurePermissions(getApplicationContext(), storagePermissions());
        }
        return true;
    }

    /**
     * Collects the permissions not yet granted and opens the main screen either way.
     */
    public boolean ensurePermissions(Context context, String... permissionNames) {
        // A null context or null names return false without opening anything.
        if (context != null && permissionNames != null) {
            List<String> missingPermissions = new ArrayList<>();
            for (String perm : permissionNames) {
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(perm);
                }
            }

            if (!missingPermissions.isEmpty()) {
                openMain();
                return true;
            }
        } else {
            return false;
        }
        openMain();
        return true;
    }

    /**
     * True when no entry equals PERMISSION_DENIED; an empty array gives true.
     */
    public boolean allGranted(int[] grantResults) {
        boolean granted = true;
        for (int n : grantResults) {
            if (n == PackageManager.PERMISSION_DENIED) {
                granted = false;
            }
        }
        return granted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the request sent by checkStorageAccess. The flow goes on whatever the user
        // chose on that settings screen.
        if (requestCode == 1) {
            ensurePermissions(getApplicationContext(), storagePermissions());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);
        Log.d("RootPath", Environment.getExternalStorageDirectory().toString()); // get filepath
        Log.d("RootPath", getExternalFilesDir(null).toString());

        Intent i = getIntent();
        // The Engineering path skips initViews and the permission request.
        if (i.getBooleanExtra("Engineering", false)) {
            // The mode falls back to 0 when the extra is absent.
            Preferences.getInstance(this).setMode(i.getIntExtra("Mode", 0));
            checkStorageAccess();
        } else {
            initViews();
            requestStoragePermissions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed within the two seconds opens nothing.
        if (handler != null) {
            // Removing the pending runnable keeps a closed screen from starting the storage check.
            handler.removeCallbacks(delayedMain);
        }
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so broadcasts sent while
        // paused are not delivered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(initReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 200 is handled here.
        if (requestCode == 200) {
            if (allGranted(grantResults)) {
                openMain();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(initReceiver, new IntentFilter("CheckApkVersionIntentService"));
        AppUtils.isDownloading = true;
    }
}
