/*
 * One row of the file list. It inflates a layout with a name label, a type icon and open and
 * delete buttons, and forwards button taps to a FileActionListener together with the row's file
 * and kind. setFile stores the file and sets the kind from the extension, so it must be called
 * before taps carry a file. setListener supplies the receiver, and taps are ignored while there is
 * none.
 */
package a.i.taiwantable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;

public class FileDisplayUiView extends LinearLayout
{
    public enum FileKind { PDF, EXL };
    public enum FileAction { OPEN, DELETE };

    @BindView(R.id.btnOpen)
    Button btnOpen;
    @BindView(R.id.btnDelete)
    Button btnDelete;
    @BindView(R.id.fileName)
    TextView fileName;
    @BindView(R.id.fileType)
    ImageView fileType;
    private LayoutInflater inflater;
    private File file;
    /**
     * Stays PDF until setFile decides otherwise.
     */
    private FileKind kind = FileKind.PDF;
    private FileActionListener listener = null;

    /**
     * A single listener serves both buttons, and the clicked view's id picks the action.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                switch (v.getId()) {
                    case R.id.btnDelete:
                        listener.onAction(FileAction.DELETE, file, kind);
                        break;
                    case R.id.btnOpen:
                        listener.onAction(FileAction.OPEN, file, kind);
                        break;
                }
            }
        }
    };

    public FileDisplayUiView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view itself and then binds, so both buttons exist before their
        // listeners are attached.
        inflater.inflate(R.layout.file_display_view, this);
        ButterKnife.bind(this);
        btnOpen.setOnClickListener(clickListener);
        btnDelete.setOnClickListener(clickListener);
    }

    /**
     * Returns the text from the last dot onward; for example "/docs/report.PDF" gives ".PDF".
     */
    private String extensionOf(String fileName) {
        return fileName.substring(fileName.lastIndexOf("."));
    }

    public void setListener(FileActionListener listener) {
        this.listener = listener;
    }

    public void setFile(File f) {
        file = f;
        fileName.setText(f.getName());
        // The last dot anywhere in the absolute path decides the kind. Case is ignored, so ".PDF"
        // counts as a PDF and gets the PDF icon.
        String ext = extensionOf(f.getAbsolutePath());
        if (ext.equalsIgnoreCase(".pdf")) {
            kind = FileKind.PDF;
            fileType.setImageResource(R.drawable.icons_pdf);
        } else {
            kind = FileKind.EXL;
            fileType.setImageResource(R.drawable.icons_excel);
        }
    }

    public interface FileActionListener {
        void onAction(FileAction action, File file, FileKind kind);
    }
}
