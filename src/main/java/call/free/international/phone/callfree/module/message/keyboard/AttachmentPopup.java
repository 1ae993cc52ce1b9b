/*
 * Builds a grid panel of attachment actions and turns a tap into one of three results: an activity
 * launch for emoji, a signature edit dialog, or a clipboard request passed to the input listener.
 * Each time notifyDataSetChanged runs, the adapter re-reads the red-dot flags from AppPrefs. So
 * attaching to a window, tapping a cell and saving a signature all refresh the badges and the
 * signature icon. onFinishInflate must run before onAttachedToWindow or any click, since both use
 * gridAdapter.
 */
package call.free.international.phone.callfree.module.message.keyboard;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import action.ActionCommand;
import action.ActionTarget;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.activity.MessagingPreferenceActivity;
import call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion.EmojiconEditText;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.EmojiUtils;
import dialog.MaterialDialog;
import emoji.settings.EmojiStylePagerAdapter;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AttachmentPopup extends FrameLayout {
    private ItemClickListener itemClickListener = new ItemClickListener();
    private GridView gridView;
    private GridAdapter gridAdapter;
    private List<MenuItem2> menuItems = new ArrayList<MenuItem2>();
    /**
     * The order of this array sets the grid order (Emoji, Signature, Clipboard), not the order in
     * which the enum declares its constants.
     */
    private AttachmentType[] menuTypes = {AttachmentType.Emoji, AttachmentType.Signature, AttachmentType.Clipboard};

    /**
     * Kept from the constructor and used to inflate grid cells and to open the signature dialog.
     */
    private Context context;

    /**
     * Opens a dialog filled with the stored signature. Saving writes the text back and refreshes
     * the grid, so the Signature cell switches to the icon that matches whether a signature now
     * exists.
     */
    public void showSignatureDialog(Context context) {
        MaterialDialog dialog = new MaterialDialog.DialogBuilder(getContext())
                .title(R.string.signature_edit_title)
                .customView(R.layout.text_in_preview_dialog)
                .positiveText(R.string.dialog_save)
                .negativeText(R.string.dialog_cancel)
                .backgroundColor(R.color.black_87_alpha)
                .callback(new MaterialDialog.DialogButtonListener() {
                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        // The dialog's custom view is itself the EditText from
                        // text_in_preview_dialog, as this cast and the later EmojiconEditText cast
                        // require.
                        Editable text = ((EditText) materialDialog.getCustomView()).getText();
                        MessagingPreferenceActivity.saveSignature(getContext(), text.toString());
                        materialDialog.dismiss();
                        // Rebuilds the cells so getView re-checks the stored signature and picks
                        // the matching icon.
                        gridAdapter.notifyDataSetChanged();
                    }
                })
                .build();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity= Gravity.CENTER;
        dialog.show();
        EmojiconEditText editText = (EmojiconEditText) dialog.getCustomView();
        // Applies the user's emoji style to the field, then fills in the saved signature, with the
        // hint showing when it is empty.
        editText.setmEmojiStyle(EmojiUtils.getEmojiStyle(getContext()));
        editText.setText(MessagingPreferenceActivity.getSignature(getContext()));
        editText.setHint(R.string.setting_signature_content);
    }

    /**
     * Each type pairs a grid icon with a title string. For Signature this icon is only the
     * starting value, because getView picks the icon from the stored signature.
     */
    public enum AttachmentType {
        Clipboard(R.mipmap.ic_panel_clipboard, R.string.attachment_clipboard_title),
        Emoji(R.mipmap.ic_panel_plugin, R.string.attachment_emoji_title),
        Signature(R.mipmap.ic_panel_signature02, R.string.setting_signature_title);

        private int iconRes;
        private int titleRes;

        private AttachmentType(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

    }

    /**
     * Per-cell state. showRedDot is overwritten from prefs on every refresh, and iconRes also
     * serves as the adapter's item id.
     */
    private class MenuItem2 {
        final AttachmentType type;
        int iconRes;
        String title;
        boolean showRedDot;

        MenuItem2(AttachmentType type, int iconRes, String title, boolean showRedDot) {
            this.type = type;
            this.iconRes = iconRes;
            this.title = title;
            this.showRedDot = showRedDot;
        }
    }

    public AttachmentPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        buildMenuItems();
    }

    /**
     * Runs once from the constructor, so each title string is resolved one time and stored in its
     * item.
     */
    private void buildMenuItems() {
        for (AttachmentType type : menuTypes) {
            int icon = type.getIconRes();
            String title = getContext().getString(type.getTitleRes());
            MenuItem2 item = new MenuItem2(type, icon, title, false);
            menuItems.add(item);
        }
    }


    private void readRedDotPrefs() {
        for (MenuItem2 item : menuItems) {
            // The key is the prefix plus the enum name, e.g. "pref_attach_red_Emoji". A missing
            // key reads as false, which means no dot. The click handler clears this same key.
            boolean isRedShow = AppPrefs.getInstance().getBoolean("pref_attach_red_" + item.type, false);
            item.showRedDot = isRedShow;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes on every attach, so dots and the signature icon reflect pref changes made
        // while the panel was detached.
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain this grid id. The adapter is created here, not in the
        // constructor, because children exist only after inflation.
        gridView = (GridView) findViewById(R.id.top_menu_grid_view);
        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(itemClickListener);
    }

    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The icon resource doubles as a stable id, one per type.
            return menuItems.get(position).iconRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled cell keeps its ViewHolder in the tag, so child lookups happen only when a
            // new cell is inflated.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.attachment_view_grid_item, null, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.top_menu_title);
                holder.iconView = (ImageView) convertView.findViewById(R.id.top_menu_icon);
                holder.redDotView = (ImageView) convertView.findViewById(R.id.top_menu_red_point);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleView.setText(menuItems.get(position).title);
            // Signature shows signature01 when a non-empty signature is stored and signature02
            // otherwise. Every other type uses its enum icon.
            if (menuItems.get(position).type == AttachmentType.Signature) {
                if (!TextUtils.isEmpty(MessagingPreferenceActivity.getSignature(getContext()))) {
                    holder.iconView.setImageResource(R.mipmap.ic_panel_signature01);
                } else {
                    holder.iconView.setImageResource(R.mipmap.ic_panel_signature02);
                }
            } else {
                holder.iconView.setImageResource(menuItems.get(position).iconRes);
            }
            holder.iconView.setTag(menuItems.get(position).type);
            if ( menuItems.get(position).showRedDot) {
                holder.redDotView.setVisibility(View.VISIBLE);
            } else {
                holder.redDotView.setVisibility(View.GONE);
            }

            // Cell width is screen width minus 40 px, split across 4 fixed columns. For example,
            // (1080 − 40) / 4 = 260 px. Integer division drops any remainder.
            int attachment_grid_column = 4, spacePixel = 40;
            int width= (getResources().getDisplayMetrics().widthPixels - spacePixel) / attachment_grid_column;
            int height = getResources().getDimensionPixelSize(R.dimen.attachment_popup_item_height);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
            convertView.setLayoutParams(params);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Flags are read before super so that cells rebuilt by the refresh see the current
            // pref values.
            readRedDotPrefs();
            super.notifyDataSetChanged();
        }
    }

    private static class ViewHolder {
        TextView titleView;
        ImageView iconView;
        ImageView redDotView;

    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // position indexes menuItems, which follows the menuTypes order.
            AttachmentType type = menuItems.get(position).type;

            // The red dot is cleared in prefs and redrawn before the action runs, so it disappears
            // even when the action opens a dialog.
            AppPrefs.getInstance().putBoolean2("pref_attach_red_" + type, false);
            gridAdapter.notifyDataSetChanged();
            Intent intent = null;
            // Only Emoji builds an intent. Signature and Clipboard are handled here and leave
            // intent null, so the launch below is skipped.
            switch (type) {
                case Emoji:
                    intent = new Intent();
                    intent.setClassName(getContext(),"call.free.international.phone.callfree.module.message.emoji.EmojiManagerActivity");
                    // Tells the emoji manager which tab to open, passed as the tab's ordinal.
                    intent.putExtra("target_page_index",
                            EmojiStylePagerAdapter.EmojiTab.emoji.ordinal());
                    break;
                case Signature:
                    showSignatureDialog(context);
                    break;
                case Clipboard:
                    // Requires setInputActionListener to have been called beforehand, since
                    // inputListener is used directly.
                    inputListener.onAction(ActionTarget.ATTACHMENT, ActionCommand.SHOW_CLIPBOARD);
                    break;
            }

            if (intent != null) {
                // SINGLE_TOP reuses the emoji manager if it is already on top instead of stacking
                // another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                safeStartActivity(getContext(), intent);
            }
        }

        // Logs the call, then starts the activity unless the intent is null
        public static void safeStartActivity(Context context, Intent intent) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            context.startActivity(intent);
        }

    }

    /**
     * Receives clipboard requests from the grid. It stays null until setInputActionListener is
     * called.
     */
    private AttachmentViewContainer.InputListener inputListener;

    public void setInputActionListener(AttachmentViewContainer.InputListener inputListener) {
        this.inputListener = inputListener;
    }

}
