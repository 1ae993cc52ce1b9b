/*
 * Shows a list of FAQ entries built from two parallel string resources. Each entry starts
 * collapsed, and tapping it toggles between the title alone and the title with its answer. The
 * items are built once in onCreate and kept in faqItems. The adapter reads that list and each
 * item's expanded flag on every redraw, and the click listener flips the flag and asks the adapter
 * to redraw.
 */
package com.prinono.callfree.modules.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import call.free.international.phone.call.R;

import java.util.ArrayList;
import java.util.List;

public class FaqActivityFragment extends Fragment {
    FaqAdapter faqAdapter;
    List<FaqItem> faqItems = new ArrayList<>();

    public FaqActivityFragment() {


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles and contents are paired by index, so the contents array needs at least as many
        // entries as the titles array.
        String[] titles = getResources().getStringArray(R.array.faq_title_array);
        String[] contents = getResources().getStringArray(R.array.faq_content_array);
        // Clearing first stops the list from doubling if onCreate runs again on the same instance.
        faqItems.clear();
        for (int i = 0; i < titles.length; i++) {
            FaqItem faqItem = new FaqItem();
            faqItem.setTitle(titles[i]);
            faqItem.setContent(contents[i]);
            faqItem.setExpanded(false);
            faqItems.add(faqItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View faqView = inflater.inflate(R.layout.fragment_faq, container, false);

        faqAdapter = new FaqAdapter();
        ListView faqContentList = (ListView) faqView.findViewById(R.id.faq_content_list);
        faqContentList.setAdapter(faqAdapter);
        faqContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0) {
                    return;
                }
                FaqItem item = faqItems.get(position);
                // The expanded state lives in the item, not the row view, so it survives view
                // recycling and notifyDataSetChanged redraws it.
                item.setExpanded(!item.isExpanded());
                faqAdapter.notifyDataSetChanged();
            }
        });


        return faqView;
    }

    class FaqItem {
        String title;
        String content;
        boolean expanded = false;

        private FaqItem() {
        }

        public String getContent() {
            return content;
        }

        public String getTitle() {
            return title;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    class FaqAdapter extends BaseAdapter {
        private FaqAdapter() {
        }

        @Override
        public int getCount() {
            return faqItems.size();
        }

        @Override
        public Object getItem(int position) {
            return faqItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder;
            View faqItemView = convertView;
            if (faqItemView == null) {
                // Inflated without a parent, so the layout attributes on the XML root are not
                // applied.
                faqItemView = LayoutInflater.from(getContext()).inflate(R.layout.faq_item, null);
                viewHolder = new ItemViewHolder();
                viewHolder.titleView = (TextView) faqItemView.findViewById(R.id.faq_content_title);
                viewHolder.contentView = (TextView) faqItemView.findViewById(R.id.faq_content);
                viewHolder.shownLayout = faqItemView.findViewById(R.id.faq_shown_layout);
                viewHolder.hiddenIcon = faqItemView.findViewById(R.id.faq_content_hidden_icon);
                faqItemView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) faqItemView.getTag();
            }

            FaqItem item =  faqItems.get(position);
            boolean expanded = item.isExpanded();


            viewHolder.titleView.setText(item.getTitle());
            viewHolder.contentView.setText(item.getContent());

            // Both branches set all three views, because a recycled row may come from an item in
            // the other state. Expanded shows the answer block and hides the collapsed icon.
            if (expanded) {
                viewHolder.shownLayout.setVisibility(View.VISIBLE);
                viewHolder.hiddenIcon.setVisibility(View.GONE);
                viewHolder.contentView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.shownLayout.setVisibility(View.GONE);
                viewHolder.hiddenIcon.setVisibility(View.VISIBLE);
                viewHolder.contentView.setVisibility(View.GONE);
            }
            return faqItemView;
        }
    }

    private static class ItemViewHolder {
        TextView titleView;
        TextView contentView;
        View shownLayout;
        View hiddenIcon;
    }
}
