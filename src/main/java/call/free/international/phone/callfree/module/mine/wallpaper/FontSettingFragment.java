/*
 * Lets the user choose the font for message bubbles. A horizontal strip lists an "add" tile, the
 * default font and any built-in or user-added fonts, and a list above it shows sample incoming and
 * outgoing messages. Each strip entry is a DraftData whose threadId holds a GRID_TYPE code and
 * whose locked flag marks the selected font; recipients and body carry the font path and package.
 * The strip is rebuilt from the two fixed entries plus a JSON file in private app storage when the
 * view is created, and each selection or removal rewrites that file and two default
 * SharedPreferences keys. New fonts arrive from a picker activity through onActivityResult, and a
 * long press switches the strip into a delete mode.
 */
package call.free.international.phone.callfree.module.mine.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.BaseFragment;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.mine.fontpicker.FontPickerActivity;
import call.free.international.phone.callfree.module.widgets.twowayviews.TwoWayView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import constants.PermissionConstants;

import app.messaging.DraftData;
import app.messaging.SmsMessage2;

import font.FontLoader;
import analytics.Analytics;
import recycler.ItemClickSupport;
import toast.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FontSettingFragment extends BaseFragment {

    /**
     * Private app file holding mFontList as JSON; saveFontListToFile writes it and
     * buildFontListFromFile reads it back.
     */
    public final static String FONT_LIST_FILE = "font_list_file";
    /**
     * GRID_TYPE values are stored in each entry's threadId and decide how the entry is drawn, what
     * a click does, whether it counts as user-added and how it is merged on reload.
     */
    public final static int GRID_TYPE_ADD = 1;
    public final static int GRID_TYPE_DELETE = 2;
    public final static int GRID_TYPE_DEFAULT = 0;
    public final static int GRID_TYPE_FONT_BUILDIN = 3;
    public final static int GRID_TYPE_FONT_FROM_APP = 4;
    public final static int GRID_TYPE_FONT_FROM_FILE = 5;

    public final static int MAX_FONT_LIST_SIZE = 1;
    /**
     * Indices that getBuildinFontList gives the two fixed entries; buildFontListFromFile and the
     * delete path both rely on them.
     */
    public final static int DEFAULT_POSITION = 1;
    public final static int ADD_POSITION = 0;
    /**
     * Request code for the font picker; onActivityResult only handles results carrying this code.
     */
    public static final int CODE_FONT_PICK = 2001;
    /**
     * Cap on user-added fonts (FROM_APP plus FROM_FILE). Once 30 such entries exist, tapping the
     * add tile shows a warning instead of opening the picker.
     */
    public final static int MAX_FONT_LIST_PRIME_SIZE = 30;

    /**
     * Backing list for the strip adapter and for persistence, so list indices are adapter
     * positions. Every insert, removal or selection change must be followed by updateAdapterData
     * to keep the strip in step.
     */
    private ArrayList<DraftData> mFontList = new ArrayList<DraftData>();
    private TwoWayView mBottomListView;
    private ListView mDemonstrationList;
    private WallpaperDemonstrationAdapter mDemonstrationAdapter;
    private FontListAdapter mFontListAdapter = new FontListAdapter();
    /**
     * Captured in onAttach and used for resources and row inflation, so those steps need the
     * fragment to be attached.
     */
    private Activity mActivity;
    private FontItemListener mFontItemListener = new FontItemListener();
    private FontItemLongPressListener mFontItemLongPressListener = new FontItemLongPressListener();
    /**
     * While true, removable entries show a delete icon and a tap removes them instead of selecting
     * them.
     */
    private boolean mIsInDeleteMode = false;

    public FontSettingFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_font_setting, container, false);

        mDemonstrationList = (ListView) view.findViewById(R.id.font_demonstration_list);
        // buildListAdapter creates mDemonstrationAdapter, so it must run before the setAdapter
        // call below; updatePreference also needs this adapter to exist.
        buildListAdapter();
        mDemonstrationList.setAdapter(mDemonstrationAdapter);

        mBottomListView = (TwoWayView) view.findViewById(R.id.font_bottom_list);
        mBottomListView.setHasFixedSize(true);
        mBottomListView.setLongClickable(true);
        // ItemClickSupport routes taps to mFontItemListener and long presses to
        // mFontItemLongPressListener, which supply the select, add and delete behaviour.
        ItemClickSupport itemClick = ItemClickSupport.addTo(mBottomListView);
        itemClick.setOnItemClickListener(mFontItemListener);
        itemClick.setOnItemLongClickListener(mFontItemLongPressListener);
        mBottomListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // The list is filled before the adapter is attached, so the first layout already shows the
        // saved fonts.
        buildFontListFromFile();
        mBottomListView.setAdapter(mFontListAdapter);

        updateAdapterData();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case CODE_FONT_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The picker returns the chosen font as a serializable DraftData under
                        // "font_item"; its threadId decides which preference key receives it.
                        DraftData font = (DraftData) data.getSerializableExtra("font_item");
                        // The new font goes right after the default entry, so the newest font is
                        // listed first among the custom ones. For example, [add, default, A] gives
                        // position 2, and the list becomes [add, default, new, A].
                        int position = getAppendFontPosition();
                        mFontList.add(position, font);
                        // Selecting the new font clears locked on every other entry, so exactly
                        // one entry is drawn as selected.
                        setSelectedItem(position);

                        int fontListItemType = font.threadId;
                        // App fonts are stored as their whole JSON under the built-in key, and
                        // file fonts as only their path under the file key; updatePreference
                        // writes the other key as null.
                        if (fontListItemType == GRID_TYPE_FONT_FROM_APP) {
                            Gson gson = new Gson();
                            String jsonFont = gson.toJson(font);
                            updatePreference(null, jsonFont);
                        } else if (fontListItemType == GRID_TYPE_FONT_FROM_FILE) {
                            updatePreference(font.recipients, null);
                        }
                        updateAdapterData();
                        // Saved after the in-memory change so the file keeps the new order and
                        // selection.
                        saveFontListToFile();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the strip on return, which also lets updateDeleteStatus drop delete mode if no
        // removable font remains.
        updateAdapterData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // mDemonstrationAdapter is null until onCreateView runs, and a page can be selected before
        // that.
        if (mDemonstrationAdapter != null) {
            mDemonstrationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        // user clicks activity back key
        if (mIsInDeleteMode) {
            // Back is consumed only to leave delete mode; returning false lets the host handle it
            // normally.
            mIsInDeleteMode = false;
            updateAdapterData();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Releases adapters and list contents. onDestroy repeats the same steps, and the null
        // checks let either run first or alone.
        if (mDemonstrationAdapter != null) {
            mDemonstrationAdapter.clear();
        }
        if (mDemonstrationList != null) {
            mDemonstrationList.setAdapter(null);
        }
        if (mFontList != null) {
            mFontList.clear();
        }
        if (mBottomListView != null) {
            mBottomListView.setAdapter(null);
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (mDemonstrationAdapter != null) {
            mDemonstrationAdapter.clear();
        }
        if (mDemonstrationList != null) {
            mDemonstrationList.setAdapter(null);
        }
        if (mFontList != null) {
            mFontList.clear();
        }
        if (mBottomListView != null) {
            mBottomListView.setAdapter(null);
        }
        System.gc();

        super.onDestroy();
    }

    /* ===================================================== */
    /* Private functions */
    /* ===================================================== */

    private void buildFontListFromFile() {
        // Starts from the two fixed entries (add at 0, default at 1), then merges the saved JSON.
        // A saved default entry only passes on its locked flag, a saved add entry replaces index
        // 0, and every other saved entry is appended in saved order. Because the saved list itself
        // contains add and default, they are not duplicated. A missing file, as on first run, or
        // unparsable JSON is caught and printed, leaving only the two fixed entries.
        Gson gson = new Gson();
        mFontList.clear();
        ArrayList<DraftData> list = getBuildinFontList();
        for (int i = 0; i < list.size(); i++) {
            DraftData font = list.get(i);
            mFontList.add(font);
        }

        try {
            FileInputStream fis = getActivity().openFileInput(FONT_LIST_FILE);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // The file is read in 10240-byte chunks into memory and parsed as a whole.
                byte[] buffer = new byte[10240];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
            } finally {
                fis.close();
            }
            Type type = new TypeToken<List<DraftData>>() {
            }.getType();
            // toString decodes with the platform default charset, the same one that getBytes uses
            // when saveFontListToFile writes the file.
            list = gson.fromJson(bos.toString(), type);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    DraftData font = list.get(i);
                    boolean isAddBackDefaultItem = (font.threadId == GRID_TYPE_DEFAULT);
                    boolean isAddItem = (font.threadId == GRID_TYPE_ADD);
                    if (isAddBackDefaultItem) {
                        // The default entry's label and package always come from current
                        // resources; only its selection state is taken from the file.
                        mFontList.get(DEFAULT_POSITION).locked = font.locked;
                    } else if (isAddItem) {
                        mFontList.set(ADD_POSITION, font);
                    } else {
                        mFontList.add(font);
                    }
                }
                list.clear();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the sample conversation: even indices of font_content_list become incoming bubbles
     * and odd indices outgoing ones, so a four-item array shows in, out, in, out.
     */
    private void buildListAdapter() {

        List<SmsMessage2> list = new ArrayList<SmsMessage2>();
        String[] content = getResources().getStringArray(R.array.font_content_list);
        for (int i = 0; i < content.length; i++) {
            if (i % 2 == 0) {
                list.add(WallpaperUtils.buildInBoxItem(getActivity(), content[i]));
            } else {
                list.add(WallpaperUtils.buildOutBoxItem(getActivity(), content[i]));
            }
        }
        mDemonstrationAdapter = new WallpaperDemonstrationAdapter(getActivity(), list, mDemonstrationList);
    }

    /**
     * Returns the index just after the first default entry. It returns 0 if the list is empty or
     * has no default entry, which puts a new font before the add tile.
     */
    private int getAppendFontPosition() {
        if (mFontList != null && !mFontList.isEmpty()) {
            for (int i = 0; i < mFontList.size(); i++) {
                DraftData font = mFontList.get(i);
                if (font.threadId == GRID_TYPE_DEFAULT) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Creates the two fixed entries. The default entry starts locked, so it is the selection until
     * the saved file says otherwise, and its body holds this app's package name.
     */
    private ArrayList<DraftData> getBuildinFontList() {
        ArrayList<DraftData> list = new ArrayList<DraftData>();

        DraftData defaultItem = new DraftData();
        defaultItem.threadId = GRID_TYPE_DEFAULT;
        defaultItem.subject = mActivity.getResources().getString(R.string.default_name);
        defaultItem.locked = true;
        defaultItem.recipients = "";
        defaultItem.body = getActivity().getPackageName();

        DraftData addItem = new DraftData();
        addItem.threadId = GRID_TYPE_ADD;
        addItem.subject = "";
        addItem.locked = false;
        addItem.recipients = "R.drawable.icon_add";
        addItem.body = "";

        // "add" goes first, the default font second
        list.add(addItem);
        list.add(defaultItem);

        return list;
    }

    /**
     * Counts only user-added entries (FROM_APP and FROM_FILE); the add, default and built-in
     * entries never count toward MAX_FONT_LIST_PRIME_SIZE.
     */
    private int getCustomizedFontCount() {
        int count = 0;
        if (mFontList != null && !mFontList.isEmpty()) {
            for (int i = 0; i < mFontList.size(); i++) {
                DraftData font = mFontList.get(i);

                final int type = font.threadId;

                if (type == GRID_TYPE_FONT_FROM_APP || type == GRID_TYPE_FONT_FROM_FILE) {
                    count += 1;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Matches entries by recipients, ignoring case, and returns on the first match; a null item or
     * an empty list gives false.
     */
    private boolean isFontItemInList(DraftData item) {
        if (mFontList != null && !mFontList.isEmpty() && item != null) {
            for (int i = 0; i < mFontList.size(); i++) {
                DraftData font = mFontList.get(i);
                if (font.recipients.equalsIgnoreCase(item.recipients)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one FROM_APP or FROM_FILE entry exists. Delete mode is left
     * automatically once this turns false.
     */
    private boolean isRemoveableFontAvaiable() {
        if (mFontList != null && !mFontList.isEmpty()) {
            for (int i = 0; i < mFontList.size(); i++) {
                DraftData item = mFontList.get(i);

                int type = item.threadId;
                if (type == GRID_TYPE_FONT_FROM_APP || type == GRID_TYPE_FONT_FROM_FILE) {
                    return true;
                }
            }
        }

        return false;
    }

    /* ===================================================== */
    /* Inner class */
    /* ===================================================== */

    final class FontItemLongPressListener implements ItemClickSupport.OnItemLongClickListener {

        /**
         * A long press on any entry enters delete mode and consumes the event. A long press while
         * already in delete mode returns false. If nothing is removable, updateDeleteStatus turns
         * the mode off again during the rebind.
         */
        @Override
        public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
            if (!mIsInDeleteMode) {
                mIsInDeleteMode = true;
                updateAdapterData();
                return true;
            }
            return false;
        }
    }

    final class FontItemListener implements ItemClickSupport.OnItemClickListener {

        @Override
        public void onItemClick(RecyclerView parent, View view, int position, long id) {
            // Guards against positions that no longer exist, since removals change the list
            // between layout and click.
            if (position < 0 || position >= mFontList.size()) {
                return;
            }
            DraftData item = mFontList.get(position);

            // In delete mode, tapping a non-removable tile (default, add, built-in) only leaves
            // delete mode, while tapping a removable tile removes it. Outside delete mode, a tap
            // selects the entry, except on the add tile.
            switch (item.threadId) {
                case GRID_TYPE_DEFAULT:
                    if (mIsInDeleteMode) {
                        mIsInDeleteMode = false;
                        updateAdapterData();
                        return;
                    }
                    // Null in both preference keys means the default font is in use.
                    setSelectedItem(position);
                    updatePreference(null, null);
                    updateAdapterData();
                    saveFontListToFile();
                    break;
                case GRID_TYPE_ADD:
                    if (mIsInDeleteMode) {
                        mIsInDeleteMode = false;
                        updateAdapterData();
                        return;
                    }
                    // Checked before asking for permission, so a full list never opens the picker.
                    if (getCustomizedFontCount() >= MAX_FONT_LIST_PRIME_SIZE) {
                        ToastUtils.show(getActivity(),
                                getResources().getString(R.string.font_max_size_warning));
                        return;
                    }

                    // user clicks "add"
                    ((WallpaperActivity) getActivity()).performCodeWithPermission(
                            new PermissionActivity.PermissionCallback() {
                                // The cast requires the host to be a WallpaperActivity. Only
                                // hasPermission starts the picker, whose result returns through
                                // onActivityResult with CODE_FONT_PICK; the other two callbacks
                                // only log analytics events.
                                @Override
                                public void hasPermission() {
                                    Intent intent = new Intent(
                                            getActivity(), FontPickerActivity.class);
                                    startActivityForResult(intent, CODE_FONT_PICK);
                                }

                                @Override
                                public void noPermission() {
                                    Analytics.logEvent("font_storage_no");
                                }

                                @Override
                                public void allowPermission() {
                                    Analytics.logEvent("font_storage_allow");
                                }
                            }, getResources().getString(R.string.dialog_storage_perm_title),
                            getResources().getString(R.string.dialog_storage_perm_des),
                            getResources().getString(R.string.dialog_storage_perm_grant),
                            true,
                            "font_storage_req", PermissionConstants.STORAGE_PERMISSIONS);

                    break;
                case GRID_TYPE_FONT_BUILDIN:
                    if (mIsInDeleteMode) {
                        mIsInDeleteMode = false;
                        updateAdapterData();
                        return;
                    }
                    setSelectedItem(position);

                    // Built-in fonts are stored the same way as app fonts: the whole entry as JSON
                    // under the built-in key.
                    Gson gson = new Gson();
                    String jsonFont = gson.toJson(item);
                    updatePreference(null, jsonFont);
                    updateAdapterData();
                    saveFontListToFile();
                    break;
                case GRID_TYPE_FONT_FROM_APP:
                    if (mIsInDeleteMode) {
                        // Removing the selected font first moves the selection to the default
                        // entry and clears both keys, so a deleted font never stays active. The
                        // default is selected before the removal, so its index is not shifted when
                        // the list shrinks.
                        if (item.locked) {
                            setSelectedItem(DEFAULT_POSITION);
                            updatePreference(null, null);
                        }
                        mFontList.remove(position);

                        // Delete mode ends automatically once the last removable font is gone.
                        if (!isRemoveableFontAvaiable()) {
                            mIsInDeleteMode = false;
                        }
                        updateAdapterData();
                        saveFontListToFile();
                        return;
                    }
                    setSelectedItem(position);
                    jsonFont = new Gson().toJson(item);
                    updatePreference(null, jsonFont);
                    updateAdapterData();
                    saveFontListToFile();
                    break;
                case GRID_TYPE_FONT_FROM_FILE:
                    if (mIsInDeleteMode) {
                        if (item.locked) {
                            setSelectedItem(DEFAULT_POSITION);
                            updatePreference(null, null);
                        }
                        mFontList.remove(position);
                        if (!isRemoveableFontAvaiable()) {
                            mIsInDeleteMode = false;
                        }
                        updateAdapterData();
                        saveFontListToFile();
                        return;
                    }
                    setSelectedItem(position);
                    // File fonts are stored only by their path; the built-in key is cleared.
                    updatePreference(item.recipients, null);
                    updateAdapterData();
                    saveFontListToFile();
                    break;
            }
        }
    }

    final class FontListAdapter extends RecyclerView.Adapter<FontItemHolder> {

        public FontListAdapter() {
        }

        @Override
        public FontItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(mActivity).inflate(
                    R.layout.font_setting_custom_list_item, parent, false);
            return new FontItemHolder(view);
        }

        @Override
        public void onBindViewHolder(FontItemHolder holder, int position) {
            // The position indexes mFontList directly, so the list and the adapter must stay in
            // step.
            final DraftData item = mFontList.get(position);
            boolean canBeDeleted = false;
            // Runs on every bind and before mIsInDeleteMode is read below, so delete icons never
            // show when nothing is removable.
            updateDeleteStatus();
            TextView text = holder.text;
            View addView = holder.addView;
            ImageView deleteView = holder.deleteView;

            switch (item.threadId) {
                case GRID_TYPE_ADD:
                    text.setVisibility(View.GONE);
                    addView.setVisibility(View.VISIBLE);
                    break;
                case GRID_TYPE_DEFAULT:
                    text.setVisibility(View.VISIBLE);
                    addView.setVisibility(View.GONE);
                    break;
                case GRID_TYPE_FONT_BUILDIN:
                    // Built-in and app fonts load from body (package) and recipients (font path).
                    // File fonts pass null as the package and load from the path alone. If loading
                    // returns null, the current typeface is kept.
                    Typeface tf = FontLoader.load(getActivity(), item.body, item.recipients);
                    if (tf != null) {
                        text.setTypeface(tf);
                    }
                    text.setVisibility(View.VISIBLE);
                    addView.setVisibility(View.GONE);
                    break;
                case GRID_TYPE_FONT_FROM_APP:
                    tf = FontLoader.load(getActivity(), item.body, item.recipients);
                    if (tf != null) {
                        text.setTypeface(tf);
                    }
                    text.setVisibility(View.VISIBLE);
                    addView.setVisibility(View.GONE);
                    canBeDeleted = true;
                    break;
                case GRID_TYPE_FONT_FROM_FILE:
                    tf = FontLoader.load(getActivity(), null, item.recipients);
                    if (tf != null) {
                        text.setTypeface(tf);
                    }
                    text.setVisibility(View.VISIBLE);
                    addView.setVisibility(View.GONE);
                    canBeDeleted = true;
                    break;
                // Unknown types are treated as removable, so they show a delete icon in delete
                // mode.
                default:
                    canBeDeleted = true;
                    break;
            }

            if (mIsInDeleteMode && canBeDeleted) {
                deleteView.setImageResource(R.mipmap.ic_setting_delete_small);
                deleteView.setVisibility(View.VISIBLE);
            } else {
                deleteView.setVisibility(View.GONE);
            }

            // locked marks the selected font, which is drawn with the selected edge.
            if (item.locked) {
                text.setBackgroundDrawable(getResources().getDrawable(R.drawable.edge_selected));
            } else {
                text.setBackgroundDrawable(getResources().getDrawable(R.drawable.edge_normal));
            }
            text.setText(item.subject);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) text.getLayoutParams();
            int margin = 0;
            // margin holds a dimension resource ID until it is converted to pixels. The last entry
            // gets padding_medium as its right margin and all others get minor_spacing.
            if (position == (mFontList.size() - 1)) {
                margin = R.dimen.padding_medium;
            } else {
                margin = R.dimen.minor_spacing;
            }
            params.setMargins(0, 0, getResources().getDimensionPixelOffset(margin), 0);
            text.setLayoutParams(params);
        }

        @Override
        public int getItemCount() {
            return mFontList.size();
        }
    }

    /**
     * Caches the text, add tile and delete icon found by id in font_setting_custom_list_item.
     */
    public static class FontItemHolder extends RecyclerView.ViewHolder {
        public final TextView text;
        public final RelativeLayout addView;
        public final ImageView deleteView;

        public FontItemHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.font_setting_text);
            addView = (RelativeLayout) view.findViewById(R.id.font_setting_add);
            deleteView = (ImageView) view.findViewById(R.id.font_setting_delete);
        }
    }

    /**
     * Keeps a single selection: locked is set only on the given position and cleared on every
     * other entry. An out-of-range position changes nothing, for example position 5 in a
     * three-entry list.
     */
    private void setSelectedItem(int position) {
        if (mFontList != null && !mFontList.isEmpty()) {
            if (position < mFontList.size()) {
                for (int j = 0; j < mFontList.size(); j++) {
                    DraftData font = mFontList.get(j);

                    if (j != position) {
                        font.locked = false;
                    } else {
                        font.locked = true;
                    }
                }
            }
        }
    }

    /**
     * Triggers a full rebind of the strip, which also runs updateDeleteStatus for each bound row.
     */
    private void updateAdapterData() {
        if (mFontListAdapter != null) {
            mFontListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from onBindViewHolder, so delete mode is dropped as soon as no FROM_APP or FROM_FILE
     * entry remains.
     */
    private void updateDeleteStatus() {
        if (mIsInDeleteMode && !isRemoveableFontAvaiable()) {
            mIsInDeleteMode = false;
        }
    }

    /**
     * Writes the whole mFontList, including the add and default entries, and replaces the file's
     * previous contents. Keeping the default entry lets a reload restore its locked flag. Write
     * errors are only printed, and the in-memory list keeps the change.
     */
    private void saveFontListToFile() {
        Gson gson = new Gson();
        String json = gson.toJson(mFontList);
        try {
            FileOutputStream fos;
            fos = getActivity().openFileOutput(FONT_LIST_FILE, Context.MODE_PRIVATE);
            fos.write(json.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Writes both keys in one commit. The shown callers pass at most one non-null value, and two
     * nulls mean the default font. commit writes synchronously before the sample list is redrawn
     * and WallpaperUtils.updateCustomDefine is called. mDemonstrationAdapter must already exist,
     * that is, onCreateView must have run.
     */
    private void updatePreference(String fontFile, String fontBuildin) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_key_select_font_file", fontFile);
        editor.putString("pref_key_use_app_font", fontBuildin);
        editor.commit();

        mDemonstrationAdapter.notifyDataSetChanged();
        WallpaperUtils.updateCustomDefine(getActivity(), null);
    }
}
