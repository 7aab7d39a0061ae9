/*
 * Holds app-wide static state and helpers for progress and alert dialogs, date text, file lookup,
 * network checks and installing a downloaded package. The shared selection list is refilled by
 * filterItems and emptied by clearItems, and both report the new count to the static listener,
 * which must be set before either runs. showDownloadError, showAlert and installApk read the
 * static activity field, so it must be assigned first, while showProgress and showWifiDialog use
 * the activity passed in. Only one progress dialog is tracked at a time.
 */
package app.ui.dialog;

import a.i.taiwantable.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import app.table.TableBaseActivity;

import model.CourseItem;

import java.io.File;
import java.io.FilenameFilter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AppUtils {
    private static ArrayList<CourseItem> items = new ArrayList<>();// 已選取的項目

    public static boolean isUpdating;
    public static boolean isDownloading;
    public static float scaleY;
    public static float scaleX;
    public static float speed = 1;
    public static int retryCount = 0;
    public static String apkFileName = "update.apk";
    public static boolean isChecking = false;
    public static int selectedCount = 0;
    public static int screenWidth = 800, screenHeight = 1280;
    public static int referenceWidth = 720, referenceHeight = 1280;
    public static float density = 1;
    public static int currentIndex = 0;
    public static TableBaseActivity listener;
    /**
     * Only the dialog from the latest showProgress call is kept here; a second showProgress before
     * dismissProgress replaces the reference, and dismissProgress then reaches only the newer
     * dialog.
     */
    private static ProgressDialog progressDialog = null;
    public static Activity activity;

    public static void showProgress(String message, boolean indeterminate, boolean cancelable, Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Reset even when already null, so a repeated dismissProgress does nothing further.
        progressDialog = null;
    }


    /**
     * Calendar.MONTH counts from zero, hence the +1 that turns it into 1 to 12. padNumber widens
     * month and day to two digits, giving year-MM-dd text such as a month of 3 and a day of 5
     * ending in -03-05.
     */
    public static String formatToday() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        return (year + "-" + padNumber(month, 2) + "-" + padNumber(day, 2));
    }

    /**
     * Grouping is off so large numbers get no separators, and the minimum integer digits pads with
     * leading zeros. For example padNumber(7, 2) gives 07, while padNumber(123, 2) gives 123
     * because only a minimum is set. Digits follow the default locale's NumberFormat.
     */
    public static String padNumber(int number, int length) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMinimumIntegerDigits(length);
        return nf.format(number);
    }

    // 禁用長按編輯數值 彈出剪貼簿
    public static void disableSelectionMenu(EditText editText) {
        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so no cut, copy or paste bar appears; the other callbacks are then never needed.
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode,
                                               MenuItem item) {
                return false;
            }
        });

        // 不使用全螢幕輸入法介面
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }


    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Keeps the last path segment, then the text after its last underscore with every .apk
     * removed, so a/b/app_1.2.apk gives 1.2. A name without an underscore is used whole, so
     * app.apk gives app. defaultName is returned only when the underscore split yields no
     * segments, as for a name made only of underscores.
     */
    public static String parseVersion(String fileName, String defaultName) {
        String[] segments = fileName.split("/");
        String downloadFileName = segments[segments.length - 1];
        segments = downloadFileName.split("_");
        if (segments.length > 0) {
            downloadFileName = segments[segments.length - 1].replace(".apk", "");
        } else {
            downloadFileName = defaultName;
        }
        return downloadFileName;
    }

    public static File[] listDocumentFiles() {
        final String[] extensions = {".pdf",".xls"};
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A name matches if it contains .pdf or .xls anywhere, not only at the end, so report.xlsx
        // also passes.
        File[] files = downloadDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                for (int i = 0; i < extensions.length; i++) {
                    if (name.indexOf(extensions[i]) != -1) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Returns null both when the directory cannot be listed and when nothing matches, never an
        // empty array.
        if (files != null && files.length > 0) {
            return files;
        }
        return null;
    }


    /**
     * Returns the shared list itself, so changes made through it are seen by getItemCount,
     * filterItems and clearItems.
     */
    public static ArrayList<CourseItem> getItems() {
        return items;
    }

    public static int getItemCount() {
        return items.size();
    }


    /**
     * Returns true only for a connected active network of type Wi-Fi, mobile or Ethernet; no
     * active network, or any other type, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return true;
            }
        }
        return false;
    }


    // 清空清單
    public static void clearItems() {
        items.clear();
        listener.onSelected(0);// 回傳主程式
    }

    /**
     * Replaces the shared list with the items from allItems whose hasUpdate is true, keeping their
     * order. Unlike clearItems, which always reports 0, an empty result leaves the listener
     * uninformed.
     */
    public static void filterItems(ArrayList<CourseItem> allItems) {
        // clear items
        items.clear();
        for (CourseItem item : allItems) {
            if (item.hasUpdate()) {
                items.add(item);
            }
        }
        // notify only when not empty
        if (items.size() != 0) {
            listener.onSelected(items.size());
        }
    }

    public static void showDownloadError(String msg) {
        // The failure text is appended to msg, so callers pass only the specific part.
        msg += activity.getString(R.string.msg_download_fail);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.msg_title_error));
        builder.setMessage(msg);
        // Back presses and outside taps cannot close the dialog; the empty button handler works
        // because a button click dismisses the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.enter), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    /**
     * Same shape as showDownloadError but with no title and no appended text.
     */
    public static void showAlert(String msg) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.enter), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    /**
     * Uses the activity argument, which hides the static field of the same name; it is final so
     * the button handler can start the Wi-Fi picker with it. The skip button runs the caller's
     * listener.
     */
    public static void showWifiDialog(final Activity activity, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.error));
        builder.setMessage(activity.getString(R.string.please_open_wifi));
        builder.setNegativeButton(activity.getString(R.string.textSkip),listener);
        builder.setPositiveButton(activity.getString(R.string.enter), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
            }
        });
        builder.show();
    }

    /**
     * 自動安裝
     */
    public static void installApk(String localPath) {
        File file = new File(localPath);
        Uri contentUri;
        // From Android N on, a file URI cannot be handed to another app, so a content URI from the
        // FileProvider registered as the package name plus .fileprovider is used; that provider
        // must be declared with this authority or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } else {
            contentUri = Uri.fromFile(file);
        }
        final Intent intent = new Intent();
        // NEW_TASK lets the installer screen start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A chooser with a null title lets the user pick which app handles the package.
        Intent i = Intent.createChooser(intent, null);
        activity.startActivity(i);
    }
}
