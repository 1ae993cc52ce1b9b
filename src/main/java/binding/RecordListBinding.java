/*
 * Abstract base for the recording list screen's binding: it keeps final references to the delete
 * and cancel buttons, the delete bar, the empty-state views and the RecyclerView, and leaves
 * setListener for a subclass to implement.
 */
package binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import call.free.international.phone.callfree.module.dial.record.RecordListActivity;

public abstract class RecordListBinding extends ViewDataBinding {
  /**
   * Held for subclasses and assigned through setListener.
   */
  protected RecordListActivity.RecordActionHandler mListener;

  public final TextView deleteButton;

  public final FrameLayout deleteLayout;

  public final TextView cancelButton;

  public final TextView emptyDescription;

  public final ImageView emptyImage;

  public final RelativeLayout emptyView;

  public final RecyclerView recyclerView;

  protected RecordListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView deleteButton, FrameLayout deleteLayout, TextView cancelButton,
      TextView emptyDescription, ImageView emptyImage, RelativeLayout emptyView,
      RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.deleteButton = deleteButton;
    this.deleteLayout = deleteLayout;
    this.cancelButton = cancelButton;
    this.emptyDescription = emptyDescription;
    this.emptyImage = emptyImage;
    this.emptyView = emptyView;
    this.recyclerView = recyclerView;
  }

  /**
   * The implementation stores the handler and requests a rebind so that the delete and cancel
   * buttons pick it up.
   */
  public abstract void setListener(
      RecordListActivity.RecordActionHandler listener);
}
