/*
 * Lists frequently asked questions from two string-array resources as collapsible rows. onCreate
 * pairs titles and contents by index into FaqItemData entries, all collapsed, and fills the shared
 * mList that FaqAdapter reads. Tapping a row flips that entry's shown flag and notifies the
 * adapter. getView then shows or hides the answer text and swaps the expanded and collapsed
 * indicator views to match.
 */
package call.free.international.phone.callfree.module.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import call.free.international.phone.call.R;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends AppCompatActivity {
    private FaqAdapter mFaqAdapter;
    private List<FaqItemData> mList = new ArrayList<>();

    /**
     * Caches the four child views of an inflated faq_item so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView mTitleTv;
        TextView mMainContentTv;
        View     mShownView;
        View     mHiddenView;
    }

    /**
     * One question with its answer. shown is the expanded state, kept on the data rather than the
     * row view so it survives view recycling.
     */
    private class FaqItemData {
        String mTitle;
        String mContent;
        boolean shown = false;

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public String getContent() {
            return mContent;
        }

        public void setContent(String content) {
            this.mContent = content;
        }

        public boolean isShown() {
            return shown;
        }

        public void setShown(boolean shown) {
            this.shown = shown;
        }
    }

    private class FaqAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // Only a freshly inflated row gets a new holder. A recycled row brings its holder back
            // from the view tag.
            if (view == null) {
                // Inflated with a null parent, so the layout params on the row's XML root are not
                // applied.
                view = LayoutInflater.from(FAQActivity.this).inflate(R.layout.faq_item, null);
                viewHolder = new ViewHolder();
                viewHolder.mTitleTv = (TextView) view.findViewById(R.id.faq_content_title);
                viewHolder.mMainContentTv = (TextView) view.findViewById(R.id.faq_content);
                viewHolder.mShownView = view.findViewById(R.id.faq_shown_layout);
                viewHolder.mHiddenView = view.findViewById(R.id.faq_content_hidden_icon);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            FaqItemData itemData = mList.get(i);
            boolean shown = itemData.isShown();
            viewHolder.mTitleTv.setText(itemData.getTitle());
            viewHolder.mMainContentTv.setText(itemData.getContent());
            // Both branches set all three views because a recycled row may still carry another
            // item's state. For example, an expanded row scrolled off and reused for a collapsed
            // item would otherwise keep its answer visible.
            if (shown) {
                viewHolder.mShownView.setVisibility(View.VISIBLE);
                viewHolder.mHiddenView.setVisibility(View.GONE);
                viewHolder.mMainContentTv.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mShownView.setVisibility(View.GONE);
                viewHolder.mHiddenView.setVisibility(View.VISIBLE);
                viewHolder.mMainContentTv.setVisibility(View.GONE);
            }
            return view;
        }
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_faq);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setupActionBar();
        String[] faqTitle = getResources().getStringArray(R.array.faq_title_array);
        String[] faqContent = getResources().getStringArray(R.array.faq_content_array);
        // faq_content_array must have at least as many entries as faq_title_array, since index i
        // reads both. Extra content entries are ignored, and a shorter content array throws
        // ArrayIndexOutOfBoundsException.
        mList.clear();
        for (int i = 0; i < faqTitle.length; i++) {
            FaqItemData itemData = new FaqItemData();
            itemData.setTitle(faqTitle[i]);
            itemData.setContent(faqContent[i]);
            itemData.setShown(false);
            mList.add(itemData);
        }
        mFaqAdapter = new FaqAdapter();
        ListView faqListView = (ListView) findViewById(R.id.faq_content_list);
        faqListView.setAdapter(mFaqAdapter);
        faqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FaqItemData itemData = mList.get(i);
                itemData.setShown(!itemData.isShown());
                // notifyDataSetChanged makes the ListView call getView again for the visible rows,
                // which applies the toggled flag. Tapping the same row twice returns it to
                // collapsed.
                mFaqAdapter.notifyDataSetChanged();
            }
        });
    }
}
