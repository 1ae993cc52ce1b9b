/*
 * Holds one recording list row built through data binding. It caches four text views found by id,
 * so they are looked up once per holder. getBinding exposes the binding so callers can set layout
 * variables.
 */
package call.free.international.phone.callfree.module.dial.record;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import call.free.international.phone.call.R;

public class RecordViewHolder extends RecyclerView.ViewHolder {
    public TextView tvDate;
    public TextView tvDuration;
    public TextView tvTotalTime;
    public TextView tvCurrentTime;
    private ViewDataBinding binding;

    public RecordViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        View root = binding.getRoot();
        this.binding = binding;
        // findViewById returns null for any id missing from the bound layout, which leaves that
        // field null.
        tvDate = (TextView) root.findViewById(R.id.tv_date);
        tvDuration = (TextView) root.findViewById(R.id.tv_duration);
        tvTotalTime = (TextView) root.findViewById(R.id.tv_total_time);
        tvCurrentTime = (TextView) root.findViewById(R.id.tv_current_time);
    }

    public ViewDataBinding getBinding() {
        return binding;
    }
}
