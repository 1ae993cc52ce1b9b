/*
 * Shows a grid of three composer shortcuts for emoji settings, the signature and the clipboard,
 * each with a red dot whose on/off state is kept in shared preferences. The constructor builds the
 * item list from defaultMenu. onFinishInflate then attaches MenuAdapter and ItemClickHandler to
 * the grid, and every adapter refresh first re-reads the red-dot flags. A click clears that item's
 * flag and redraws. It then starts the EmojiManagerActivity, asks the listener from
 * setInputActionListener to show the clipboard, or opens the signature editing dialog.
 */
package com.prinono.callfree.modules.msg.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import call.free.international.phone.call.R;

import analytics.event.log.EventLogger;
import com.prinono.callfree.external.widget.materialdialogs.MaterialDialog;
import com.prinono.callfree.util.AppHelper;
import com.prinono.callfree.util.AppPreferences;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconEditText;
import com.prinono.callfree.modules.msg.settings.emoji.EmojiBasicAdapter;

import java.util.ArrayList;
import java.util.List;

public class AttachmentPopup extends FrameLayout {
    private Context context;
    private List<MenuItem2> menuItems = new ArrayList<>();
    /**
     * Grid order follows this array, not the enum's declaration order, so the cells read Emoji,
     * Signature, Clipboard.
     */
    private TopMenuSetting[] defaultMenu = {TopMenuSetting.Emoji, TopMenuSetting.Signature, TopMenuSetting.Clipboard};
    MenuAdapter adapter;
    private GridView gridView;
    private AttachmentViewContainer.AttachmentActionListener inputActionListener;
    private ItemClickHandler itemClickHandler = new ItemClickHandler();

