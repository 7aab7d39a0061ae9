/*
 * Builds a full-width, non-cancelable dialog with one DownloadItemView row for each course that
 * has an update. It starts each row's download and shows the dialog only if at least one row was
 * added. buildDialog must run before showRows, because showRows uses the context, items, container
 * and static dialog that buildDialog stores. The cancel button stops every row's download and
 * closes the dialog. If markCancelled was called beforehand, it also sets
 * TableSettingActivity.versionChecked.
 */
package app.table;

import a.i.taiwantable.R;
import a.i.taiwantable.TableSettingActivity;
import app.install.DownloadItemView;
import app.ui.dialog.AppUtils;
import model.CourseItem;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class DownloadDialog {
    private Context context;
    /**
     * Static, so it is shared across instances: the latest buildDialog call decides what
     * dismissDialog closes.
     */
    private static AlertDialog dialog;
    private ArrayList<CourseItem> items;
    private LinearLayout container;
    private int addedCount = 0;
    private boolean cancelled = false;
    /**
     * Rows in the order their downloads started; the cancel button walks this list to stop each
     * one.
     */
    private ArrayList<DownloadItemView> rows = new ArrayList<>();

    public static void dismissDialog() {
        if(dialog!=null){
            dialog.cancel();
            dialog = null;
        }
    }

    public void buildDialog(Context c,ArrayList<CourseItem> items,boolean canCancel){
        LayoutInflater inflater = LayoutInflater.from(c);
        View dialogView = inflater.inflate(R.layout.dialog_download,null);
        final LinearLayout rowContainer = dialogView.findViewById(R.id.d_linear);
        final Button cancelButton = dialogView.findViewById(R.id.d_cancel);

        this.context = c;
        this.items = items;
        this.container = rowContainer;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<rows.size();i++){
                    rows.get(i).cancelDownload();
                }
                dialog.cancel();
                if(cancelled){
                    TableSettingActivity.versionChecked = true;
                }
            }
        });
        // The dialog window is built from AppUtils.activity, while the rows are built from the
        // passed context c.
        final AlertDialog d = new AlertDialog.Builder(AppUtils.activity,R.style.FullWidthDialogStyle)
                .setView(dialogView)
                .setCancelable(false).create();

        // replaces the listener set above
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.cancel();
                for(int i=0;i<rows.size();i++){
                    rows.get(i).cancelDownload();
                }
                dialog.cancel();
                // versionChecked is set only if markCancelled ran before the button was pressed.
                if(cancelled){
                    TableSettingActivity.versionChecked = true;
                }
            }
        });
        dialog = d;
    }

    public void markCancelled(){
        cancelled = true;
    }

    public void showRows(){
        // Reset to 0, then incremented once per started row, so it ends equal to the number of
        // downloads this call launched.
        AppUtils.currentIndex = 0;
        // When the activity is finishing, nothing is added, and the dialog is neither shown nor
        // cancelled.
        if(!AppUtils.activity.isFinishing()){
            for(CourseItem item:items){
                if(item.hasUpdate()){
                    addedCount++;
                    DownloadItemView row = new DownloadItemView(context,item);
                    container.addView(row.getItemView());
                    rows.add(row);
                    row.startDownload();
                    AppUtils.currentIndex++;
                }
            }
            // addedCount is an instance field that is never reset. For example, 3 items of which 2
            // have updates give 2 rows and the dialog is shown.
            if(addedCount>0){
                dialog.show();
            }else{
                // With no updates the dialog is cancelled and the static reference cleared, so a
                // later dismissDialog does nothing.
                dialog.cancel();
                dialog = null;
            }
        }
    }

}
