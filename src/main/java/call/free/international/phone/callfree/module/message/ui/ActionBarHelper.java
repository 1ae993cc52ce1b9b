package call.free.international.phone.callfree.module.message.ui;

import android.view.Menu;

import app.conversation.mode.ItemMode;

/**
 * The action bar of a message list screen: its title, and the menu it shows in normal and edit
 * mode.
 */
public interface ActionBarHelper {

    /** True while the action bar is in its selection (edit) state. */
    boolean isSelectionActive();

    ItemMode getItemMode();

    void setItemMode(ItemMode mode);

    void createMenu(Menu menu);

    void prepareMenu(Menu menu);

    void setTitle(String title);
}
