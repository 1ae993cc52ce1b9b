/*
 * Supplies the view drawn as the header for an item position.
 */
package app.ui.header;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface HeaderViewProvider {

    View getHeaderView(RecyclerView parent, int itemPosition);

}
