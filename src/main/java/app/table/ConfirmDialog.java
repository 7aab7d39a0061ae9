/*
 * Shows one non-cancelable confirmation dialog with two buttons and keeps it in a static field, so
 * dismissDialog can close it from anywhere. The positive button reports true to the listener and
 * the negative button reports false. With a null listener, the buttons just close the dialog.
 */
package app.table;

import app.ui.dialog.OnDialogConfirmListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog {
    /**
     * Holds only the latest dialog. Showing another one overwrites this reference without closing
     * the earlier dialog.
     */
    private static AlertDialog dialog;
    public static void dismissDialog(){
        if(dialog!=null){
            dialog.cancel();
        }
        // Cleared even when it was already null, so repeated calls do nothing.
        dialog = null;
    }
    public static void showConfirm(Context c,
                                   String title,
                                   String message,
                                   String confirmTitle,
                                   String cancelTitle,
                                   final OnDialogConfirmListener listener){
                                       // Because setCancelable(false) is set, back presses and
                                       // outside touches do not close the dialog; only the two
                                       // buttons do.
                                       dialog =
        new AlertDialog.Builder(c)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(confirmTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener!=null){
                            listener.onConfirm(dialog,true);
                        }
                    }
                })
                .setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener!=null){
                            listener.onConfirm(dialog,false);
                        }
                    }
                }).show();
    }
}
