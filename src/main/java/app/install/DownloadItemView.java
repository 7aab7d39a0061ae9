/*
 * Shows one CourseItem APK as a row with its name, a progress bar and percent text, and downloads
 * that APK. startDownload runs an AsyncTask that streams the item's URL into the OBB directory,
 * sending percent updates to the row through a Handler. Each finished row counts down the shared
 * AppUtils.currentIndex. The row that brings it to zero dismisses DownloadDialog. That row also
 * saves the update date and clears the items, but only if no row failed and it is not the main
 * table. The static anyFailed flag is shared by every row and reset when a row is built while the
 * counter is 0.
 */
package app.install;

import a.i.taiwantable.R;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.dialog.AppUtils;

import app.settings.Preferences;

import app.table.DownloadDialog;

import model.CourseItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadItemView extends LinearLayout {
    /**
     * The inflated row that getItemView returns; it is not added as a child of this layout.
     */
    private View rootView;
    /**
     * Set on the background thread when the download throws, and read in onPostExecute to pick the
     * error branch.
     */
    private boolean downloadFailed = false;
    private boolean isMainTable = false;
    /**
     * Holds the latest task so cancelDownload can stop it.
     */
    private ApkDownloadTask downloadTask = null;
    /**
     * Set when a download of the shown dialog fails, so the last one to finish does not store the
     * date or clear the items as if all were installed.
     */
    private static boolean anyFailed = false;
    
	private String localPath;
	private String downloadUrl;
	
	public ItemViewHolder holder;
	
	class ItemViewHolder {
        TextView nameText;
		TextView progressText;
        ProgressBar progressBar;
    }
	
	public DownloadItemView(Context context, CourseItem courseItem) {
		super(context);

        // With a null parent, the layout_* attributes of the row's XML root are not applied.
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_download_dialog, null);
        
        ItemViewHolder holder = new ItemViewHolder();
        holder.nameText = rootView.findViewById(R.id.item_name);
        holder.progressBar = rootView.findViewById(R.id.item_bar);
        holder.progressText = rootView.findViewById(R.id.item_progress);
        
        this.rootView = rootView;
        this.holder = holder;

        // DownloadDialog.showRows builds its first row with currentIndex at 0.
        if(AppUtils.currentIndex == 0) {
            anyFailed = false;
        }
        // An exact match on this name marks the main table, which never stores the update date.
        if(courseItem.getName().contentEquals("dalritoTable")) {
            isMainTable = true;
        }
        String apkName = courseItem.getName();
        // For example, the name "lesson1" becomes "<obb dir>/lesson1.apk".
        localPath = AppUtils.activity.getObbDir() + "/" + apkName + ".apk";
        downloadUrl = courseItem.getUrl();

        holder.nameText.setText(apkName);
        holder.progressBar.setProgress(0);
        holder.progressBar.setMax(100);
        holder.progressText.setText("0%");
    }

	/**
	 * Each call creates a new task and overwrites the field. By default, AsyncTask.execute runs
	 * tasks one after another on a serial executor.
	 */
	public void startDownload() {
		ApkDownloadTask downloadTask = new ApkDownloadTask();
		downloadTask.execute(downloadUrl);
        this.downloadTask = downloadTask;
	}
	
	/**
	 * cancel(true) interrupts the worker, and the read loop also checks isCancelled after each
	 * chunk. A cancelled task gets onCancelled instead of onPostExecute, so it never counts down
	 * currentIndex.
	 */
	public void cancelDownload() {
        if(downloadTask != null) {
            downloadTask.cancel(true);
        }
	}

    public View getItemView() {
        return rootView;
    }

    private class ApkDownloadTask extends AsyncTask<String, String, String>
    {
        /**
         * The no-argument Handler binds to the looper of the thread that constructs the task. arg1
         * == 1 marks a progress message and arg2 carries the percent.
         */
        private Handler uiHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.arg1 == 1){
                    int progress = msg.arg2;
                    holder.progressBar.setProgress(progress);
                    holder.progressText.setText(progress + " %");
                }
            }
        };

        @Override
        protected String doInBackground(String... urls) {
        	try {
                // Rejects any target that does not resolve inside the OBB directory; for example,
                // a name containing "../" canonicalizes outside it. The IOException is caught
                // below as a failed download.
                String basePath = AppUtils.activity.getObbDir().getCanonicalPath();
                String targetPath = new File(localPath).getCanonicalPath();
                if (!targetPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Invalid file name: " + localPath);
                }
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength returns -1 when the server gives no length.
                int fileLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());
                FileOutputStream output = new FileOutputStream(localPath);
                byte[] data = new byte[1024];
                long total = 0;
                int count;
                boolean cancelled = false;
                
                // Returning null here makes onPostExecute do nothing for this row.
                if (isCancelled()) {
                	output.flush();
                    output.close();
                    input.close();
                	return null;
                }
                
                while ((count = input.read(data)) != -1) {
                	Message msg = new Message();

                	total += count;
                    // With no length given (-1) the progress stays 0.
                    int p = fileLength > 0 ? (int)(total*100/fileLength) : 0;
                    String progress = "" + p;
                    publishProgress(progress);
                    
                    // The same percent as p, computed in float; for example, 512 of 2048 bytes
                    // gives 25.
                    int percentage = fileLength > 0 ? (int)((total*1.0f/fileLength)*100) : 0;
                    output.write(data, 0, count);
  
                    // The check comes after the write, so the chunk just read is written even when
                    // cancelled.
                    if (isCancelled()) {
                    	cancelled = true;
                    	break;
                    }
                    
                    msg.arg1 = 1;
                    msg.arg2 = percentage;
    	            uiHandler.sendMessage(msg);
    	      }

                output.flush();
                output.close();
                input.close();
                
                if (cancelled) {        
                    return null;
                }
            } catch (Exception e) {
                // Any exception still returns localPath, so onPostExecute takes the error branch
                // and counts this row down.
                downloadFailed = true;
            }
            return localPath;
        }

        @Override
        protected void onPostExecute(String downloadedFile) {
        	// Null means cancelled, and the row is not counted down.
        	if (downloadedFile == null)
        		return;
        	// Runs on the UI thread once per finished row; the row that reaches 0 is the last one.
        	AppUtils.currentIndex--;
            if(!downloadFailed) {
                AppUtils.installApk(downloadedFile);
                if(AppUtils.currentIndex == 0) {
                    // The check happens on the row that reaches zero, so the date is stored only
                    // when no row of the dialog failed and that last row is not the main table.
                    if(!isMainTable && !anyFailed) {
                        Preferences.getInstance(AppUtils.activity).saveUpdateDate(AppUtils.formatToday());
                        AppUtils.clearItems();
                    }
                    DownloadDialog.dismissDialog();
                }
            } else {
                // Stops the row that finishes last from storing the update date or clearing the
                // items.
                anyFailed = true;
                AppUtils.showDownloadError(new File(downloadedFile).getName());
                if(AppUtils.currentIndex == 0) {
                    DownloadDialog.dismissDialog();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
