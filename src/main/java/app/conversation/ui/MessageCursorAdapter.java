/*
 * Binds SMS rows from a cursor to sent or received MessageListItem bubbles, caching one
 * SmsMessage2 per row in a 50-entry LRU cache keyed by transport type and message id. Column
 * positions come either from the fixed order of MESSAGE_PROJECTION or from a name lookup on the
 * cursor. newView chooses the sent or received layout from the row's type and, when custom
 * settings are on, styles text and bubble from preferences that notifyDataSetChanged loads.
 * Selection is a list of row positions plus a three-state mode that bindView recomputes from that
 * list after each bind; notifyDataSetChanged also clears the cache and notifies the listener.
 */
package app.conversation.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;

import app.conversation.mode.ItemMode;
import app.conversation.mode.SelectAllState;
import app.messaging.DraftData;
import app.messaging.SmsMessage2;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.adapter.item.MessageListItem;
import call.free.international.phone.callfree.module.mine.wallpaper.WallpaperUtils;
import call.free.international.phone.callfree.module.widgets.UrlSpanTextView;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.LogUtils;
import call.free.international.phone.callfree.tools.PreferenceHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MessageCursorAdapter extends CursorAdapter   {

    /**
     * Order must match the fixed indexes in the no-argument ColumnIndexes constructor:
     * transport_type at 0, _id at 1, address at 3, up to sms_sub_type at 14; thread_id at 2 and
     * read at 7 have no index field.
     */
    public static final String[] MESSAGE_PROJECTION = {
        "transport_type",
        "_id",
        "thread_id",
        "address",
        "body",
        "date",
        "date_sent",
        "read",
        "type",
        "status",
        "locked",
        "error_code",
        "service_center",
        "sms_type",
        "sms_sub_type",
    };
    private final MessageItemCache messageItemCache;
    private final ColumnIndexes columnIndexes;
    private Context context;

    /**
     * entryRemoved forwards to onEntryEvicted, which does nothing here; LruCache passes evicted as
     * true when the size limit pushed the entry out and false when it was removed or replaced.
     */
    private static class MessageItemCache extends LruCache<Long, SmsMessage2> {
        public MessageItemCache(int size) {
            super(size);
        }

        protected void onEntryEvicted(boolean evicted, Long key, SmsMessage2 oldValue, SmsMessage2 newValue) {

        }

        @Override
        protected void entryRemoved(boolean evicted, Long key, SmsMessage2 oldValue, SmsMessage2 newValue) {
            onEntryEvicted(evicted, key, oldValue, newValue);
        }
    }

    /**
     * Column positions used to read a message row: the no-argument constructor assumes
     * MESSAGE_PROJECTION's order, the Cursor constructor looks each name up.
     */
    public static class ColumnIndexes {
        public int transportTypeColumn;
        public int idColumn;
        public int addressColumn;
        public int bodyColumn;
        public int dateColumn;
        public int dateSentColumn;
        public int typeColumn;
        public int statusColumn;
        public int lockedColumn;
        public int errorCodeColumn;
        public int serviceCenterColumn;
        public int smsTypeColumn;
        public int smsSubTypeColumn;

        public ColumnIndexes() {
            this.transportTypeColumn = 0;
            this.idColumn = 1;
            this.addressColumn = 3;
            this.bodyColumn = 4;
            this.dateColumn = 5;
            this.dateSentColumn = 6;
            this.typeColumn = 8;
            this.statusColumn = 9;
            this.lockedColumn = 10;
            this.errorCodeColumn = 11;
            this.serviceCenterColumn = 12;
            this.smsTypeColumn = 13;
            this.smsSubTypeColumn = 14;
        }

        /**
         * Each name is looked up in its own try so a missing column only logs a warning; that
         * field then keeps the int default 0.
         */
        public ColumnIndexes(Cursor cursor) {
            try {
                this.transportTypeColumn = cursor.getColumnIndexOrThrow("transport_type");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.idColumn = cursor.getColumnIndexOrThrow("_id");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.addressColumn = cursor.getColumnIndexOrThrow("address");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.bodyColumn = cursor.getColumnIndexOrThrow("body");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.dateColumn = cursor.getColumnIndexOrThrow("date");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.dateSentColumn = cursor.getColumnIndexOrThrow("date_sent");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.typeColumn = cursor.getColumnIndexOrThrow("type");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.statusColumn = cursor.getColumnIndexOrThrow("status");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.lockedColumn = cursor.getColumnIndexOrThrow("locked");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.errorCodeColumn = cursor.getColumnIndexOrThrow("error_code");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.serviceCenterColumn = cursor.getColumnIndexOrThrow("service_center");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.smsTypeColumn = cursor.getColumnIndexOrThrow("sms_type");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
            try {
                this.smsSubTypeColumn = cursor.getColumnIndexOrThrow("sms_sub_type");
            } catch (IllegalArgumentException e) {
                Log.w("colsMap", e.getMessage());
            }
        }
    }

    private ItemMode displayMode = ItemMode.normal;
    private SelectAllState selectionMode = SelectAllState.empty;
    /**
     * Row positions as Integer values, filled by setSelectionMode and read by bindView;
     * getSelectedPositions returns this same list.
     */
    private List selectedPositions;
    private MessageListener listener;
    private boolean showHeader;
    private Pattern pattern;
    /**
     * Set only by loadBubbleSettings, which runs from notifyDataSetChanged, so newView applies no
     * custom styling before the first refresh.
     */
    private boolean useCustomSettings = false;
    private int bubbleStyleIndex;
    private int sendTextColor;
    private int receiveTextColor;
    private int sendBubbleBackground;
    private int receiveBubbleBackground;
    private float textSize;
    private String customFont;
    private String customFontFile;
    protected LayoutInflater inflater;
    private Handler messageHandler;

    /**
     * The transport type and the message id together form the key, so items of different transport
     * types with the same id use separate cache slots.
     */
    private static long cacheKey(String address, long messageId) {

        // The first argument's hash fills the upper 32 bits and is XORed with the id. A type
        // string "sms" with id 5 gives (114009 << 32) ^ 5; a null type gives the bare id, so id 7
        // gives 7. Ids using bits above 31 mix with the hash bits, so two different pairs can
        // share a key.
        return ((long) (address == null ? 0 : address.hashCode()) << 32) ^ messageId;
    }

    //根据Cursor获取消息条目
    private SmsMessage2 getMessageItemAt(Cursor cursor) {
        // A null cursor gives null; otherwise the row's transport type and id select the cache
        // entry, which is built from the row on a miss.
        if (cursor != null) {
            String transportType;
            transportType = cursor.getString(columnIndexes.transportTypeColumn);
            return getOrCreateMessageItem(transportType, cursor.getLong(columnIndexes.idColumn), cursor);
        }
        return null;
    }

    // 0: received layout, 1: sent layout
    private int getItemKind(Cursor cursor) {
        // Type values 0 and 1 give kind 0 and every other value gives kind 1; for example type 2
        // gives 1.
        int messageType = cursor.getInt(columnIndexes.typeColumn);
        if (messageType != 1 && messageType != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * A row is readable only when the cursor is open and positioned on a row, not before the first
     * or after the last.
     */
    private boolean isCursorValid(Cursor cursor) {
        if (cursor == null) {
            return false;
        } else if (cursor.isClosed()) {
            return false;
        } else if (cursor.isBeforeFirst()) {
            return false;
        } else {
            return !cursor.isAfterLast();
        }
    }

    /**
     * Returns false when edit mode was active and has now been left, true when there was nothing
     * to leave. Leaving clears the selected positions and refreshes, which reloads settings and
     * empties the cache.
     */
    public boolean exitEditMode() {
        if (displayMode == ItemMode.edit) {
            setDisplayMode(ItemMode.normal);
            setSelectionMode(SelectAllState.unselect);
            notifyDataSetChanged();
            return false;
        }
        return true;
    }

    /**
     * Preferences are read only while custom settings are on; otherwise the style fields keep
     * their earlier values and newView does not use them. For both bubble background colors, -1
     * means no tint in newView.
     */
    private void loadBubbleSettings() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        useCustomSettings = preferenceHelper.getBoolean("pref_key_use_custom_settings", false);
        if (useCustomSettings) {
            bubbleStyleIndex = preferenceHelper.getInt("pref_bubble_style_index", 0);
            sendTextColor = preferenceHelper.getInt("pref_compose_send_text_sms_color", -1);
            receiveTextColor = preferenceHelper.getInt("pref_compose_rece_text_sms_color", -16777216);
            sendBubbleBackground = preferenceHelper.getInt("pref_bubble_background_color", -1);
            receiveBubbleBackground = preferenceHelper.getInt("pref_rece_bubble_background_color", -1);
            textSize = preferenceHelper.getFloat("pref_compose_send_text_size", 0.0f);
            customFont = preferenceHelper.getString("pref_key_use_app_font", null);
            customFontFile = preferenceHelper.getString("pref_key_select_font_file", null);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Like getOrCreateMessageItem but logs a failed build. The new item is stored under a key
     * built from its own type and messageId fields, so a later lookup finds it only if those equal
     * the row values used here.
     */
    public SmsMessage2 getCachedMessageItem(Cursor cursor) {
        String transportType = cursor.getString(columnIndexes.transportTypeColumn);
        long cacheKey = cacheKey(transportType, cursor.getLong(columnIndexes.idColumn));
        SmsMessage2 item = messageItemCache.get(cacheKey);
        if (item == null && isCursorValid(cursor)) {
            try {
                item = new SmsMessage2(context, transportType, cursor, columnIndexes, pattern);
                messageItemCache.put(cacheKey(item.type, item.messageId), item);
            } catch (Exception e) {
                LogUtils.logWarning("Mms", "getCachedMessageItem: " + e.toString());
            }
        }
        return item;
    }

    //更新消息条目的布局和内容
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SmsMessage2 msgItem;
        // Binding needs a MessageListItem and a readable row; otherwise the view is left
        // unchanged.
        if ((view instanceof MessageListItem) && (msgItem = getMessageItemAt(cursor)) != null) {  //获取Cursor指向消息的内容

            MessageListItem mli = (MessageListItem) view;
            // Position is read first because getItem below moves this same cursor to the previous
            // row, so after it the cursor no longer points at the row being bound.
            int position = cursor.getPosition();

            // From the second row on, the message is enabled by CommonTools.isTimeGapExceeded on
            // its date and the previous row's; the first row keeps whatever enabled state its item
            // already had.
            if (position > 0) {
                SmsMessage2 previousMessage = getMessageItemAt((Cursor) getItem(position - 1));
                if (previousMessage != null) {
                    msgItem.setEnabled(CommonTools.isTimeGapExceeded(msgItem.date, previousMessage.date));
                }
            }

            mli.setStatus(displayMode);

            // In the empty state each row's selection comes from the position list; select and
            // unselect turn every row on or off.
            if (selectionMode == SelectAllState.empty) {
                if (selectedPositions.contains(position)) {
                    msgItem.setSelected(true);
                } else {
                    msgItem.setSelected(false);
                }
            } else if (selectionMode == SelectAllState.select) {
                msgItem.setSelected(true);
            } else {
                msgItem.setSelected(false);
            }

            //更新消息条目
            mli.bind(msgItem, showHeader, position);
            mli.setMsgListItemHandler(messageHandler);

            // The mode is recomputed after every bind from the list size: 0 gives unselect, a size
            // equal to the row count gives select, anything else gives empty. For example 3 of 10
            // rows gives empty, so later binds read the list row by row.
            List selectPosList = getSelectedPositions();
            int selectedItemCount = selectPosList.size();
            if (selectedItemCount == 0) {
                selectionMode = SelectAllState.unselect;
            } else if (selectedItemCount == this.getCount()) {
                selectionMode = SelectAllState.select;
            } else {
                selectionMode = SelectAllState.empty;
            }
        }
    }

    /**
     * Returns the cached item or, on a miss with a readable cursor, builds one from the current
     * row; a failed build returns null and caches nothing.
     */
    public SmsMessage2 getOrCreateMessageItem(String transportType, long messageId, Cursor cursor) {
        long cacheKey = cacheKey(transportType, messageId);
        SmsMessage2 item = messageItemCache.get(cacheKey);
        if (item != null || cursor == null || !isCursorValid(cursor)) {
            return item;
        }
        try {
            item = new SmsMessage2(context, transportType, cursor, columnIndexes, pattern);
            messageItemCache.put(cacheKey(item.type, item.messageId), item);
            return item;
        } catch (Exception e) {
            return item;
        }
    }

    public SelectAllState getSelectionMode() {
        return selectionMode;
    }

    //查找Cursor对象中第一个与msgItem相同的条目
    public Cursor findCursorFor(SmsMessage2 msgItem) {
        // Scans from the first row using the adapter's own cursor, so a match leaves that cursor
        // on the matching row and returns it. A row matches when its id, read through the base
        // class row-id column, and its non-null transport type both equal the item's; with no
        // match the cursor ends on the last row and null is returned.
        Cursor cursor = getCursor();
        if (isCursorValid(cursor) && cursor.moveToFirst()) {
            while (true) {
                long messageId = cursor.getLong(mRowIDColumn);        // _id
                String type = cursor.getString(columnIndexes.transportTypeColumn);

                if (messageId == msgItem.messageId && type != null && type.equals(msgItem.type)) {
                    break;
                }
                if (!cursor.moveToNext()) {
                    return null;
                }
            }
            return cursor;
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemKind((Cursor) getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        // getItemKind returns only 0 or 1, both below this count as ListView requires of each view
        // type.
        return 4;
    }

    public ItemMode getDisplayMode() {
        return displayMode;
    }

    public List getSelectedPositions() {
        return selectedPositions;
    }

    public void setShowHeader(boolean show) {
        showHeader = show;
    }

    public void setDisplayMode(ItemMode mode) { //设置模式
        displayMode = mode;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Uses the same kind as getItemViewType, so a recycled view always has the layout for its
        // row's kind.
        int itemKind = getItemKind(cursor);

        View view;
        // If inflating the linked-text layout throws, the no_link layout of the same kind is used
        // instead.
        try {
            view = inflater.inflate(itemKind == 0 ? R.layout.message_list_item_recv : R.layout.message_list_item_send, parent, false);  // 生成消息列表Item布局
        } catch (Exception e) {
            view = inflater.inflate(itemKind == 0 ? R.layout.message_list_item_recv_no_link : R.layout.message_list_item_send_no_link, parent, false);
        }

        if (itemKind == 0) {
            view.findViewById(R.id.text_view).setBackground(this.context.getResources().getDrawable(R.drawable.btn_compose_receive_text_bg));
        } else {
            view.findViewById(R.id.text_view).setBackground(this.context.getResources().getDrawable(R.drawable.btn_compose_send_text_bg));
        }

        UrlSpanTextView mTextTv = (UrlSpanTextView) view.findViewById(R.id.text_view);
        // Font failures are swallowed and the layout's typeface stays.
        if (useCustomSettings) {
            if (!TextUtils.isEmpty(customFont)) {
                try {
                    //利用json数据库读取字体包名等信息
                    DraftData draftData = new Gson().fromJson(customFont, DraftData.class);
                    Context themeContext = this.context.createPackageContext(draftData.body, Context.CONTEXT_IGNORE_SECURITY);
                    Typeface tf = Typeface.createFromAsset(themeContext.getAssets(), draftData.recipients);
                    mTextTv.setTypeface(tf);
                } catch (Exception e) {
                }
            }

            //从ttf文件获取字体
            if (!TextUtils.isEmpty(customFontFile)) {
                // Applied after the package font, so a font file wins when both are set.
                try {
                    Typeface typeface = Typeface.createFromFile(customFontFile);
                    mTextTv.setTypeface(typeface);
                } catch (RuntimeException e) {
                }
            }

            // Size is in pixels; the default 0 keeps the layout's size.
            if (textSize > 0) {
                mTextTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            if (itemKind != 0) {
                // -1 becomes 0, the first style; the index goes straight into the style array, so
                // other out-of-range values throw ArrayIndexOutOfBoundsException.
                if (bubbleStyleIndex == -1) {
                    bubbleStyleIndex = 0;
                }
                mTextTv.setBackgroundResource(WallpaperUtils.SEND_STYLE_DRAWABLE_ID_ARRAY[bubbleStyleIndex]);
                mTextTv.setTextColor(sendTextColor);
                // Any color other than -1 tints the style drawable with SRC_IN, keeping its shape
                // but taking the given color.
                if (sendBubbleBackground != -1) {
                    mTextTv.getBackground().setColorFilter(sendBubbleBackground, PorterDuff.Mode.SRC_IN);
                }
            } else {
                if (bubbleStyleIndex == -1) {
                    bubbleStyleIndex = 0;
                }
                mTextTv.setBackgroundResource(WallpaperUtils.RECE_STYLE_DRAWABLE_ID_ARRAY[bubbleStyleIndex]);

                mTextTv.setTextColor(receiveTextColor);

                if (receiveBubbleBackground != -1) {
                    mTextTv.getBackground().setColorFilter(receiveBubbleBackground, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Each refresh reloads bubble settings and empties the cache, so later binds rebuild every
        // SmsMessage2 from its row with the current pattern.
        super.notifyDataSetChanged();
        loadBubbleSettings();
        messageItemCache.evictAll();
        if (listener != null) {
            listener.onDataSetChanged(this);
        }
    }

    public void setMessageHandler(Handler handler) {
        messageHandler = handler;
    }

    @Override
    protected void onContentChanged() {
        // Only an open cursor with a listener is reported; nothing else happens here on a content
        // change.
        if (getCursor() != null && !getCursor().isClosed() && listener != null) {
            listener.onContentChanged(this);
        }
    }

    //设置监听器对象
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * select fills the list with every position from 0 to count - 1, so 3 rows give [0, 1, 2];
     * unselect empties it; empty leaves it as is.
     */
    public void setSelectionMode(SelectAllState selectionState) {
        int i;
        switch (selectionState) {
            case empty:
                selectionMode = SelectAllState.empty;
                break;
            case select:
                selectionMode = SelectAllState.select;
                selectedPositions.clear();
                for (i = 0; i < getCount(); i++) {
                    selectedPositions.add(i);
                }
                break;
            case unselect:
                selectionMode = SelectAllState.unselect;
                selectedPositions.clear();
                break;
        }
    }

    public interface MessageListener {
        public void onContentChanged(MessageCursorAdapter adapter);

        public void onDataSetChanged(MessageCursorAdapter adapter);
    }

    public MessageCursorAdapter(Context context, Cursor cursor, ListView listView, boolean useDefaultColumns, Pattern pattern) {
        // FLAG_REGISTER_CONTENT_OBSERVER makes cursor changes arrive at onContentChanged without
        // an automatic requery.
        super(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        selectedPositions = new ArrayList();
        this.context = context;
        this.pattern = pattern;

        //LayoutInflater是用来找layout下xml布局文件，并且实例化
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //设置缓存大小50
        messageItemCache = new MessageItemCache(50);

        // With useDefaultColumns the cursor must follow MESSAGE_PROJECTION's order; otherwise
        // names are looked up once, on this cursor, and the final field keeps those indexes for
        // any cursor set later.
        if (useDefaultColumns) {
            columnIndexes = new ColumnIndexes();
        } else {
            columnIndexes = new ColumnIndexes(cursor);
        }

        // Scrapped message rows are unbound as the list recycles them; this replaces any recycler
        // listener the list had before.
        listView.setRecyclerListener(new AbsListView.RecyclerListener(){
            @Override
            public void onMovedToScrapHeap(View view) {

                if (view instanceof  MessageListItem){
                    ((MessageListItem) view).unbind();
                }
            }
        });
    }
}
