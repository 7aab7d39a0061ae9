package app.ui.dialog;

import android.content.DialogInterface;

/**
 * Receives the dialog and whether its confirm button was chosen.
 */
public interface OnDialogConfirmListener {
     void onConfirm(DialogInterface dialog, boolean confirm);
}
