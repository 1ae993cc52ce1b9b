/*
 * Keeps the current ItemMode, starting in normal, and maps it onto the menu. setItemMode
 * invalidates the options menu, so the activity's prepare step calls prepareMenu again and the two
 * push items follow the new mode. Works with any Activity, but the up button and the action-bar
 * title need an AppCompatActivity with a support action bar.
 */
package call.free.international.phone.callfree.module.message.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.conversation.mode.ItemMode;

import call.free.international.phone.call.R;

/**
 * Action bar of the push message list: an up button and the title, plus the select-all and
 * delete items, which show only in edit mode.
 */
public class MenuHelper implements ActionBarHelper {

    private final Activity activity;
    private ItemMode itemMode = ItemMode.normal;

    public MenuHelper(Activity activity) {
        this.activity = activity;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private ActionBar getActionBar() {
        if (activity instanceof AppCompatActivity) {
            return ((AppCompatActivity) activity).getSupportActionBar();
        }
        // Null for a plain Activity, or when getSupportActionBar gives none; every caller checks
        // for it.
        return null;
    }

    @Override
    public boolean isSelectionActive() {
        return itemMode == ItemMode.edit;
    }

    @Override
    public ItemMode getItemMode() {
        return itemMode;
    }

    /**
     * The menu is rebuilt for the new mode.
     */
    @Override
    public void setItemMode(ItemMode mode) {
        itemMode = mode;
        activity.invalidateOptionsMenu();
    }

    @Override
    public void createMenu(Menu menu) {
        // Nothing is inflated here: the items must already be in the menu, and only their
        // visibility is set, as prepareMenu does.
        prepareMenu(menu);
    }

    @Override
    public void prepareMenu(Menu menu) {
        boolean edit = itemMode == ItemMode.edit;
        // An item missing from the menu is skipped rather than failing.
        MenuItem selectItem = menu.findItem(R.id.push_menu_select_item);
        if (selectItem != null) {
            selectItem.setVisible(edit);
        }
        MenuItem deleteItem = menu.findItem(R.id.push_menu_delete_item);
        if (deleteItem != null) {
            deleteItem.setVisible(edit);
        }
    }

    @Override
    public void setTitle(String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            activity.setTitle(title);
        }
    }
}
