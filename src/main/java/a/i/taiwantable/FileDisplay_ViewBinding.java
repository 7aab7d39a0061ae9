package a.i.taiwantable;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import binding.ViewUtils;

/**
 * Fills listView from R.id.listV in source.
 */
public class FileDisplay_ViewBinding implements Unbinder {
  public FileDisplay_ViewBinding(FileDisplay target, View source) {
    target.listView = ViewUtils.findViewOfType(source, R.id.listV, "field 'listView'", LinearLayout.class);
  }
}
