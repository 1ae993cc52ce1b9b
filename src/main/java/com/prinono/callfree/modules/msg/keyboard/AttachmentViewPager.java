/*
 * Two-page pager shown under the composer: page 0 is the AttachmentPopup grid and page 1 a list of
 * quick-response texts with an edit footer. loadResponses refills a single list of response
 * strings from a JSON preference or from a default resource array. The list adapter holds that
 * same list object, so refilling it and notifying the adapter updates the rows. The view also
 * reloads responses when that preference changes, and it wires three hint overlays whose dismiss
 * buttons may store a timestamp.
 */
package com.prinono.callfree.modules.msg.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.external.widget.pageindicator.CirclePageIndicator;
import com.prinono.callfree.util.AppPreferences;
import com.prinono.callfree.modules.constant.UIConstant;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttachmentViewPager extends LinearLayout implements SharedPreferences.OnSharedPreferenceChangeListener {

    AttachmentViewContainer.AttachmentActionListener actionListener;
    Context context;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private ViewPagerAdapter pagerAdapter;
    private ResponseAdapter responseAdapter;
    private ListView responseList;
    View setIndicator;
    View updateIndicator;
    View slideIndicator;
    /**
     * Shared with ResponseAdapter by reference; it is cleared and refilled in place, never
     * replaced, so the adapter keeps seeing current data.
     */
    private ArrayList<String> responses = new ArrayList<>();

    private TextView upgradeButton, cancelButton, tryButton, gotButton;

    public AttachmentViewPager(Context context, AttributeSet set) {
        super(context, set);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs before any adapter exists, so it only fills responses; the notify inside
        // loadResponses is skipped while responseAdapter is null.
        loadResponses();
        viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        pageIndicator = (CirclePageIndicator) this.findViewById(R.id.circle_page_indicator);
        pagerAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        pageIndicator.setViewPager(viewPager);
        setIndicator = this.findViewById(R.id.set_indicator);
        updateIndicator = this.findViewById(R.id.update_indicator);
        slideIndicator = this.findViewById(R.id.slide_indicator);
        // Any touch hides the overlay, and returning false leaves the event unconsumed so the
        // view's own touch handling still runs.
        slideIndicator.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setVisibility(View.GONE);
                return false;
            }
        });
        upgradeButton = (TextView) this.findViewById(R.id.upgrade_btn);
        upgradeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                updateIndicator.setVisibility(View.GONE);
                // Stores the current time in milliseconds; commit() writes it synchronously. The
                // cancel button below only hides the overlay and stores nothing.
                AppPreferences.getInstance().getPreferences().edit().putLong(UIConstant.PREF_LAST_IAB_TIME, System.currentTimeMillis()).commit();
            }
        });
        cancelButton = (TextView) this.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIndicator.setVisibility(View.GONE);
            }
        });
        tryButton = (TextView) this.findViewById(R.id.try_btn);
        tryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                slideIndicator.setVisibility(View.GONE);
                // Same pattern as the upgrade button but under a separate key; the got button only
                // hides the overlay.
                AppPreferences.getInstance().getPreferences().edit().putLong(UIConstant.PREF_IMESSAGE_SLIDE_LEFT, System.currentTimeMillis()).commit();
            }
        });
        gotButton = (TextView) this.findViewById(R.id.got_btn);
        gotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                slideIndicator.setVisibility(View.GONE);
            }
        });
        setIndicator.setVisibility(View.GONE);
        updateIndicator.setVisibility(View.GONE);
        slideIndicator.setVisibility(View.GONE);
        // Lets edits made elsewhere to the quick-response preference reach
        // onSharedPreferenceChanged.
        AppPreferences.getInstance().getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the quick-response key is handled; other changes, including the timestamps written
        // by the buttons above, are ignored.
        if("pref_quick_response_list".equals(key)) {
            loadResponses();
            if(responseAdapter != null)
                responseAdapter.notifyDataSetChanged();
        }
    }

    public void setKeyboardActionListener(AttachmentViewContainer.AttachmentActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setTargetHeight(int targetHeight) {
        // The cast requires the parent to supply FrameLayout params, as AttachmentViewContainer
        // does; any other params type throws ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        layoutParams.height = targetHeight;
        this.setLayoutParams(layoutParams);
        this.requestLayout();
    }

    public void setCurrentPage(int pageIndex) {
        // Does nothing before inflation; otherwise selects page 0 for attachments or 1 for quick
        // responses, and reloads responses from the preference.
        if (viewPager != null) {
            viewPager.setCurrentItem(pageIndex);
            loadResponses();
        }
    }

    class ResponseAdapter extends ArrayAdapter<String> {
        private List<String> items;

        public ResponseAdapter(Context context, List<String> objects) {
            // Layout resource 0 is passed because getView inflates its own row layout; items is
            // the same list object as responses.
            super(context, 0, objects);
            this.items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String entryText = items.get(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.quick_response_item, null, false);
            }
            TextView responseText = (TextView) convertView.findViewById(R.id.response);
            responseText.setText(entryText);
            // A new listener is attached on each bind, so a recycled row sends the text of its
            // current position, not of the position it was created for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onAttachmentAction(UIConstant.AttachmentType.QUICK_RESPONSE, entryText);
                }
            });
            return convertView;
        }
    }

    public class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (position == 0) {
                // Passes the listener current at creation time; a later setKeyboardActionListener
                // does not reach a popup that already exists.
                view = LayoutInflater.from(container.getContext()).inflate(R.layout.attachment_popup, container, false);
                ((AttachmentPopup) view).setInputActionListener(actionListener);
            } else if (position == 1) {
                view = LayoutInflater.from(container.getContext()).inflate(R.layout.quick_response_view, container, false);
                responseList = (ListView) view.findViewById(R.id.response_list);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View footer = inflater.inflate(R.layout.quick_response_footer, null, false);
                footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Footer tap asks the listener to open response editing and passes no
                        // data.
                        actionListener.onAttachmentAction(UIConstant.AttachmentType.EDIT_RESPONSE, null);
                    }
                });
                ((TextView) footer.findViewById(R.id.response)).setText(R.string.edit_response);
                // The footer is not an entry in responses, so adapter positions match indexes in
                // that list.
                responseList.addFooterView(footer);
                // Each time page 1 is created, a fresh adapter over the same responses list
                // replaces the field, so later reloads notify the list currently shown.
                responseAdapter = new ResponseAdapter(context, responses);
                responseList.setAdapter(responseAdapter);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    }

    /**
     * Reads pref_quick_response_list; when it is null or empty, the default_quick_response array
     * is used, otherwise Gson parses it, so a JSON array of two strings gives two rows.
     */
    private void loadResponses() {
        responses.clear();
        SharedPreferences sp = AppPreferences.getInstance().getPreferences();
        String json = sp.getString("pref_quick_response_list", null);
        List<String> respList;
        if(TextUtils.isEmpty(json)) {
            respList = Arrays.asList(getResources().getStringArray(R.array.default_quick_response));
            responses.addAll(respList);
        } else {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<String> available
            // at runtime, which a plain class literal cannot express.
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            Gson gson = new Gson();
            respList = gson.fromJson(json, type);
            responses.addAll(respList);
        }
        if(responseAdapter != null)
            responseAdapter.notifyDataSetChanged();
    }
}
