/*
 * Lists document files as rows, lets the user open one in an outside viewer or delete it after a
 * confirmation, and sends the user to MainActivity on back or up. onStart calls reloadFiles, which
 * fetches the file array from AppUtils.listDocumentFiles. The rows are rebuilt only once onCreate
 * has bound the layout, which the created flag tracks. Each row is a FileDisplayUiView that
 * reports taps to the shared itemListener. That listener either picks a viewer intent by file kind
 * or starts the delete dialog, and a successful delete reloads the list.
 */
package a.i.taiwantable;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import app.install.FileUris;
import app.ui.dialog.AppUtils;
import base.ThemedActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;

public class FileDisplay extends ThemedActivity
{
    @BindView(R.id.listV)
    LinearLayout listView;

    /**
     * Latest listing from reloadFiles; while it is null, populateList is skipped.
     */
    private File[] files = null;
    /**
     * Set in onCreate right after ButterKnife binds listView, so populateList never touches an
     * unbound view.
     */
    private boolean created = false;
    /**
     * One listener is shared by every row; any action other than OPEN is taken as a delete
     * request.
     */
    private FileDisplayUiView.FileActionListener itemListener = new FileDisplayUiView.FileActionListener() {
        @Override
        public void onAction(FileDisplayUiView.FileAction action, File f, FileDisplayUiView.FileKind kind) {
            Intent i;
            if (action == FileDisplayUiView.FileAction.OPEN) {
                // kind is EXL for every file not ending in ".pdf", in any case, so such files open
                // with the Excel MIME type.
                switch(kind) {
                    case EXL:
                        try {
                            i = buildExcelIntent(f.getPath());
                            startActivity(i);
                        } catch (ActivityNotFoundException anfe) {
                            // no app installed that can open the file
                        }
                        break;
                    case PDF:
                        try {
                            i = buildPdfIntent(f);
                            startActivity(i);
                        } catch (ActivityNotFoundException anfe) {
                            // no app installed that can open the file
                        }
                        break;
                }
            } else {
                confirmDelete(f);
            }
        }
    };

    /**
     * The message is the deleteFile string with the literal "%d" replaced by the file name, not a
     * String.format call. The dialog is not cancelable, so only Cancel, which does nothing, or OK
     * can close it.
     */
    private void confirmDelete(final File target) {
        String msg = getString(R.string.deleteFile).replace("%d",
                target.getName());
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(msg)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        })
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletes only if the file still exists; a failed delete leaves
                                // the list as it was and shows nothing.
                                File f = new File(target.getPath());
                                if (f.exists()) {
                                    if (f.delete()) {
                                        reloadFiles();
                                    }
                                }
                            }
                        }).show();
    }

    /**
     * Called from onStart and after each delete. The created check keeps this from drawing before
     * onCreate has bound listView.
     */
    private void reloadFiles() {
        files = AppUtils.listDocumentFiles();
        if (created && files != null) {
            populateList();
        }
    }

    private void populateList() {
        // Old rows are cleared first, so repeated reloads after a delete or on each onStart don't
        // duplicate entries.
        listView.removeAllViews();
        FileDisplayUiView row;
        for (File f : files) {
            row = new FileDisplayUiView(this);
            row.setFile(f);
            row.setListener(itemListener);
            listView.addView(row);
        }
    }

    /**
     * Turns the path into a URI through FileUris and grants read permission on that URI to the app
     * that handles the intent, so the viewer can read the file.
     */
    public Intent buildExcelIntent(String filePath) {
        File f = new File(filePath);
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileUris.getUri(this, f);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setDataAndType(uri, "application/vnd.ms-excel");
        return i;
    }

    public Intent buildPdfIntent(File file) {
        Uri path = FileUris.getUri(this, file);
        Intent pdfOpenIntent = new Intent(Intent.ACTION_VIEW);

        pdfOpenIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        pdfOpenIntent.setDataAndType(path, "application/pdf");

        return pdfOpenIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_display);
        actionBar().setDisplayHomeAsUpEnabled(true);
        // Must follow setContentView, because the binding looks up R.id.listV in the inflated
        // layout.
        ButterKnife.bind(this);
        created = true;
        if (files != null) {
            populateList();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // bring back to main activity
                startActivity(new Intent().setClass(FileDisplay.this, MainActivity.class));
                // finish takes this screen off the back stack, so returning from MainActivity
                // doesn't land here again.
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        reloadFiles();
    }

    @Override
    public boolean onNavigateBack() {
        // Up navigation does the same as the back key: it starts MainActivity and closes this
        // screen.
        startActivity(new Intent().setClass(FileDisplay.this, MainActivity.class));
        finish();
        return true;
    }
}
