/*
 * Base activity that, on creation, registers itself as AppUtils.listener, loads the Preferences
 * singleton and makes sure the table file exists. It also copies two preference flags into public
 * fields. Subclasses may override the empty onRefresh and onSelected hooks, and can call
 * showCheckDialog for a yes/no confirmation delivered through CheckCallback.
 */
package app.table;

import a.i.taiwantable.R;
import app.ui.dialog.AppUtils;
import app.settings.Preferences;
import base.ThemedActivity;

import android.app.AlertDialog;

import android.content.DialogInterface;
import android.os.Bundle;

public abstract class TableBaseActivity extends ThemedActivity {
    private Preferences settings;
    private TableFileManager fileManager;
    /**
     * Both flags are copied once in onCreate and do not follow later preference changes.
     */
    public boolean spozEnabled;
    public boolean tableEnabled;

    public Preferences getSettings() {
        return settings;
    }

    public TableFileManager getFileManager() {
        return fileManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each newly created subclass instance replaces the previous listener.
        AppUtils.listener = this;
        this.settings = Preferences.getInstance(this);
        this.fileManager = new TableFileManager();
        // Creates the table file only when it is missing; an existing file is left as is.
        this.fileManager.ensureTableFile(this);
        this.spozEnabled = this.settings.isMmseMode();
        this.tableEnabled = this.settings.isGlobal();
    }

    public interface CheckCallback {
        void onResult(boolean isOk);
    }

    public void onRefresh() {
    }

    public void onSelected(int count) {
    }

    public void showCheckDialog(final CheckCallback callback) {
        // While the activity is finishing, no dialog appears and the callback is never called. The
        // callback must be non-null because both buttons call it.
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.msg_check)).setMessage(getString(R.string.msg_check_value)).setPositiveButton(getString(R.string.enter), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    callback.onResult(true);
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    callback.onResult(false);
                }
            }).show();
        }
    }
}
