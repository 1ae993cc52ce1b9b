/*
 * Abstract base for a recording row's binding: it holds final references to seventeen of the row's
 * views, assigned once in the constructor, plus the RecordInfo and RecordActionHandler that a
 * subclass binds into those views. Callers read the public view fields directly, while mInfo and
 * mListener are left to the subclass's setters and bind logic.
 */
package binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.databinding.ViewDataBinding;

import call.free.international.phone.callfree.module.dial.record.RecordListActivity;
import call.free.international.phone.callfree.module.dial.record.bean.RecordInfo;

public abstract class RecordItemBinding extends ViewDataBinding {
  public final AppCompatCheckBox checkBox;

  public final ImageView statusIcon;

  public final ImageView playIcon;

  public final LinearLayout playLayout;

  public final ProgressBar downloadProgress;

  public final AppCompatSeekBar playSeekBar;

  public final LinearLayout timeContainer;

  public final TextView currentTime;

  public final TextView downloadLabel;

  public final TextView editButton;

  public final TextView statusLabel;

  public final ImageView deleteButton;

  public final TextView durationText;

  public final TextView nameText;

  public final TextView shareButton;

  public final TextView sizeText;

  public final TextView editLabel;

  /**
   * Receives the row's button actions; stays null until a subclass setter assigns it.
   */
  protected RecordListActivity.RecordActionHandler mListener;

  /**
   * The record whose observable fields the subclass reads when it binds; stays null until
   * assigned.
   */
  protected RecordInfo mInfo;

  protected RecordItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatCheckBox checkBox, ImageView statusIcon, ImageView playIcon, LinearLayout playLayout,
      ProgressBar downloadProgress, AppCompatSeekBar playSeekBar, LinearLayout timeContainer,
      TextView currentTime, TextView downloadLabel, TextView editButton, TextView statusLabel,
      ImageView deleteButton, TextView durationText, TextView nameText, TextView shareButton,
      TextView sizeText, TextView editLabel) {
    // _localFieldCount tells the base class how many observable slots to reserve for change
    // tracking; each view argument is stored under the field of the same position in the parameter
    // list.
    super(_bindingComponent, _root, _localFieldCount);
    this.checkBox = checkBox;
    this.statusIcon = statusIcon;
    this.playIcon = playIcon;
    this.playLayout = playLayout;
    this.downloadProgress = downloadProgress;
    this.playSeekBar = playSeekBar;
    this.timeContainer = timeContainer;
    this.currentTime = currentTime;
    this.downloadLabel = downloadLabel;
    this.editButton = editButton;
    this.statusLabel = statusLabel;
    this.deleteButton = deleteButton;
    this.durationText = durationText;
    this.nameText = nameText;
    this.shareButton = shareButton;
    this.sizeText = sizeText;
    this.editLabel = editLabel;
  }
}
