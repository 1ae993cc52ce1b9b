/*
 * Keeps one recording row's views in step with a RecordInfo and forwards the row's button clicks
 * to a RecordActionHandler. Setters and the observable-change handlers only OR bits into
 * mDirtyFlags and request a rebind; executeBindings later takes and clears those bits, reads the
 * matching RecordInfo observables, re-registers them for change callbacks and updates only the
 * views whose bits were set. The checkbox is two-way, because checkedListener copies its state
 * back into info.checked. The delete, edit and share buttons each get a PositionClickListener, and
 * onItemClick handles the ids 1 to 3 those listeners were built with.
 */
package binding;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableDouble;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.SeekBarBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.dial.record.bean.RecordInfo;

import ui.listener.PositionClickListener;

public class RecordItemBindingImpl extends RecordItemBinding implements PositionClickListener.ItemClickCallback {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the four views that carry no binding tag to slots 15 to 18 of the array filled by
     * mapBindings; the tagged views take slots 0 to 14.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.time_tv_container, 15);
        sViewsWithIds.put(R.id.tv_current_time, 16);
        sViewsWithIds.put(R.id.tv_total_time, 17);
        sViewsWithIds.put(R.id.tv_edit_btn, 18);
    };
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener checkedListener = new androidx.databinding.InverseBindingListener() {
        // Runs when the user toggles the checkbox; it is attached only during a full bind after
        // invalidateAll.
        @Override
        public void onChange() {

                //         is info.checked.set(checkBox.isChecked())
                boolean checkedInfoChecked = checkBox.isChecked();
                // info != null
                boolean infoJavaLangObjectNull = false;
                // info.checked != null
                boolean infoCheckedJavaLangObjectNull = false;
                // info
                call.free.international.phone.callfree.module.dial.record.bean.RecordInfo info = mInfo;
                // info.checked
                androidx.databinding.ObservableBoolean infoChecked = null;



                // The new state is written back only when both info and its checked observable
                // exist; otherwise the toggle is dropped without error.
                infoJavaLangObjectNull = (info) != (null);
                if (infoJavaLangObjectNull) {

                    infoChecked = info.checked;

                    infoCheckedJavaLangObjectNull = (infoChecked) != (null);
                    if (infoCheckedJavaLangObjectNull) {




                        // Setting the observable fires onCheckedChanged, which sets bit 0x200 and
                        // leads to a rebind that pushes the same value back onto the checkbox.
                        infoChecked.set(((boolean) (checkedInfoChecked)));
                    }
                }
        }
    };
    // Group of library supported flags.
    private long mDirtyFlags = -1L;
    // views
    private final android.widget.LinearLayout rootLayout;
    /**
     * Row whose background colour follows info.play_show; it is held here because the base class
     * exposes no field for it.
     */
    private final android.widget.RelativeLayout playRow;
    // listeners
    private final android.view.View.OnClickListener mCallback14;
    /**
     * Listener ids 1, 2 and 3 are wired to the delete, edit and share buttons respectively when
     * all bindings are refreshed.
     */
    private final android.view.View.OnClickListener mCallback13;
    private final android.view.View.OnClickListener mCallback15;

    public RecordItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings fills a 19-slot array from the tagged views and from the id table above, and
        // the private constructor unpacks it.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private RecordItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 10 matches the ten observable slots 0 to 9 that
        // updateRegistration and onFieldChange use.
        super(bindingComponent, root, 10
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.ProgressBar) bindings[8]
            , (androidx.appcompat.widget.AppCompatSeekBar) bindings[12]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[17]
            );
        // Clearing the binding tags leaves each view's tag free once its binding reference has
        // been taken.
        this.checkBox.setTag(null);
        this.statusIcon.setTag(null);
        this.playIcon.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.playRow = (android.widget.RelativeLayout) bindings[1];
        this.playRow.setTag(null);
        this.playLayout.setTag(null);
        this.downloadProgress.setTag(null);
        this.playSeekBar.setTag(null);
        this.downloadLabel.setTag(null);
        this.editButton.setTag(null);
        this.statusLabel.setTag(null);
        this.deleteButton.setTag(null);
        this.nameText.setTag(null);
        this.shareButton.setTag(null);
        this.sizeText.setTag(null);
        setRootTag(root);
        // listeners
        mCallback14 = new PositionClickListener(this, 2);
        // Each listener is built with this binding and its id, so every click from these buttons
        // lands in onItemClick.
        mCallback13 = new PositionClickListener(this, 1);
        mCallback15 = new PositionClickListener(this, 3);
        // Schedules the first full bind so all views and listeners are set before the row is
        // shown.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1000 is the full-refresh bit; assigning it instead of OR-ing loses nothing,
                // because every block tested in executeBindings includes this bit, and on its own
                // it also attaches the checkbox and button listeners.
                mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the listener bit, counts as a pending binding.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Variable id 1 is the RecordInfo and 2 the listener; a value of the wrong type fails the
        // cast with a ClassCastException.
        if (1 == variableId) {
            setRecordInfo((call.free.international.phone.callfree.module.dial.record.bean.RecordInfo) variable);
        }
        else if (2 == variableId) {
            setListener((call.free.international.phone.callfree.module.dial.record.RecordListActivity.RecordActionHandler) variable);
        }
        else {
            // Unknown ids are reported with false so the caller can tell the variable was not
            // applied.
            variableSet = false;
        }
            return variableSet;
    }

    public void setRecordInfo(call.free.international.phone.callfree.module.dial.record.bean.RecordInfo RecordInfo) {
        this.mInfo = RecordInfo;
        synchronized(this) {
            // 0x400 is part of every update mask in executeBindings, so a new RecordInfo refreshes
            // every view and re-registers every observable slot.
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setListener(call.free.international.phone.callfree.module.dial.record.RecordListActivity.RecordActionHandler Listener) {
        this.mListener = Listener;
        synchronized(this) {
            // 0x800 lies outside the 0x17ff mask, so the rebind changes no view; clicks read
            // mListener at the moment they happen.
            mDirtyFlags |= 0x800L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot number passed to updateRegistration, so each case maps one
        // RecordInfo observable to its own dirty bit, as listed in the flag table at the end.
        switch (localFieldId) {
            case 0 :
                return onPlayShowChanged((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onGoneChanged((androidx.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onPlayingChanged((androidx.databinding.ObservableBoolean) object, fieldId);
            case 3 :
                return onPlayProgressChanged((androidx.databinding.ObservableInt) object, fieldId);
            case 4 :
                return onDownloadProgressChanged((androidx.databinding.ObservableInt) object, fieldId);
            case 5 :
                return onEditStatusChanged((androidx.databinding.ObservableBoolean) object, fieldId);
            case 6 :
                return onDisplayNameChanged((androidx.databinding.ObservableField) object, fieldId);
            case 7 :
                return onDownloadStatusChanged((androidx.databinding.ObservableInt) object, fieldId);
            case 8 :
                return onFileSizeChanged((androidx.databinding.ObservableDouble) object, fieldId);
            case 9 :
                return onCheckedChanged((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onPlayShowChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        // Only fieldId 0 marks the bit; any other id is ignored and returns false, so no rebind
        // follows.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onGoneChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onPlayingChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onPlayProgressChanged(androidx.databinding.ObservableInt ObservableInt, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * For example, a change to info.download_progress sets 0x10, and the next pass runs only the
     * 0x1410 blocks, updating just the progress bar.
     */
    private boolean onDownloadProgressChanged(androidx.databinding.ObservableInt ObservableInt, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onEditStatusChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onDisplayNameChanged(androidx.databinding.ObservableField ObservableField, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onDownloadStatusChanged(androidx.databinding.ObservableInt ObservableInt, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onFileSizeChanged(androidx.databinding.ObservableDouble ObservableDouble, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    private boolean onCheckedChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are copied and cleared under the lock, so a change that arrives during this pass
        // sets fresh bits and triggers another pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        RecordInfo info = mInfo;
        int playProgressSafeUnboxPlayProgressGet = 0;
        int downloadProgressSafeUnboxDownloadProgressGet = 0;
        int checkBoxVISIBLEGONE = 0;
        int sizeTextVISIBLEGONE = 0;
        int statusLabelGONEVISIBLE = 0;
        boolean checkedUnboxCheckedInfoCheckedGet = false;
        Drawable statusIconDrawable = null;
        int rootLayoutGONEVISIBLE = 0;
        int playLayoutVISIBLEGONE = 0;
        int infoRecordingDurationInt = 0;
        Drawable playIconDrawable = null;
        int playShowPlayerGrayWhite = 0;
        int downloadProgressVISIBLEGONE = 0;
        String sizeTextAndroidStringKb = null;
        boolean downloading = false;
        String nameTextAndroidStringDownloading = null;

        // 0x17ff covers the observable bits 0 to 9, the info bit 0x400 and the full-refresh bit
        // 0x1000, but not the listener bit 0x800.
        if ((dirtyFlags & 0x17ffL) != 0) {
            if ((dirtyFlags & 0x1401L) != 0) {
                ObservableBoolean playShow = null;
                boolean playShowBool = false;
                if (info != null) {
                    // read info.play_show
                    playShow = info.play_show;
                }
                // Re-points slot 0 at the current play_show observable, so a later change to it
                // calls onFieldChange with id 0.
                updateRegistration(0, playShow);
                if (playShow != null) {
                    // read info.play_show.get()
                    playShowBool = playShow.get();
                }
                if((dirtyFlags & 0x1401L) != 0) {
                    if(playShowBool) {
                            dirtyFlags |= 0x1004000L;
                    }
                    else {
                            dirtyFlags |= 0x802000L;
                    }
                }
                // read play_show ? @color/player_gray : @color/white
                playShowPlayerGrayWhite = getColorFromResource(playRow, playShowBool ? R.color.player_gray : R.color.white);
                // read play_show ? View.VISIBLE : View.GONE
                playLayoutVISIBLEGONE = playShowBool ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0x1402L) != 0) {
                ObservableBoolean gone = null;
                boolean goneBool = false;
                if (info != null) {
                    // read info.gone
                    gone = info.gone;
                }
                updateRegistration(1, gone);
                if (gone != null) {
                    // read info.gone.get()
                    goneBool = gone.get();
                }
                if((dirtyFlags & 0x1402L) != 0) {
                    if(goneBool) {
                            dirtyFlags |= 0x4000000L;
                    }
                    else {
                            dirtyFlags |= 0x2000000L;
                    }
                }
                // read gone ? View.GONE : View.VISIBLE
                rootLayoutGONEVISIBLE = goneBool ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x1404L) != 0) {
                ObservableBoolean isPlaying = null;
                boolean infoIsPlayingGet = false;
                if (info != null) {
                    // read info.is_playing
                    isPlaying = info.is_playing;
                }
                updateRegistration(2, isPlaying);
                if (isPlaying != null) {
                    // read info.is_playing.get()
                    infoIsPlayingGet = isPlaying.get();
                }
                if((dirtyFlags & 0x1404L) != 0) {
                    if(infoIsPlayingGet) {
                            dirtyFlags |= 0x100000000L;
                    }
                    else {
                            dirtyFlags |= 0x80000000L;
                    }
                }
                // read is_playing ? @drawable/ic_pause_black : @drawable/ic_play_arrow_black
                playIconDrawable = AppCompatResources.getDrawable(playIcon.getContext(), infoIsPlayingGet ? R.drawable.ic_pause_black : R.drawable.ic_play_arrow_black);
            }
            if ((dirtyFlags & 0x1408L) != 0) {
                ObservableInt playProgress = null;
                if (info != null) {
                    // read info.play_progress
                    playProgress = info.play_progress;
                }
                updateRegistration(3, playProgress);
                if (playProgress != null) {
                    // read info.play_progress.get()
                    playProgressSafeUnboxPlayProgressGet = playProgress.get();
                }
            }
            if ((dirtyFlags & 0x1410L) != 0) {
                ObservableInt downloadProgress = null;
                if (info != null) {
                    // read info.download_progress
                    downloadProgress = info.download_progress;
                }
                updateRegistration(4, downloadProgress);
                if (downloadProgress != null) {
                    // read info.download_progress.get()
                    downloadProgressSafeUnboxDownloadProgressGet = downloadProgress.get();
                }
            }
            if ((dirtyFlags & 0x1420L) != 0) {
                ObservableBoolean editStatus = null;
                boolean editStatusSafeUnboxEditStatusGet = false;
                if (info != null) {
                    // read info.edit_status
                    editStatus = info.edit_status;
                }
                updateRegistration(5, editStatus);
                if (editStatus != null) {
                    // read info.edit_status.get()
                    editStatusSafeUnboxEditStatusGet = editStatus.get();
                }
                if((dirtyFlags & 0x1420L) != 0) {
                    if(editStatusSafeUnboxEditStatusGet) {
                            dirtyFlags |= 0x10000000L;
                    }
                    else {
                            dirtyFlags |= 0x8000000L;
                    }
                }
                // read edit_status ? View.VISIBLE : View.GONE
                checkBoxVISIBLEGONE = editStatusSafeUnboxEditStatusGet ? View.VISIBLE : View.GONE;
            }
            // 0x14c0 includes the display-name bit 0x40 as well as the status bit 0x80, so a
            // name-only change also enters here to work out whether a download is running.
            if ((dirtyFlags & 0x14c0L) != 0) {
                ObservableInt downloadStatus = null;
                int downloadStatusSafeUnboxDownloadStatusGet = 0;
                if (info != null) {
                    // read info.download_status
                    downloadStatus = info.download_status;
                }
                updateRegistration(7, downloadStatus);
                if (downloadStatus != null) {
                    // read info.download_status.get()
                    downloadStatusSafeUnboxDownloadStatusGet = downloadStatus.get();
                }
                // The status-driven views are recomputed only for a status, info or full change,
                // not for a name-only change.
                if ((dirtyFlags & 0x1480L) != 0) {
                    // read download_status == 3
                    boolean downloaded = downloadStatusSafeUnboxDownloadStatusGet == 3;
                    if((dirtyFlags & 0x1480L) != 0) {
                        if(downloaded) {
                                dirtyFlags |= 0x50000L;
                        }
                        else {
                                dirtyFlags |= 0x28000L;
                        }
                    }
                    // read download_status == 3 ? @drawable/ic_record : @drawable/ic_record_cloud
                    statusIconDrawable = downloaded ? AppCompatResources.getDrawable(statusIcon.getContext(), R.drawable.ic_record) : AppCompatResources.getDrawable(statusIcon.getContext(), R.drawable.ic_record_cloud);
                    // read download_status == 3 ? View.VISIBLE : View.GONE
                    sizeTextVISIBLEGONE = downloaded ? View.VISIBLE : View.GONE;
                }
                // read download_status == 2
                downloading = downloadStatusSafeUnboxDownloadStatusGet == 2;
                if((dirtyFlags & 0x1480L) != 0) {
                    if(downloading) {
                            dirtyFlags |= 0x500000L;
                    }
                    else {
                            dirtyFlags |= 0x280000L;
                    }
                }
                // the display name is only read while no download is running
                if((dirtyFlags & 0x14c0L) != 0) {
                    if(downloading) {
                            dirtyFlags |= 0x40000000L;
                    }
                    else {
                            dirtyFlags |= 0x20000000L;
                    }
                }
                // Status 2 shows the download progress bar and hides both labels; any other
                // status, such as 0 or 3, hides the bar and shows the labels.
                if ((dirtyFlags & 0x1480L) != 0) {
                    // read download_status == 2 ? View.VISIBLE : View.GONE
                    downloadProgressVISIBLEGONE = downloading ? View.VISIBLE : View.GONE;
                    // read download_status == 2 ? View.GONE : View.VISIBLE
                    statusLabelGONEVISIBLE = downloading ? View.GONE : View.VISIBLE;
                }
            }
            if ((dirtyFlags & 0x1500L) != 0) {
                ObservableDouble fileSize = null;
                if (info != null) {
                    // read info.file_size
                    fileSize = info.file_size;
                }
                // Example: a file size of 12.5 produces "12.5" followed by the kb string, and a
                // missing observable gives "0.0" followed by it.
                updateRegistration(8, fileSize);
                // read info.file_size.get() + @string/kb
                sizeTextAndroidStringKb = (fileSize != null ? fileSize.get() : 0.0) + sizeText.getResources().getString(R.string.kb);
            }
            if ((dirtyFlags & 0x1400L) != 0) {
                // read Long.valueOf(info.RecordingDuration).intValue()
                infoRecordingDurationInt = Long.valueOf(info != null ? info.RecordingDuration : 0L).intValue();
            }
            if ((dirtyFlags & 0x1600L) != 0) {
                ObservableBoolean checked = null;
                if (info != null) {
                    // read info.checked
                    checked = info.checked;
                }
                // A missing RecordInfo or observable leaves the checkbox unchecked on the next
                // update.
                updateRegistration(9, checked);
                if (checked != null) {
                    // read info.checked.get()
                    checkedUnboxCheckedInfoCheckedGet = checked.get();
                }
            }
        }
        // Bit 0x20000000 is set above only when no download is running, so the display name is
        // read and its slot re-registered only in that case.
        if ((dirtyFlags & 0x20000000L) != 0) {
            ObservableField<String> infoDisplayName = null;
            if (info != null) {
                // read info.display_nameObserver
                infoDisplayName = info.display_nameObserver;
            }
            updateRegistration(6, infoDisplayName);
            if (infoDisplayName != null) {
                // read info.display_nameObserver.get()
                nameTextAndroidStringDownloading = infoDisplayName.get();
            }
        }
        // read download_status == 2 ? @string/downloading : info.display_nameObserver.get()
        boolean nameTextChanged = (dirtyFlags & 0x14c0L) != 0;
        // While downloading, the fixed downloading string replaces the display name; otherwise the
        // name read above, or null, is shown.
        if (nameTextChanged) {
            if (downloading) {
                nameTextAndroidStringDownloading = nameText.getResources().getString(R.string.downloading);
            }
        }
        else {
            nameTextAndroidStringDownloading = null;
        }

        if ((dirtyFlags & 0x1600L) != 0) {
            // Pushing the observable's value here closes the two-way loop started by
            // checkedListener.
            CompoundButtonBindingAdapter.setChecked(this.checkBox, checkedUnboxCheckedInfoCheckedGet);
        }
        if ((dirtyFlags & 0x1420L) != 0) {
            this.checkBox.setVisibility(checkBoxVISIBLEGONE);
        }
        if ((dirtyFlags & 0x1000L) != 0) {
            // Listeners are attached only on a full refresh, since they never depend on info or
            // the listener field.
            CompoundButtonBindingAdapter.setListeners(this.checkBox, null, checkedListener);
            this.editButton.setOnClickListener(mCallback14);
            this.deleteButton.setOnClickListener(mCallback13);
            this.shareButton.setOnClickListener(mCallback15);
        }
        if ((dirtyFlags & 0x1480L) != 0) {
            ImageViewBindingAdapter.setImageDrawable(this.statusIcon, statusIconDrawable);
            this.downloadProgress.setVisibility(downloadProgressVISIBLEGONE);
            // The download label and the status label share one visibility value, so both hide
            // while a download runs.
            this.downloadLabel.setVisibility(statusLabelGONEVISIBLE);
            this.statusLabel.setVisibility(statusLabelGONEVISIBLE);
            this.sizeText.setVisibility(sizeTextVISIBLEGONE);
        }
        if ((dirtyFlags & 0x1404L) != 0) {
            ImageViewBindingAdapter.setImageDrawable(this.playIcon, playIconDrawable);
        }
        if ((dirtyFlags & 0x1402L) != 0) {
            this.rootLayout.setVisibility(rootLayoutGONEVISIBLE);
        }
        if ((dirtyFlags & 0x1401L) != 0) {
            // The resolved colour is wrapped in a drawable so it can be set as the row background.
            ViewBindingAdapter.setBackground(this.playRow, Converters.convertColorToDrawable(playShowPlayerGrayWhite));
            this.playLayout.setVisibility(playLayoutVISIBLEGONE);
        }
        if ((dirtyFlags & 0x1410L) != 0) {
            this.downloadProgress.setProgress(downloadProgressSafeUnboxDownloadProgressGet);
        }
        if ((dirtyFlags & 0x1400L) != 0) {
            // The maximum is applied before the progress in the same pass, so a new progress value
            // is not clamped against an outdated maximum.
            this.playSeekBar.setMax(infoRecordingDurationInt);
        }
        if ((dirtyFlags & 0x1408L) != 0) {
            SeekBarBindingAdapter.setProgress(this.playSeekBar, playProgressSafeUnboxPlayProgressGet);
        }
        if (nameTextChanged) {
            // Updated whenever the name, status or info changes, so the text switches as soon as a
            // download starts or ends.
            TextViewBindingAdapter.setText(this.nameText, nameTextAndroidStringDownloading);
        }
        if ((dirtyFlags & 0x1500L) != 0) {
            TextViewBindingAdapter.setText(this.sizeText, sizeTextAndroidStringKb);
        }
    }
    // callback impls
    @Override
    public final void onItemClick(int callbackId, android.view.View callbackArg_0) {
        // localize variables for thread safety
        // listener
        call.free.international.phone.callfree.module.dial.record.RecordListActivity.RecordActionHandler listener = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull = false;
        // info
        call.free.international.phone.callfree.module.dial.record.bean.RecordInfo info = mInfo;



        // All three ids make the same call, so the handler tells delete, edit and share apart by
        // the clicked view; with no listener the click is ignored, and any other id does nothing.
        switch(callbackId) {
            case 1: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {


                    listener.onItemAction(callbackArg_0, info);
                }
                break;
            }
            case 2: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {


                    listener.onItemAction(callbackArg_0, info);
                }
                break;
            }
            case 3: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {


                    listener.onItemAction(callbackArg_0, info);
                }
                break;
            }
        }
    }
    // dirty flag
    /* flag mapping
        flag 0 (0x1L): info.play_show
        flag 1 (0x2L): info.gone
        flag 2 (0x4L): info.is_playing
        flag 3 (0x8L): info.play_progress
        flag 4 (0x10L): info.download_progress
        flag 5 (0x20L): info.edit_status
        flag 6 (0x40L): info.display_nameObserver
        flag 7 (0x80L): info.download_status
        flag 8 (0x100L): info.file_size
        flag 9 (0x200L): info.checked
        flag 10 (0x400L): info
        flag 11 (0x800L): listener
        flag 12 (0x1000L): null
    flag mapping end*/
}
