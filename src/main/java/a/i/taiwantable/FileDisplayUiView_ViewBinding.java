package a.i.taiwantable;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import binding.ViewUtils;

/**
 * Fills the row's four view fields from source, each looked up by id and expected type. The string
 * names the field in lookup errors.
 */
public class FileDisplayUiView_ViewBinding implements Unbinder {
  public FileDisplayUiView_ViewBinding(FileDisplayUiView target, View source) {
    target.fileType = ViewUtils.findViewOfType(source, R.id.fileType, "field 'fileType'", ImageView.class);
    target.fileName = ViewUtils.findViewOfType(source, R.id.fileName, "field 'fileName'", TextView.class);
    target.btnOpen = ViewUtils.findViewOfType(source, R.id.btnOpen, "field 'btnOpen'", Button.class);
    target.btnDelete = ViewUtils.findViewOfType(source, R.id.btnDelete, "field 'btnDelete'", Button.class);
  }
}
