/*
 * Connects FileDisplayUiView's four view fields to their ids for ButterKnife and clears them again
 * on unbind.
 */
package a.i.taiwantable;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class FileDisplayUiView_ViewBinding implements Unbinder {
  private FileDisplayUiView target;

  /**
   * Each lookup throws with a message naming the field if the id is missing from source or the
   * view has another type, so a layout change that drops one of these ids fails at bind time.
   */
  public FileDisplayUiView_ViewBinding(FileDisplayUiView target, View source) {
    this.target = target;
    target.fileType = Utils.findRequiredViewAsType(source, R.id.fileType, "field 'fileType'", ImageView.class);
    target.fileName = Utils.findRequiredViewAsType(source, R.id.fileName, "field 'fileName'", TextView.class);
    target.btnOpen = Utils.findRequiredViewAsType(source, R.id.btnOpen, "field 'btnOpen'", Button.class);
    target.btnDelete = Utils.findRequiredViewAsType(source, R.id.btnDelete, "field 'btnDelete'", Button.class);
  }

  @Override
  public void unbind() {
    // Clears the view fields and the target so this binding no longer holds the row or its views.
    target.fileType = null;
    target.fileName = null;
    target.btnOpen = null;
    target.btnDelete = null;
    target = null;
  }
}
