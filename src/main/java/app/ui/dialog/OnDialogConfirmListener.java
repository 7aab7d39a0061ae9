package app.ui.dialog;

import android.content.DialogInterface;

/**
 * Receives the dialog and a flag for which of its buttons was chosen.
 */
public interface OnDialogConfirmListener {
     void onConfirm(DialogInterface dialog, boolean isLeftButton);
}
