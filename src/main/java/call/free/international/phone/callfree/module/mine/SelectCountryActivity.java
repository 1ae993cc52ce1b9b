/*
 * Lets the user pick a country from a searchable, letter-grouped list and returns the choice to
 * the caller. Each country is one string of '#'-separated fields: flag code, sort label, name and
 * area code. onCreate loads every entry into mCountryInfoList, and the search watcher later
 * rebuilds that list. After each load or rebuild, initLettersList refills mLettersMap with the
 * first row for each letter, which drives the side bar, the sidebar jump and the row dividers. The
 * keyboard listener is attached only between onResume and onPause.
 */
package call.free.international.phone.callfree.module.mine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.widgets.quicksidebarview.QuickSideBarTipsView;
import call.free.international.phone.callfree.module.widgets.quicksidebarview.QuickSideBarView;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.EmojiUtils;
import call.free.international.phone.callfree.tools.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sidebar.BaseHeaderAdapter;
import sidebar.OnQuickSideBarTouchListener;
import stickyheaders.HeaderAdapter;
import stickyheaders.StickyHeaderDecoration;

public class SelectCountryActivity extends PermissionActivity implements View.OnLayoutChangeListener, OnQuickSideBarTouchListener {

    public static final String EXTRA_COUNTRY_NAME = "name";
    public static final String EXTRA_COUNTRY_CODE = "code";

    /**
     * Rows kept above the preselected country when the list first opens, so that country does not
     * land on the top row.
     */
    public static final int ROLL_FORWARD_COUNT = 5;
    public static final String US = "United States";

    /**
     * Display height, read once in onCreate; a third of it is the keyboard threshold in
     * mKeyHeight.
     */
    private int mScreenHeight = 0;
    private int mKeyHeight = 0;
    /**
     * Index of the country the caller passed in, or 0 when no entry matches both its name and its
     * code.
     */
    private int mSelection = 0;

    private String mSelectCounName;
    private String mSelectCounCode;

    private String[] mCountryArray;
    /**
     * Rows currently shown; click positions index into this list, so it must stay in step with the
     * adapter's contents.
     */
    private List<String> mCountryInfoList = new ArrayList<>();
    /**
     * Maps an upper-case first letter to its first row, for example "A" to 0 and "B" to 2. Cleared
     * before each rebuild.
     */
    private HashMap<String, Integer> mLettersMap = new HashMap<>();

    private RecyclerView mRecyclerView;
    private QuickSideBarView mQuickSideBarView;
    private QuickSideBarTipsView mQuickSideBarTipsView;
    private CountryListWithHeadersAdapter mAdapter;
    private EditText mSearchEt;

