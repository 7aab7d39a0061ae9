/*
 * Connects FileDisplay's listView to R.id.listV for ButterKnife and clears it on unbind.
 */
package a.i.taiwantable;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class FileDisplay_ViewBinding implements Unbinder {
  private FileDisplay target;

  public FileDisplay_ViewBinding(FileDisplay target, View source) {
    this.target = target;
    // Throws at bind time if the activity's layout has no R.id.listV or it is not a LinearLayout.
    target.listView = Utils.findRequiredViewAsType(source, R.id.listV, "field 'listView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    target.listView = null;
    target = null;
  }
}