    public AttachmentPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Runs before onFinishInflate, so menuItems is already filled when the adapter that reads
        // it is created.
        initMenuItems();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // adapter exists only after onFinishInflate, so this view must come from XML inflation.
        // The overridden notify re-reads red-dot flags, so flags changed while the view was
        // detached show up when it is attached again.
        adapter.notifyDataSetChanged();  // refresh menu items;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        gridView = (GridView) findViewById(R.id.top_menu_grid_view);
        adapter = new MenuAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickHandler);

    }

    public void setInputActionListener(AttachmentViewContainer.AttachmentActionListener actionListener) {
        inputActionListener = actionListener;
    }

    private void initMenuItems() {
        for (TopMenuSetting item : defaultMenu) {
            // Every item starts without a red dot; the stored flag is applied by refreshRedDots on
            // the first adapter refresh.
            MenuItem2 menuItem = new MenuItem2(item, item.getIconRes(), getContext().getString(item.getTitleRes()), false);
            menuItems.add(menuItem);
        }
    }

    /**
     * The key is the prefix plus the enum constant's name, e.g. pref_attach_red_Clipboard; a
     * missing key reads as false, which means no dot.
     */
    private void refreshRedDots() {
        SharedPreferences preferences = AppPreferences.getInstance().getPreferences();
        for (MenuItem2 menuItem : menuItems) {
            menuItem.showRedDot = preferences.getBoolean("pref_attach_red_" + menuItem.setting, false);
        }
    }

    /**
     * Builds the dialog with a SignatureDialogCallback, centres its window and shows it. The edit
     * field then gets the current emoji style and the saved signature, so the user edits the
     * existing text rather than starting blank.
     */
    public void showSignatureDialog(Context context) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this.getContext());
        builder.m(R.string.signature_edit_title);
        builder.c(R.layout.text_in_preview_dialog);
        builder.l(R.string.dialog_save);
        builder.f(R.string.dialog_cancel);
        builder.o(R.color.black_87_alpha);
        builder.a(new SignatureDialogCallback(this));
        MaterialDialog materialDialog = builder.a();
        WindowManager.LayoutParams layoutParams = materialDialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        materialDialog.show();
        EmojiconEditText view = (EmojiconEditText) materialDialog.b();
        view.setmEmojiStyle(AppHelper.getEmojiStyle(getContext()));
        view.setText(MessagingPreferenceActivity.getSignature(getContext()));
        view.setHint(R.string.setting_signature_content);
    }

    /**
     * Each constant pairs a drawable with a title string; for Signature, getView chooses the icon
     * itself based on whether a signature is saved.
     */
    public enum TopMenuSetting {
        Clipboard(R.drawable.ic_panel_clipboard, R.string.attachment_clipboard_title),
        Emoji(R.drawable.ic_panel_plugin, R.string.attachment_emoji_title),
        Signature(R.drawable.ic_panel_signature02, R.string.setting_signature_title);

        private int iconRes, titleRes;

        TopMenuSetting(int iconRes, final int titleRes) {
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
     * Per-cell model: setting identifies the action and never changes, while showRedDot is
     * rewritten on each refresh.
     */
    private class MenuItem2 {
        int iconRes;
        String titleText;
        boolean showRedDot;
        final TopMenuSetting setting;

        MenuItem2(final TopMenuSetting setting, final int resId, final String title, final boolean isShowRedDot) {
            this.setting = setting;
            this.iconRes = resId;
            this.titleText = title;
            this.showRedDot = isShowRedDot;
        }
    }

    private static class MenuItemHolder {
        TextView title;
        ImageView icon;
        ImageView redDot;
    }

    class MenuAdapter extends BaseAdapter {

        private MenuAdapter() {}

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
            // The item id is the stored drawable id; the three settings use different drawables,
            // so their ids are distinct.
            return menuItems.get(position).iconRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItemHolder holder;
            if (convertView == null) {
                // Holder pattern: child views are looked up once per inflated cell and cached in
                // its tag, so recycled cells skip findViewById.
                convertView = LayoutInflater.from(context).inflate(R.layout.attachment_view_grid_item, null, false);
                holder = new MenuItemHolder();
                holder.title = (TextView) convertView.findViewById(R.id.top_menu_title);
                holder.icon = (ImageView) convertView.findViewById(R.id.top_menu_icon);
                holder.redDot = (ImageView) convertView.findViewById(R.id.top_menu_red_point);
                convertView.setTag(holder);
            } else
                holder = (MenuItemHolder) convertView.getTag();
            holder.title.setText(menuItems.get(position).titleText);

            // The signature icon is read fresh from the saved signature on each bind instead of
            // from iconRes: one drawable when text is saved, the other when it is empty.
            if (menuItems.get(position).setting == TopMenuSetting.Signature) {
                if (!TextUtils.isEmpty(MessagingPreferenceActivity.getSignature
                        (AttachmentPopup.this.getContext()))) {
                    holder.icon.setImageResource(R.drawable.ic_panel_signature01);
                } else {
                    holder.icon.setImageResource(R.drawable.ic_panel_signature02);
                }
            } else {
                holder.icon.setImageResource(menuItems.get(position).iconRes);
            }
            holder.icon.setTag(menuItems.get(position).setting);
            if (menuItems.get(position).showRedDot)
                holder.redDot.setVisibility(View.VISIBLE);
            else
                holder.redDot.setVisibility(View.GONE);
            // Cell width is a quarter of the screen width less 40 pixels, e.g. on a
            // 1080-pixel-wide screen (1080 - 40) / 4 = 260 pixels; the height comes from a
            // dimension resource.
            int width = (getResources().getDisplayMetrics().widthPixels - 40) / 4;
            int height = getResources().getDimensionPixelSize(R.dimen.attachment_popup_item_height);
            convertView.setLayoutParams(new AbsListView.LayoutParams(width, height));
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            refreshRedDots();
            super.notifyDataSetChanged();
        }
    }

    private class ItemClickHandler implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = null;
            TopMenuSetting setting = menuItems.get(position).setting;
            // commit() writes synchronously, so the refresh on the next line already reads false
            // and hides this item's dot.
            AppPreferences.getInstance().getPreferences().edit().putBoolean("pref_attach_red_" + setting, false).commit();
            adapter.notifyDataSetChanged();// refresh menu items
            switch (setting) {
                case Emoji:
                    // Explicit intent by class name; the extra carries the ordinal of
                    // EmojiSettingPage.emoji under the key target_page_index.
                    intent = new Intent();
                    intent.setClassName(getContext(), "com.prinono.callfree.modules.msg.settings.emoji.EmojiManagerActivity");
                    intent.putExtra("target_page_index", EmojiBasicAdapter.EmojiSettingPage.emoji.ordinal());
                    break;
                case Clipboard:
                    EventLogger.logEvent(context, "comp_attach_clip");
                    // setInputActionListener must have been called first; with no listener this
                    // call throws NullPointerException.
                    inputActionListener.onAttachmentAction(UIConstant.AttachmentType.ATTACHMENT, UIConstant.AttachmentAction.SHOW_CLIPBOARD);
                    break;
                case Signature:
                    EventLogger.logEvent(context, "comp_attach_sign");
                    showSignatureDialog(context);
                    break;
                default:
                    break;
            }
            // Only the Emoji case creates an intent; the other branches act in place.
            // FLAG_ACTIVITY_SINGLE_TOP lets an instance already at the top of the task receive the
            // intent instead of a new one being created.
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                AttachmentPopup.this.getContext().startActivity(intent);
            }
        }
    }
}
