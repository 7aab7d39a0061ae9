/*
 * Robolectric tests of the FileDisplay screen over three empty files created in the public
 * Downloads folder. They check that only the PDF and the spreadsheet get rows, that each row shows
 * its icon and opens its file through the app's FileProvider with the right MIME type, and that
 * deletion asks first and then rebuilds the list. Back and Up are checked through a helper in
 * MoreActivityTest.
 */
package a.i.taiwantable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDisplayTest {
    /**
     * Downloads folder holding the test files; the delete test checks it directly.
     */
    private File dir;

    @Before
    public void files() throws Exception {
        TestDevice.storage();
        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder may not exist yet; without it createNewFile would throw.
        dir.mkdirs();
        for (String name : new String[] {"a.pdf", "b.xls", "c.txt"}) {
            // createNewFile returns false when the file already exists, so a leftover file fails
            // the setup.
            assertTrue(new File(dir, name).createNewFile());
        }
    }

    /**
     * Finds a row by its shown name, so the test does not depend on row order. It throws when no
     * row matches, and the failure names the file.
     */
    private FileDisplayUiView row(FileDisplay activity, String name) {
        LinearLayout list = activity.listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            FileDisplayUiView row = (FileDisplayUiView) list.getChildAt(i);
            if (row.fileName.getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void rowsPerDocumentOpenWithContentUriAndType() {
        FileDisplay activity = Robolectric.buildActivity(FileDisplay.class).setup().get();
        // Three files but two rows: c.txt is not listed.
        assertEquals(2, activity.listView.getChildCount());
        // Each name is paired with its expected MIME type; icons is indexed in parallel by k.
        String[][] cases = {{"a.pdf", "application/pdf"}, {"b.xls", "application/vnd.ms-excel"}};
        int[] icons = {R.drawable.icons_pdf, R.drawable.icons_excel};
        for (int k = 0; k < 2; k++) {
            FileDisplayUiView row = row(activity, cases[k][0]);
            // Compares the resource the icon drawable was created from.
            assertEquals(icons[k], shadowOf(row.fileType.getDrawable()).getCreatedFromResId());
            row.btnOpen.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // click.
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("content", open.getData().getScheme());
            assertEquals("a.i.taiwantable.fileprovider", open.getData().getAuthority());
            assertTrue(open.getData().getPath().endsWith("/" + cases[k][0]));
            assertEquals(cases[k][1], open.getType());
            // Without this flag the app receiving the content URI could not read it.
            assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void deleteAsksByNameCancelKeepsOkDeletesAndRebuilds() {
        FileDisplay activity = Robolectric.buildActivity(FileDisplay.class).setup().get();
        row(activity, "a.pdf").btnDelete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete a.pdf?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs work posted to the main looper so that any delete or rebuild has happened before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(dir, "a.pdf").exists());
        // Cancel keeps the file and both rows.
        assertEquals(2, activity.listView.getChildCount());

        row(activity, "a.pdf").btnDelete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dir, "a.pdf").exists());
        // After OK the list is rebuilt from the folder, leaving only b.xls.
        assertEquals(1, activity.listView.getChildCount());
        assertEquals("b.xls", ((FileDisplayUiView) activity.listView.getChildAt(0)).fileName.getText().toString());
    }

    @Test
    public void backAndUpReturnToMain() {
        MoreActivityTest.assertBackAndUpReturnToMain(FileDisplay.class);
    }
}
