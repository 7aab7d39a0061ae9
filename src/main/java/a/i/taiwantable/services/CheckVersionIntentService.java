/*
 * Checks the server for newer versions of this app, of one of two exercise apps, and of the
 * exercise items chosen in settings, then broadcasts the collected CourseItem list. onHandleIntent
 * reads the options from the intent and, on a separate thread, waits for the network and measures
 * latency before checkTableVersion starts a chain of asynchronous ServerApi.checkUpdate calls. An
 * update to this app ends the run at once. Otherwise checkBySource checks the community or the
 * personal app, whose callback goes on to the item lists and checkItemVersions, one item per
 * callback. Each end of the chain calls sendResult, and the static AppUtils.isChecking flag keeps
 * a second run from starting meanwhile.
 */
package a.i.taiwantable.services;

import a.i.taiwantable.R;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.ServerApi;

import app.table.DownloadDialog;

import app.ui.dialog.AppUtils;

import app.settings.Preferences;

import model.CourseItem;
import model.ItemInfo;
import model.ItemType;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class CheckVersionIntentService extends IntentService {

    private Preferences settings;
    private String action = "CheckVersionIntentService";
    private LocalBroadcastManager broadcaster;
    /**
     * Every entry collected during a run, with and without updates; it is sent in each broadcast
     * and replaced by AppUtils.getItems() when skipping.
     */
    private ArrayList<CourseItem> updates = new ArrayList<>();
    /**
     * Taken from the SupportCamera extra; it decides whether the community check sends the
     * installed version and whether the download URL is rewritten.
     */
    private boolean supportCamera = false;
    /**
     * Comes from settings.isGlobal(): true checks the community app, false checks the personal
     * app.
     */
    private boolean preferCommunity = true;
    private boolean canCancel = false;
    private boolean tableSetting = false;
    /**
     * Comes from the IsSkip extra, default true; when set, a finished run goes straight to the
     * download dialog instead of refreshing the listener.
     */
    private boolean skipAllowed = false;
    /**
     * Position of the next item in checkItemVersions; callers reset it to 0 first, and a skipping
     * run reuses it for AppUtils.getItemCount().
     */
    private int index = 0;

    public CheckVersionIntentService() {
        super("MyIntentService ");
    }

    private void checkCommunityVersion() {
        boolean checkCamera = settings.isUseSystemTable();
        // Stays 0 when the package is missing or the modes differ, and 0 is then what the server
        // receives.
        int versionCode = 0;
        // The installed version is only sent when the camera mode matches
        if (checkCamera == supportCamera) {
            try {
                PackageManager pm = getPackageManager();
                PackageInfo pi = pm.getPackageInfo("com.dalrito.aiexercise.community", 0);
                versionCode = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        ServerApi.checkUpdate("ai-exercise-pro", versionCode,
                new ServerApi.UpdateCallback() {
                    @Override
                    public void onUpdate(String apkUrl, String latestVersion, String appName) {
                        String version = AppUtils.parseVersion(apkUrl, latestVersion);
                        CourseItem item = new CourseItem();
                        item.setName(appName);
                        item.setHasUpdate(true);
                        // In camera mode, every "aiExercise/" in the URL becomes
                        // "aiCameraExercise/", so the download comes from the camera path.
                        item.setUrl(supportCamera ? apkUrl.replace("aiExercise/", "aiCameraExercise/") : apkUrl);
                        item.setVersion(version);
                        updates.add(item);
                        // Whether or not the app has an update, the run goes on to the table
                        // items.
                        checkItems();
                    }

                    @Override
                    public void onLatest(String appName) {
                        CourseItem item = new CourseItem();
                        item.setName(appName);
                        item.setHasUpdate(false);
                        item.setUrl("");
                        item.setVersion("");
                        updates.add(item);
                        checkItems();
                    }

                    @Override
                    public void onFailure(String error, String appName) {
                        // Ends the run here; the table items are not checked.
                        sendResult(false);
                    }

                    @Override
                    public void onServerError(String error, String appName) {
                        if (hasUpdates())
                            sendResult(true); // Items available updates
                        else
                            sendResult(false); // Messed up
                    }
                });
    }

    private void checkUpdate() {
        // Check table version for all situations
        checkTableVersion();
    }

    private void checkPersonalVersion() {
        int versionCode = 0;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.dalrito.ai_exercise_persion", 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ServerApi.checkUpdate("ai-exercise", versionCode,
                new ServerApi.UpdateCallback() {
                    @Override
                    public void onUpdate(String apkUrl, String latestVersion, String appName) {
                        CourseItem item = new CourseItem();
                        item.setName(appName);
                        item.setHasUpdate(true);
                        item.setUrl(apkUrl);
                        // Unlike the table and community checks, this stores the server's version
                        // string as given, without AppUtils.parseVersion.
                        item.setVersion(latestVersion);
                        updates.add(item);
                        // Continues with the personal item list rather than the table items.
                        checkPersonalItems();
                    }

                    @Override
                    public void onLatest(String appName) {
                        CourseItem item = new CourseItem();
                        item.setName(appName);
                        item.setHasUpdate(false);
                        item.setUrl("");
                        item.setVersion("");
                        updates.add(item);
                        checkPersonalItems();
                    }

                    @Override
                    public void onFailure(String error, String appName) {
                        sendResult(false);
                    }

                    @Override
                    public void onServerError(String error, String appName) {
                        if (hasUpdates())
                            sendResult(true); // Items available updates
                        else
                            sendResult(false); // Messed up
                    }
                });
    }

    private void checkTableVersion() {
        int versionCode = 0;
        try {
            PackageManager pm = getPackageManager();
            // Checks this app's own package; NameNotFoundException leaves versionCode at 0.
            PackageInfo pi = pm.getPackageInfo("a.i.taiwantable", 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ServerApi.checkUpdate("dalritoTable", versionCode,
                new ServerApi.UpdateCallback() {
                    @Override
                    public void onUpdate(String apkUrl, String latestVersion, String appName) {
                        String version = AppUtils.parseVersion(apkUrl, latestVersion);
                        CourseItem item = new CourseItem();
                        item.setName(appName);
                        item.setHasUpdate(true);
                        item.setUrl(apkUrl);
                        item.setVersion(version);
                        updates.add(item);

                        // With an update to this app pending, the run stops here: the broadcast
                        // goes out before filtering, and no app or item checks follow.
                        sendResult(true);
                        AppUtils.dismissProgress();

                        // This finish sequence recurs at each end of the chain: filter the list,
                        // then either open the download dialog with AppUtils' items or let
                        // AppUtils.listener refresh.
                        AppUtils.filterItems(updates);
                        if (skipAllowed) {
                            index = AppUtils.getItemCount();
                            updates = AppUtils.getItems();
                            AppUtils.isChecking = false;
                            startUpdate();
                        } else {
                            AppUtils.listener.onRefresh();
                        }
                    }

                    @Override
                    public void onLatest(String appName) {
                        // Check items next
                        CourseItem item = new CourseItem();
                        item.setName(appName);
                        item.setHasUpdate(false);
                        item.setUrl("");
                        item.setVersion("");
                        updates.add(item);
                        // The run goes on to the app chosen by preferCommunity only when this app
                        // is already latest.
                        checkBySource();
                    }

                    @Override
                    public void onFailure(String error, String appName) {
                        sendResult(false);
                    }

                    @Override
                    public void onServerError(String error, String appName) {
                        // Unlike the other checks, a server error here always counts as failure.
                        sendResult(false);
                    }
                });
    }

    private void checkItemVersions(final ArrayList<ItemInfo> items) {
        int versionCode = 0;
        // With no item to ask about, the run ends at once with what the app checks collected.
        if (items.isEmpty()) {
            sendResult(true);
            AppUtils.dismissProgress();

            AppUtils.filterItems(updates);
            if (skipAllowed) {
                index = AppUtils.getItemCount();
                updates = AppUtils.getItems();
                AppUtils.isChecking = false;
                startUpdate();
            } else {
                AppUtils.listener.onRefresh();
            }
            return;
        }
        // index must be below items.size(); the callbacks recurse only while it is.
        ItemInfo info = items.get(index);
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(info.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Advanced before the asynchronous call, so its callback can test whether more items
        // remain. With two items: checking item 0 sets index to 1, and the callback recurses;
        // checking item 1 sets index to 2, and since 2 < 2 fails, the run finishes.
        ++index;
        // The item's display name from resources is what identifies it to the server.
        ServerApi.checkUpdate(info.getName(), versionCode, new ServerApi.UpdateCallback() {
            @Override
            public void onUpdate(String apkUrl, String latestVersion, String appName) {
                String version = AppUtils.parseVersion(apkUrl, latestVersion);
                CourseItem item = new CourseItem();
                item.setName(appName);
                item.setHasUpdate(true);
                item.setUrl(apkUrl);
                item.setVersion(version);
                updates.add(item);

                // Next if items remain
                if (index < items.size()) {
                    checkItemVersions(items);
                } else {
                    sendResult(true);
                    AppUtils.dismissProgress();

                    AppUtils.filterItems(updates);
                    if (skipAllowed) {
                        index = AppUtils.getItemCount();
                        updates = AppUtils.getItems();
                        AppUtils.isChecking = false;
                        startUpdate();
                    } else {
                        AppUtils.listener.onRefresh();
                    }
                }
            }

            @Override
            public void onLatest(String appName) {
                CourseItem item = new CourseItem();
                item.setName(appName);
                item.setHasUpdate(false);
                item.setUrl("");
                item.setVersion("");
                updates.add(item);

                // Next if items remain
                if (index < items.size()) {
                    checkItemVersions(items);
                } else {
                    sendResult(true);
                    AppUtils.dismissProgress();

                    AppUtils.filterItems(updates);
                    if (skipAllowed) {
                        index = AppUtils.getItemCount();
                        updates = AppUtils.getItems();
                        AppUtils.isChecking = false;
                        startUpdate();
                    } else {
                        AppUtils.listener.onRefresh();
                    }
                }
            }

            @Override
            public void onFailure(String error, String appName) {
                // A failure on any item stops the chain, and later items are never checked.
                sendResult(false);
            }

            @Override
            public void onServerError(String error, String appName) {
                if (hasUpdates())
                    sendResult(true); // Items available updates
                else
                    sendResult(false); // Messed up
            }
        });
    }

    /**
     * True when the code at itemNames[i] maps to the expected ItemType through ItemType.fromCode.
     */
    private boolean matchesType(List<String> itemNames, int i, ItemType expected) {
        String itemName = itemNames.get(i);
        ItemType type = ItemType.fromCode(itemName);
        if (type == expected) {
            return true;
        }
        return false;
    }

    private void checkPersonalItems() {
        List<String> items = settings.getPersonalItems();
        String[] pkgNames = getResources().getStringArray(R.array.tablePersonalItemPackageName);
        String[] itemNames = getResources().getStringArray(R.array.tablePersonalItemName);

        ArrayList<ItemType> supportedItems = ItemType.getPersonalTypes();
        ArrayList<ItemInfo> specItems = new ArrayList<>();
        int j = 0;
        // Walks the resource arrays and the saved codes together. Saved code j is compared with
        // supported type i, and j advances only on a match, so the saved codes must follow the
        // order of the supported types. Once a code is out of that order, it never matches, and
        // every later code is skipped.
        for (int i = 0, len = pkgNames.length; i < len; i++) {
            // Stops once every saved code has matched.
            if (items.size() - 1 < j) {
                break;
            }
            // supportedItems needs at least as many entries as pkgNames, and itemNames must line
            // up with pkgNames index by index.
            if (matchesType(items, j, supportedItems.get(i))) {
                ++j;
                ItemInfo info = new ItemInfo();
                info.setPackageName(pkgNames[i]);
                info.setName(itemNames[i]);
                specItems.add(info);
            }
        }
        // Reset because each item chain reuses the same index field.
        index = 0;
        checkItemVersions(specItems);
    }

    private void checkItems() {
        // Get items information
        List<String> items = settings.getTableItems();
        String[] pkgNames = getResources().getStringArray(R.array.tableItemPackageName);
        String[] itemNames = getResources().getStringArray(R.array.tableItemName);

        ArrayList<ItemType> supportedItems = ItemType.getTableTypes();
        ArrayList<ItemInfo> specItems = new ArrayList<>();
        int j = 0;
        // This is the same ordered walk as in checkPersonalItems. If settings hold the codes for
        // the first and third table types, i = 0 matches j = 0, i = 1 fails against the second
        // code, and i = 2 matches it, so specItems gets packages 0 and 2.
        for (int i = 0, len = pkgNames.length; i < len; i++) {
            if (items.size() - 1 < j) {
                break;
            }
            if (matchesType(items, j, supportedItems.get(i))) {
                ++j;
                ItemInfo info = new ItemInfo();
                info.setPackageName(pkgNames[i]);
                info.setName(itemNames[i]);
                specItems.add(info);
            }
        }
        // Find which items have updates
        index = 0;
        checkItemVersions(specItems);
    }

    private void initBroadcaster() {
        ServerApi.init(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks the end of a run for every outcome; clearing the static guard lets a new
     * onHandleIntent start a check.
     */
    private void sendResult(boolean checkVersion) {
        AppUtils.isChecking = false;

        // The last check date is stored only when a check succeeds and no entry has an update.
        if (checkVersion && !hasUpdates()) {
            settings.saveUpdateDate(AppUtils.formatToday());
        }

        try {
            Intent intent = new Intent();
            intent.putExtra("CheckResult", checkVersion);
            // Sends the list as it stands; in the finish paths, this happens before
            // AppUtils.filterItems runs.
            intent.putExtra("update", updates);
            intent.setAction(action);
            broadcaster.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when an entry collected so far has an update. "Latest" entries are collected too.
     */
    private boolean hasUpdates() {
        for (CourseItem item : updates) {
            if (item.hasUpdate()) {
                return true;
            }
        }
        return false;
    }

    private void checkBySource() {
        if (preferCommunity) {
            checkCommunityVersion();
        } else {
            checkPersonalVersion();
        }
    }

    private void startUpdate() {
        DownloadDialog downloadDialog = new DownloadDialog();
        // canCancel comes from the CanCancel extra, default false.
        downloadDialog.buildDialog(this, updates, canCancel);
        if (tableSetting) {
            // Set for runs started from the table settings, through the IsTableSetting extra.
            downloadDialog.markCancelled();
        }
        downloadDialog.showRows();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initBroadcaster();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // While a run is in progress, further intents return at once.
        if (AppUtils.isChecking) {
            return;
        }
        AppUtils.isChecking = true;

        // settings must be set here, before any check or sendResult uses it.
        settings = Preferences.getInstance(this);
        preferCommunity = settings.isGlobal();

        skipAllowed = intent.getBooleanExtra("IsSkip", true);

        canCancel = intent.getBooleanExtra("CanCancel", false);
        tableSetting = intent.getBooleanExtra("IsTableSetting", false);

        final CheckVersionIntentService service = this;
        supportCamera = intent.getBooleanExtra("SupportCamera", false);
        // The work runs on a separate thread, so onHandleIntent returns right after starting it.
        Thread thread = new Thread(new Runnable() {
            // Stays true if the network is up on the first test, since the loop body then never
            // runs.
            private boolean connected = true;
            private int attempts = 0;

            @Override
            public void run() {
                // Wait for the network, giving up after three tries
                while (!AppUtils.isNetworkAvailable(service)) {
                    try {
                        // Each try waits 10 seconds, so at most about 30 seconds pass before
                        // giving up.
                        Thread.sleep(1000 * 10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ++attempts;
                    if (attempts == 3) {
                        // After the third wait, the network is tested once more, and only this
                        // result decides.
                        connected = AppUtils.isNetworkAvailable(service);
                        break;
                    }
                }
                if (!connected) {
                    sendResult(false);
                    return;
                }
                // A latency reply of any content starts the version checks; an error ends the run
                // as failed.
                ServerApi.measureLatency(new ServerApi.LatencyCallback() {
                    @Override
                    public void onError(String error) {
                        sendResult(false);
                    }

                    @Override
                    public void onResult(String data) {
                        checkUpdate();
                    }
                });
            }
        });
        thread.start();
    }
}
