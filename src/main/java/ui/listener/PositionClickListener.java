/*
 * Binds a fixed position to a click listener, so each click forwards that position and the clicked
 * view to an ItemClickCallback.
 */
package ui.listener;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {

    final ItemClickCallback callback;

    final int position;

    public PositionClickListener(ItemClickCallback listener, int pos) {
        callback = listener;
        position = pos;
    }

    @Override
    public void onClick(View view) {
        callback.onItemClick(position, view);
    }


    public interface ItemClickCallback {
        void onItemClick(int pos, View view);
    }

}
