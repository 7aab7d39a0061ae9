/*
 * Downloads an APK from a URL into the app's OBB directory on a background thread while a
 * horizontal progress dialog shows percent complete, then hands the saved file to the installer.
 * onPreExecute builds and shows the dialog and increments the shared AppUtils.currentIndex
 * counter. doInBackground streams the bytes and publishes percentages, which onProgressUpdate
 * applies to the bar. onPostExecute dismisses the dialog, decrements the counter, and either
 * reports an error or installs. setApkName must run before execute, because onPreExecute builds
 * its message from apkName.
 */
package app.table;

import a.i.taiwantable.R;
import app.ui.dialog.AppUtils;
import app.settings.Preferences;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ApkDownloadTask extends AsyncTask<String, String, String> {

    ProgressDialog progressDialog;
    String saveDir = "";
    String apkName = "";
    String apkPath = "";
    /**
     * Set by any exception in doInBackground and read in onPostExecute to choose between the error
     * report and installing.
     */
    private boolean failed = false;
    private int dialogIndex = 0;
    /**
     * True only when setApkName received "dalritoTable"; it stops onPostExecute from saving the
     * update date.
     */
    private boolean dalritoTable = false;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The "%d" placeholder is replaced as plain text with the APK name, not formatted as a
        // number.
        String message = AppUtils.activity.getString(R.string.ApkDownloadProcessing).replace("%d", apkName);
        progressDialog = new ProgressDialog(AppUtils.activity);
        progressDialog.setTitle(AppUtils.activity.getString(R.string.Processing));
        progressDialog.setMessage(message);

        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // shift the dialog up by its index
        WindowManager.LayoutParams wmlp = progressDialog.getWindow().getAttributes();
        // A negative y moves the window up, so index 2 gives y = -200.
        wmlp.y = dialogIndex * -100;
        progressDialog.getWindow().setAttributes(wmlp);
        progressDialog.show();

        // Counts downloads in progress; onPostExecute decrements it, so it returns to 0 when every
        // started task has finished.
        AppUtils.currentIndex++;
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            // params[0] is the download URL and params[1] is the base file name, without ".apk".
            apkName = params[1] + ".apk";
            File obbDir = AppUtils.activity.getObbDir();
            apkPath = obbDir + "/" + params[1] + ".apk";
            String basePath = obbDir.getCanonicalPath() + File.separator;
            // Canonical paths resolve "..", so a name like "../x" fails the prefix test. The
            // trailing separator in basePath stops a sibling folder whose name starts with the
            // same text from matching.
            if (!new File(apkPath).getCanonicalPath().startsWith(basePath)) {
                throw new IOException("APK path outside of download folder: " + params[1]);
            }

            File dir = new File(saveDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            URL url = new URL(params[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // getContentLength returns -1 when the server sends no length, which the fileLength >
            // 0 test below handles.
            int fileLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            FileOutputStream output = new FileOutputStream(apkPath);

            byte[] data = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // total is a long, so total * 100 does not overflow. For example, 512000 of
                // 1024000 bytes gives 50; an unknown length always reports 0.
                publishProgress("" + (fileLength > 0 ? (int) (total * 100 / fileLength) : 0));
                output.write(data, 0, count);
            }

            // Flush and close streams.
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            // The path is still returned on failure, but onPostExecute checks this flag first and
            // does not install.
            failed = true;
        }

        return apkPath;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        if (progressDialog != null)
            progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String downloadedFile) {
        if (progressDialog != null)
            progressDialog.dismiss();

        AppUtils.currentIndex--;
        if (failed) {
            AppUtils.showDownloadError(apkName);
        } else {
            AppUtils.installApk(downloadedFile);
            // The update date is saved only when the last outstanding download finishes and this
            // download is not the table app itself.
            if (AppUtils.currentIndex == 0 && !dalritoTable) {
                Preferences.getInstance(AppUtils.activity).saveUpdateDate(AppUtils.formatToday());
            }
        }
    }

    public void setApkName(String name) {
        if (name.contentEquals("dalritoTable")) {
            dalritoTable = true;
        }
        apkName = name + ".apk";
    }

}
