package call.free.international.phone.callfree.module.message.popup;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion.EmojiconTextView;
import call.free.international.phone.callfree.tools.AppPrefs;
import app.message.model.IncomingMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged view present several SMS messages. One of Which is active/current and
 * selected.
 */
public class SmsPager extends ViewPager {

    /** Result code represents operation results. */
    public static int RESULT_OK = 0;
    /**
     * Returned by removeMessageAt, and RESULT_BUSY also by removeActiveMessage.
     */
    public static int RESULT_EMPTY = 1;
    public static int RESULT_BUSY = 2;

    /** Flag set to true while removing message. */
    private volatile boolean removing = false;

    /** Objects to show. */
    List messages = new ArrayList();

    /** Current selected page index. */
    int currentIndex;

    /** Context to use to build views. */
    Context popupContext;

    /** Page adapter class to get ViewPager works. */
    SmsPagerAdapter adapter;

    /** Listener expected change events. */
    OnSmsChangeListener listener;

    /**
     * Simple listener for message changes.
     */
    public interface OnSmsChangeListener {
        public void onPageChanged(IncomingMessage message, int count, int index);

        public void onMessageClicked(IncomingMessage message, int index);
    }

    /**
     * Listens to page changes and notify external listener.
     */
    public class PageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int index) {
            currentIndex = index;

            if (listener != null) {
                listener.onPageChanged(getActiveMessage(), messages.size(), currentIndex);
            }
        }
    }

    /**
     * Used to get Pager work.
     */
    final class SmsPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The click listener is cleared before the page leaves the container.
            View view = (View) object;
            View body = (View) view.findViewById(R.id.sms_body);
            body.setOnClickListener(null);
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        /**
         * Pages are matched to messages through the tag set in instantiateItem. POSITION_NONE
         * makes the pager drop a page whose message was removed, which notifyDataSetChanged relies
         * on.
         */
        @Override
        public int getItemPosition(Object object) {
            View view = (View) object;
            Object objTag = view.getTag();

            for (int i = 0; i < messages.size(); i++) {
                if (objTag.equals(messages.get(i))) {
                    return i;
                }
            }

            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is just the index as text, for example "0".
            return position + "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            IncomingMessage message = (IncomingMessage) messages.get(position);
            View pageView = createPageView(message);
            container.addView(pageView);
            pageView.setTag(message);
            return pageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private View.OnClickListener bodyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onMessageClicked(getActiveMessage(), currentIndex);
            }
        }
    };

    public SmsPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    /**
     * The newest message goes first and is shown at once. currentIndex follows through
     * onPageSelected.
     */
    public void addMessage(IncomingMessage message) {
        messages.add(0, message);
        getAdapter().notifyDataSetChanged();
        setCurrentItem(0);
    }

    void init(Context context) {
        this.popupContext = context;
        this.adapter = new SmsPagerAdapter();
        setAdapter(adapter);
        setOnPageChangeListener(new PageChangeListener());
    }

    void notifyListenerChanged() {
        if (listener != null) {
            listener.onPageChanged(getActiveMessage(), messages.size(), currentIndex);
        }
    }

    /**
     * Removes current active page.
     *
     * @return
     *   <code>SmsPager.RESULT_OK</code> at success.
     *   <code>SmsPager.RESULT_EMPTY</code> at empty.
     *   <code>SmsPager.RESULT_BUSY</code> at concurrency contention.
     */
    public int removeActiveMessage() {
        return removeMessageAt(currentIndex);
    }

    /**
     * Removes message at <code>index</code>.
     *
     * @param index denotes the message to remove.
     *
     * @return
     *   <code>SmsPager.RESULT_OK</code> at success.
     *   <code>SmsPager.RESULT_EMPTY</code> at empty.
     *   <code>SmsPager.RESULT_BUSY</code> at concurrency contention.
     */
    public synchronized int removeMessageAt(int index) {
        if (removing) {
            return RESULT_BUSY;
        }

        final int size = messages.size();
        // The last remaining message cannot be removed, so getActiveMessage always has a message
        // to return.
        if (size <= 1) {
            return RESULT_EMPTY;
        }

        if (index >= size || index < 0) {
            return RESULT_EMPTY;
        }

        removing = true;
        // Removing a page before the current one shifts the current index down. With size 4 and
        // current 2, removing index 0 leaves current 1 on the same message.
        if (index < currentIndex) {
            if (currentIndex != size - 1) {
                currentIndex--;
            }
        }

        messages.remove(index);

        // The adapter is updated before the listener, so the listener sees the new count.
        getAdapter().notifyDataSetChanged();
        notifyListenerChanged();
        removing = false;

        return RESULT_OK;
    }

    /**
     * Creates page view for message <code>message</code>.
     *
     * @param message is the message source.
     * @return the page view.
     */
    View createPageView(IncomingMessage message) {
        LayoutInflater inflater = LayoutInflater.from(popupContext);
        // Inflated without a parent, so the pager sets the layout params when it adds the page.
        View smsItem = inflater.inflate(R.layout.popup_sms_item, null);
        View body = smsItem.findViewById(R.id.sms_body);

        EmojiconTextView emojiBody = (EmojiconTextView) body;

        TextView sms_timestamp = (TextView) smsItem.findViewById(R.id.sms_timestamp);

        // The style is stored as text. A non-numeric value throws NumberFormatException.
        String kbd_emoji_style = AppPrefs.getInstance().getString("kbd_emoji_style", "0");
        emojiBody.setmEmojiStyle(Integer.parseInt(kbd_emoji_style));
        emojiBody.setText(message.getBody());
        emojiBody.setOnClickListener(bodyClickListener);
        sms_timestamp.setText(DateFormat.format("yyyy-MM-dd kk:mm", message.getTimestamp()));

        return smsItem;
    }

    /**
     * Throws when currentIndex is outside the list.
     */
    public IncomingMessage getActiveMessage() {
        return (IncomingMessage) messages.get(currentIndex);
    }

    public void setSmsChangeListener(OnSmsChangeListener listener) {
        this.listener = listener;
    }

}
