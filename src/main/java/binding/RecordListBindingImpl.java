/*
 * Binds a RecordActionHandler to the record list screen's delete and cancel buttons. setListener
 * and invalidateAll set a dirty bit and request a rebind; executeBindings then wraps the handler
 * in one reusable DeleteClickListener and attaches it to both buttons, or clears both click
 * listeners when the handler is null. No observable fields are tracked, so onFieldChange always
 * reports no change.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import call.free.international.phone.call.R;

public class RecordListBindingImpl extends RecordListBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.recycler_view, 3);
        sViewsWithIds.put(call.free.international.phone.call.R.id.empty_view, 4);
        sViewsWithIds.put(call.free.international.phone.call.R.id.empty_img, 5);
        sViewsWithIds.put(call.free.international.phone.call.R.id.empty_des, 6);
        sViewsWithIds.put(call.free.international.phone.call.R.id.delete_layout, 7);
    };
    // views
    private final android.widget.LinearLayout rootLayout;
    // listeners
    private DeleteClickListener clickListener;
    // Group of library supported flags.
    private long mDirtyFlags = -1L;

    public RecordListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings fills an eight-slot array: the tagged views take slots 0 to 2 and the id
        // table above places the other views in slots 3 to 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private RecordListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 matches onFieldChange, which has no observables to handle.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.RelativeLayout) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[3]
            );
        this.deleteButton.setTag(null);
        this.cancelButton.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-refresh bit; executeBindings tests 0x3, so either this bit or a
                // listener change rebinds the buttons.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (2 == variableId) {
            setListener((call.free.international.phone.callfree.module.dial.record.RecordListActivity.RecordActionHandler) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setListener(call.free.international.phone.callfree.module.dial.record.RecordListActivity.RecordActionHandler Listener) {
        this.mListener = Listener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Property id 2 is the same id that setVariable accepts for the listener.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        call.free.international.phone.callfree.module.dial.record.RecordListActivity.RecordActionHandler listener = mListener;
        android.view.View.OnClickListener listenerDeleteButtonVoidListener = null;

        if ((dirtyFlags & 0x3L) != 0) {
                if (listener != null) {
                    // one shared click listener serves both buttons
                    if (clickListener == null) {
                        clickListener = new DeleteClickListener();
                    }
                    // With a non-null listener, setListener returns the same shared instance, now
                    // pointing at the new handler; a null handler leaves the local null, so both
                    // buttons lose their click listener.
                    listenerDeleteButtonVoidListener = clickListener.setListener(listener);
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.deleteButton.setOnClickListener(listenerDeleteButtonVoidListener);
            this.cancelButton.setOnClickListener(listenerDeleteButtonVoidListener);
        }
    }
    // Listener Stub Implementations
    public static class DeleteClickListener implements android.view.View.OnClickListener{
        private call.free.international.phone.callfree.module.dial.record.RecordListActivity.RecordActionHandler value;
        /**
         * Returns this for a non-null handler and null otherwise, so the result can go straight to
         * setOnClickListener.
         */
        public DeleteClickListener setListener(call.free.international.phone.callfree.module.dial.record.RecordListActivity.RecordActionHandler value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Delete and cancel clicks both reach onActionClick with the clicked view, so the
            // handler tells them apart by that view.
            this.value.onActionClick(arg0); 
        }
    }
    // dirty flag
    /* flag mapping
        flag 0 (0x1L): listener
        flag 1 (0x2L): null
    flag mapping end*/
}
