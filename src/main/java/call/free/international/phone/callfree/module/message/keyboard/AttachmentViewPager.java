/*
 * Hosts a two-page ViewPager whose first page is an attachment popup and whose second is a quick
 * response list, with three guide overlays placed over it. Response strings come from the
 * preference pref_quick_response_list, parsed as a JSON string list, or from a default string
 * array when that value is empty. They go into one shared list that the response adapter wraps
 * directly, so every reload refills it in place. A registered preference listener reloads the list
 * when that key changes. The keyboard action listener is handed to the popup when page 0 is built
 * and is read at click time by response rows, so it should be set before the pager first creates
 * its pages.
 */
package call.free.international.phone.callfree.module.message.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.message.keyboard.quickresponse.QuickResponseSettingsActivity;
import call.free.international.phone.callfree.module.widgets.pageindicator.CirclePageIndicator;
import call.free.international.phone.callfree.tools.AppPrefs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import action.ActionTarget;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttachmentViewPager extends LinearLayout implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Context from the constructor; used to inflate rows and the footer, load animations and start
     * the settings activity.
     */
    private Context hostContext;
    private View slideIndicatorView;
    private View setIndicatorView;
    private View updateIndicatorView;
    private AttachmentViewContainer.InputListener keyboardActionListener;

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private ResponsePagerAdapter pagerAdapter;

    private TextView upgradeButton;
    private TextView cancelButton;
    private TextView tryButton;
    private TextView gotButton;

    private ListView responseList;
    /**
     * Response texts shown on page 1; the ResponseAdapter holds this same list object, so it must
     * be changed in place rather than replaced.
     */
    private ArrayList responses;
    private ResponseAdapter responseAdapter;

    public AttachmentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        responses = new ArrayList();
        this.hostContext = context;
    }

    /**
     * Clears and refills the shared list: an empty or absent stored value yields the default
     * array, otherwise the stored JSON is parsed as a string list, so a stored array of two
     * strings gives two rows.
     */
    public void reloadResponses() {
        responses.clear();
        String data = AppPrefs.getInstance().getString("pref_quick_response_list", null);
        if (TextUtils.isEmpty(data)) {
            List list = Arrays.asList(getResources().getStringArray(R.array.default_quick_response));
            responses.addAll(list);
        }
        else {
            Type type = new TypeToken<List<String>>(){
            }.getType();
            List list = new Gson().fromJson(data, type);
            responses.addAll(list);
        }
        // The adapter exists only after page 1 is built, so early calls just fill the list.
        if (responseAdapter != null) {
            responseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Has no effect until onFinishInflate has set viewPager; each call also reloads responses so
     * page 1 reflects the latest stored list.
     */
    public void selectPage(int page) {
        if (viewPager != null) {
            viewPager.setCurrentItem(page);
            reloadResponses();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Loaded before the pager is wired so the list already holds data when page 1 creates its
        // adapter.
        reloadResponses();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.circle_page_indicator);

        pagerAdapter = new ResponsePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pageIndicator.setViewPager(viewPager);

        setIndicatorView = findViewById(R.id.set_indicator);
        updateIndicatorView = findViewById(R.id.update_indicator);
        slideIndicatorView = findViewById(R.id.slide_indicator);
        // Any touch on the slide hint hides it and stores its dismissed flag, which the cancel and
        // got buttons check before showing it again; returning true consumes the touch.
        slideIndicatorView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                slideIndicatorView.setVisibility(View.GONE);
                AppPrefs.getInstance().putBoolean2("pref_slide_left_guide_hint", true);
                return true;
            }
        });

        upgradeButton = (TextView) findViewById(R.id.upgrade_btn);
        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        // Cancel hides the update overlay, then shows the slide hint with a slow horizontal shake
        // unless it was already dismissed, in which case the hint stays hidden.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIndicatorView.setVisibility(View.GONE);
                if (!AppPrefs.getInstance().getBoolean("pref_slide_left_guide_hint", false)) {
                    Animation animation = AnimationUtils.loadAnimation(hostContext, R.anim.shake_x_slow);
                    if (animation != null) {
                        slideIndicatorView.setVisibility(View.VISIBLE);
                        slideIndicatorView.startAnimation(animation);
                    }
                }
                else {
                    slideIndicatorView.setVisibility(View.GONE);
                }
            }
        });

        tryButton = (TextView) findViewById(R.id.try_btn);
        gotButton = (TextView) findViewById(R.id.got_btn);
        // Got hides the set overlay and records it as seen, then applies the same slide-hint rule
        // as cancel.
        gotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIndicatorView.setVisibility(View.GONE);
                AppPrefs.getInstance().putBoolean2("pref_top_bar_set_guide_hint", true);
                if (!AppPrefs.getInstance().getBoolean("pref_slide_left_guide_hint", false)) {
                    Animation animation = AnimationUtils.loadAnimation(hostContext, R.anim.shake_x_slow);
                    if (animation != null) {
                        slideIndicatorView.setVisibility(View.VISIBLE);
                        slideIndicatorView.startAnimation(animation);
                    }
                }
                else {
                    slideIndicatorView.setVisibility(View.GONE);
                }
            }
        });

        // All three overlays start hidden; this class never makes the set or update overlays
        // visible, and only the cancel and got buttons can reveal the slide hint.
        setIndicatorView.setVisibility(View.GONE);
        updateIndicatorView.setVisibility(View.GONE);
        slideIndicatorView.setVisibility(View.GONE);

        // Registers this view for every change in the app's preferences; onSharedPreferenceChanged
        // filters for the response key.
        AppPrefs.getInstance().getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_quick_response_list".equals(key)) {
            reloadResponses();
            if (responseAdapter != null) {
                responseAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setKeyboardActionListener(AttachmentViewContainer.InputListener listener) {
        keyboardActionListener = listener;
    }

    /**
     * The cast requires this view's parent to be a RelativeLayout; only the height is replaced
     * before a new layout pass is requested.
     */
    public void setTargetHeight(int targetHeight) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.height = targetHeight;
        setLayoutParams(layoutParams);
        requestLayout();
    }

    /**
     * Binds each response string to a quick_response_item row; resource id 0 goes to the
     * superclass because getView inflates its own layout, and items is the shared responses list,
     * so getCount follows every reload.
     */
    private class ResponseAdapter extends ArrayAdapter<String> {

        private List<String> items;

        public ResponseAdapter(Context context, List<String> objects) {
            super(context, 0, objects);
            items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, so the click listener is replaced on each bind to capture this
            // position's text; a tap sends it to the keyboard listener as a RESPONSE action, and
            // nothing happens while no listener is set.
            final String response = items.get(position);
            LayoutInflater layoutInflater = (LayoutInflater) hostContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (view == null) {
                view = layoutInflater.inflate(R.layout.quick_response_item, null, false);
            }
            TextView responseTextView = (TextView) view.findViewById(R.id.response);
            responseTextView.setText(response);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keyboardActionListener != null) {
                        keyboardActionListener.onAction(ActionTarget.RESPONSE, response);
                    }
                }
            });
            return view;
        }
    }

    /**
     * Page 0 holds the attachment grid, page 1 the quick response list.
     */
    public class ResponsePagerAdapter extends PagerAdapter {

        /**
         * The page count is fixed at two, matching the two branches of instantiateItem.
         */
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object arg1) {
            return view == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = null;
            // The attachment_popup layout's root must be an AttachmentPopup for the cast below,
            // and it receives the listener as it is at this moment.
            if (position == 0) {
                v = LayoutInflater.from(container.getContext()).inflate(R.layout.attachment_popup, container, false);
                ((AttachmentPopup) v).setInputActionListener(keyboardActionListener);
            } else if (position == 1) {
                v = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.quick_response_view, container, false);
                // Each build of page 1 replaces responseList and responseAdapter, and the new
                // adapter wraps the same responses list.
                responseList = (ListView) v.findViewById(R.id.response_list);
                LayoutInflater layoutInflater = (LayoutInflater) hostContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View responseFooter = layoutInflater.inflate(R.layout.quick_response_footer, null, false);
                // The footer marks quick responses as used and opens the settings screen; NEW_TASK
                // allows starting from a context that may not be an Activity, and REORDER_TO_FRONT
                // brings an already running instance of that screen forward.
                responseFooter.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppPrefs.getInstance().putBoolean2("pref_quick_response_used", true);
                        Intent intent = new Intent(hostContext, QuickResponseSettingsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        hostContext.startActivity(intent);
                    }
                });
                TextView responseTextView = (TextView) responseFooter.findViewById(R.id.response);
                responseTextView.setText(R.string.edit_response);
                // The footer is added before setAdapter, the order older ListView versions
                // require.
                responseList.addFooterView(responseFooter);
                responseAdapter = new ResponseAdapter(hostContext, responses);
                responseList.setAdapter(responseAdapter);
            }
            container.addView(v);
            return v;
        }
    }
}