    private View mLayoutContainer;
    private SharedPreferences mSharedPreferences;

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before going back so it does not stay open over the
                // previous screen.
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_country_layout);

        Intent intent = getIntent();
        if (null != intent) {
            mSelectCounName = intent.getStringExtra(EXTRA_COUNTRY_NAME);
            mSelectCounCode = intent.getStringExtra(EXTRA_COUNTRY_CODE);
        }

        mLayoutContainer = findViewById(R.id.select_country_container);
        // Heights are in pixels. The side bar hides when the layout shrinks by more than
        // mKeyHeight (taken as the keyboard opening) and shows again when it grows by that much.
        mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
        mKeyHeight = mScreenHeight / 3;

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mQuickSideBarView = (QuickSideBarView) findViewById(R.id.quick_side_bar_view);
        mQuickSideBarTipsView = (QuickSideBarTipsView) findViewById(R.id.quick_side_bar_tips_view);
        mQuickSideBarView.setOnQuickSideBarTouchListener(this);

        mAdapter = new CountryListWithHeadersAdapter();

        // Each element must split on '#' into at least four fields, because indexes 1 to 3 are
        // read without checks.
        mCountryArray = CommonTools.getCountryCodes(this);

        for (int i = 0; i < mCountryArray.length; i++) {
            mCountryInfoList.add(mCountryArray[i]);
        }

        mAdapter.addAll(mCountryInfoList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // Must run after mCountryInfoList is filled and before rows are bound, because
        // onBindViewHolder reads mLettersMap to choose dividers.
        initLettersList();

        mRecyclerView.setAdapter(mAdapter);
        StickyHeaderDecoration decoration = new StickyHeaderDecoration(mAdapter);
        // Sticky letter headers over the list
        mRecyclerView.addItemDecoration(decoration);
        mAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mCountryInfoList.size() > 0) {
                    if (position <= mCountryInfoList.size()) {
                        Intent intent = getIntent();
                        // Index 0 is the flag code, 2 the country name and 3 the area code.
                        String countryInfo = mCountryInfoList.get(position);

                        String[] countryInfoBean = countryInfo.split("#");
                        String unicode = countryInfoBean[0];
                        String countryName = countryInfoBean[2];
                        String areaCode = countryInfoBean[3];
                        // If any field is empty, the result is still RESULT_OK, but the intent
                        // carries no country extras and the preference is left unchanged.
                        if (!(TextUtils.isEmpty(countryName) || TextUtils.isEmpty(areaCode) || TextUtils.isEmpty(unicode))) {
                            intent.putExtra("country_name", countryName);
                            intent.putExtra("area_code", areaCode);
                            intent.putExtra("flag_unicode", unicode);
                            // Saves the chosen name synchronously under pref_select_country_name.
                            // mSharedPreferences is assigned further down in onCreate, but before
                            // any click can happen.
                            mSharedPreferences.edit().putString("pref_select_country_name", countryName).commit();
                        }
                        // Sends back the activity's own launching intent, with the extras added,
                        // as the result data.
                        setResult(RESULT_OK, intent);

                        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                        finish();
                    }
                }
            }
        });
        mSearchEt = (EditText) findViewById(R.id.et_select_country_search);

        mSharedPreferences = PreferenceHelper.getInstance().getPrefs();
        for (int i = 0; i < mCountryInfoList.size(); i++) {
            String countryInfo = mCountryInfoList.get(i);
            String[] countryInfoArr = countryInfo.split("#");
            // The match needs both name and area code to equal the intent extras, so a caller that
            // sends only one of them leaves mSelection at 0.
            if (countryInfoArr[2].equals(mSelectCounName) && countryInfoArr[3].equals(mSelectCounCode)) {
                mSelection = i;
                break;
            }
        }

        // With mSelection 20, this scrolls to row 15, which leaves the chosen country
        // ROLL_FORWARD_COUNT rows below it.
        mRecyclerView.scrollToPosition(mSelection - ROLL_FORWARD_COUNT);

        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rebuilds the list from the full mCountryArray, so shortening the
                // query widens the results again.
                mCountryInfoList.clear();
                mLettersMap.clear();
                if (TextUtils.isEmpty(s)) {
                    for (int i = 0; i < mCountryArray.length; i++) {
                        mCountryInfoList.add(mCountryArray[i]);
                    }
                } else {
                    for (int i = 0; i < mCountryArray.length; i++) {
                        String[] countryInfo = mCountryArray[i].split("#");
                        String counName = countryInfo[2];
                        String counCode = countryInfo[3];

                        // Case-insensitive substring match on name or area code. For example, "44"
                        // keeps every entry whose code contains 44, and "uni" matches any name
                        // containing "Uni".
                        if (counName.toLowerCase().contains(s.toString().toLowerCase()) || counCode.toLowerCase().contains(s.toString().toLowerCase())) {
                            mCountryInfoList.add(mCountryArray[i]);
                        }
                    }
                }

                // An empty result clears the adapter instead of passing it an empty list.
                if (mCountryInfoList.size() > 0) {
                    mAdapter.addAll(mCountryInfoList);
                } else {
                    mAdapter.clear();
                }

                initLettersList();
                // Puts the cursor back at the end of the query after each change.
                mSearchEt.setSelection(s.toString().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setupActionBar();
    }

    private void initLettersList() {
        List<String> letters = new ArrayList<>();

        for (int i = 0; i < mCountryInfoList.size(); i++) {
            String countryInfo = mCountryInfoList.get(i);
            String[] countryInfoArr = countryInfo.split("#");
            // A label equal to the common header string, ignoring case, is filed under "#". It
            // works on a local copy of the field, so the stored entry is unchanged.
            if (TextUtils.equals(countryInfoArr[1].toUpperCase(), getString(R.string.common_country_code_header).toUpperCase()))
                countryInfoArr[1] = "#";
            String head = countryInfoArr[1].substring(0, 1).toUpperCase();

            // Only the first row for each letter is recorded. The letters keep the list's order,
            // so labels A, A, B give A at 0, B at 2 and side bar letters [A, B].
            if (!mLettersMap.containsKey(head)) {
                mLettersMap.put(head, i);
                letters.add(head);
            }
        }

        mQuickSideBarView.setLetters(letters);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Both bottoms must be non-zero so that the first layout pass, when oldBottom is 0, is not
        // mistaken for the keyboard opening.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > mKeyHeight) {
            mQuickSideBarView.setVisibility(View.INVISIBLE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > mKeyHeight) {
            mQuickSideBarView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLetterChanged(final String letter, int position, float y) {
        // The tip is shown even for a letter with no rows; the list scrolls only when the letter
        // has a recorded first row.
        mQuickSideBarTipsView.showTip(letter,position,y);
        if (mLettersMap.containsKey(letter)) {
            mRecyclerView.scrollToPosition(mLettersMap.get(letter));
        }
    }

    @Override
    public void onLetterTouching(boolean touching) {
        mQuickSideBarTipsView.setVisibility(touching ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with onResume so the listener is attached only while the activity is in the
        // foreground and is never added twice.
        mLayoutContainer.removeOnLayoutChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mLayoutContainer.addOnLayoutChangeListener(this);
    }

    /**
     * Row data comes from getItem, supplied by BaseHeaderAdapter. The sticky decoration groups
     * rows by getHeaderId and draws one header per group.
     */
    private class CountryListWithHeadersAdapter extends BaseHeaderAdapter implements HeaderAdapter {

        CountryListWithHeadersAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quicksidebar_view_header, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
            // The header shows the full label of the group's first row, while grouping itself uses
            // only the first character.
            String label = getItem(position).getLabel();

            TextView headerTitle = (TextView) viewholder.itemView.findViewById(R.id.tv_quick_side_bar_header);
            headerTitle.setText(String.valueOf(label));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sms_rates_country_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewholder, final int position) {
            View view = viewholder.itemView;

            View divider = view.findViewById(R.id.divider);
            TextView areaCodeTv = (TextView) view.findViewById(R.id.tv_area_code);
            TextView countryTv = (TextView) view.findViewById(R.id.tv_country_name);
            ImageView emojiIconIv = view.findViewById(R.id.flag_icon);
            ImageView selectCountryIV = view.findViewById(R.id.img_selected_country);

            EmojiUtils.setEmojiImage(getApplicationContext(), getItem(position).getFlagUnicode(), emojiIconIv);

            String areaCode = getItem(position).getAreaCode();
            String country = getItem(position).getCountryName();
            areaCodeTv.setText(areaCode);
            countryTv.setText(country);

            // A row is highlighted only when both its name and its area code equal the values
            // passed in by the caller.
            if (TextUtils.equals(mSelectCounName, country) && TextUtils.equals(mSelectCounCode, areaCode)) {
                selectCountryIV.setVisibility(View.VISIBLE);
                areaCodeTv.setTextColor(getResources().getColor(R.color.primary_color));
                countryTv.setTextColor(getResources().getColor(R.color.primary_color));
            } else {
                selectCountryIV.setVisibility(View.GONE);
                areaCodeTv.setTextColor(getResources().getColor(R.color.text_color_main));
                countryTv.setTextColor(getResources().getColor(R.color.text_color_main));
            }

            // A new click listener is set on each bind so the callback gets the row's current
            // position. No listener is set if none has been registered.
            if (null != mOnItemClickListener) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnItemClickListener.onItemClick(view, position);
                    }
                });
            }

            // Chooses the divider by looking at the next row. If the next row starts a new letter
            // group, this row is the last one in its group and gets a full-width divider;
            // otherwise it gets a shorter one.
            int nextPosition = position + 1;
            if (nextPosition < getItemCount()) {
                String label = getItem(nextPosition).getLabel();
                /* a label equal to the common header is grouped under '#' */
                if (label != null && TextUtils.equals(label.toUpperCase(), getString(R.string.common_country_code_header).toUpperCase()))
                    label = "#";

                if (mLettersMap.containsKey(label)) {
                    // For example, if B starts at row 2, then endCount is 1, so row 1 gets the
                    // full divider.
                    int endCount = mLettersMap.get(label) - 1;
                    if (position == endCount) {
                        divider.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_full));
                    } else {
                        divider.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_underfill));
                    }
                } else {
                    divider.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_underfill));
                }
            } else if (position == getItemCount() - 1) {
                divider.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_full));
            } else {
                divider.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_underfill));
            }
        }

        @Override
        public long getHeaderId(int position) {
            String header = getItem(position).getLabel();
            /* a label equal to the common header is grouped under '#' */
            if (TextUtils.equals(header.toUpperCase(), getString(R.string.common_country_code_header).toUpperCase()))
                header = "#";
            // Rows share a header id when their labels start with the same character, so "#" gives
            // 35 and every row starting with 'A' gives 65.
            return header.charAt(0);
        }

        private ItemClickListener mOnItemClickListener;

        public void setOnItemClickListener(ItemClickListener onItemClickListener) {
            this.mOnItemClickListener = onItemClickListener;
        }
    }

    interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
