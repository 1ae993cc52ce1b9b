/*
 * Lets the user pick a country from "#"-separated country entries, grouped under sticky letter
 * headers with a side-bar letter index and filtered by a search box, and returns the chosen name
 * and area code as the activity result. The caller's current choice arrives as "name" and "code"
 * extras; that row is highlighted and scrolled near on start. Side-bar letters and letterPositions
 * are built once from the unfiltered list, while letter touches and row clicks work on the
 * adapter's current, possibly filtered, items. While the activity is resumed, a layout listener
 * hides the side bar when the content shrinks by more than a third of the screen height and shows
 * it again when it grows back.
 */
package com.prinono.callfree.modules.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import call.free.international.phone.call.R;
import com.prinono.callfree.utils.AppHelper;
import com.prinono.callfree.utils.AppPreferences;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.views.quicksidebarview.CountryIndexAdapterBase;
import com.prinono.callfree.modules.views.quicksidebarview.OnQuickSideBarTouchListener;
import com.prinono.callfree.modules.views.quicksidebarview.QuickSideBarTipsView;
import com.prinono.callfree.modules.views.quicksidebarview.QuickSideBarView;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectCountryActivity extends BaseActivity implements View.OnLayoutChangeListener, OnQuickSideBarTouchListener {
    private View contentView;
    String[] countryData;
    /**
     * sideBarThreshold is a third of the default display height in pixels; onLayoutChange treats a
     * bottom-edge change larger than this as the keyboard opening or closing.
     */
    private int screenHeight = 0;
    private int sideBarThreshold = 0;
    /**
     * Index into countryList of the entry matching the caller's name and code; stays 0 when
     * nothing matches.
     */
    private int selectedIndex = 0;
    private String selectedName;
    private String selectedCode;
    SharedPreferences prefs;

    private RecyclerView recyclerView;
    private QuickSideBarView sideBar;
    private QuickSideBarTipsView sideBarTipsView;

    SelectCountryActivity.CountryListAdapter countryAdapter;

    EditText searchEdit;

    List<String> countryList = new ArrayList<>();
    /**
     * Maps each uppercase side-bar letter, or "#", to the index of its first entry in the
     * unfiltered countryList; filled by buildSideBarLetters and also read as the set of known
     * letters.
     */
    HashMap<String, Integer> letterPositions = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_country_layout);
        // Either extra may be null; then no row matches, nothing is highlighted and selectedIndex
        // stays 0.
        Intent countryInfo = getIntent();
        if (countryInfo != null) {
            selectedName = countryInfo.getStringExtra("name");
            selectedCode = countryInfo.getStringExtra("code");
        }

        contentView = findViewById(R.id.select_country_container);
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        sideBarThreshold = screenHeight / 3;
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        sideBar = (QuickSideBarView) findViewById(R.id.quick_side_bar_view);
        sideBarTipsView = (QuickSideBarTipsView) findViewById(R.id.quick_side_bar_tips_view);
        sideBar.setOnQuickSideBarTouchListener(this);

        countryAdapter = new CountryListAdapter();
        countryData = AppUtils.getCountryEntries(this);
        for (String country : countryData) {
            countryList.add(country);
        }

        countryAdapter.setCountries(countryList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        // Built before the adapter is attached, since onBindViewHolder reads letterPositions when
        // choosing dividers.
        buildSideBarLetters();

        recyclerView.setAdapter(countryAdapter);
        // The sticky-header decoration groups consecutive rows by the adapter's getHeaderId.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(countryAdapter);
        recyclerView.addItemDecoration(headersDecor);
        countryAdapter.setItemClickListener(new OnCountryItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent countryInfo = new Intent();
                // position is looked up in the adapter, which holds the filtered list.
                countryInfo.putExtra("name", countryAdapter.getItem(position).getCountryName());
                countryInfo.putExtra("code", countryAdapter.getItem(position).getAreaCode());
                setResult(Activity.RESULT_OK, countryInfo);
                SelectCountryActivity.this.finish();
            }
        });

        searchEdit = (EditText) findViewById(R.id.et_select_country_search);
        prefs = AppPreferences.getInstance().getPreferences();

        // Compares field 2 with the selected name and field 3 with the selected code, so each raw
        // entry needs at least four fields.
        for (int i = 0; i < countryList.size(); i++){
            String[] countrInfo = countryList.get(i).split("#");
            if(countrInfo[2].equals(selectedName) && countrInfo[3].equals(selectedCode)) {
                selectedIndex = i;
                break;
            }
        }
        // Targets the entry five places before the selected one, so the selected country shows a
        // few rows into the list instead of at its edge.
        recyclerView.scrollToPosition(selectedIndex-5);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit filters with the whole current text; row clicks and letter jumps then
                // use the filtered items.
                countryAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setupActionBar();
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectCountryActivity.this.finish();
            }
        });
    }

    /**
     * Compares the content view's old and new bottom edges; a zero on either side, as on the first
     * layout, is ignored. With a 1920-pixel screen the threshold is 640, so a bottom moving from
     * 1800 to 1000 (800 smaller) hides the side bar and moving back shows it; changes of 640 or
     * less leave it as is.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        // hide the side bar while the soft keyboard shrinks the layout
        if (oldBottom != 0 && bottom != 0
                && (oldBottom - bottom > sideBarThreshold)) {
            sideBar.setVisibility(View.INVISIBLE);
        } else if (oldBottom != 0 && bottom != 0
                && (bottom - oldBottom > sideBarThreshold)) {
            sideBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The layout listener is registered only between onResume and onPause, with each add
        // paired to a remove.
        contentView.removeOnLayoutChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        contentView.addOnLayoutChangeListener(this);
    }


    @Override
    public void onLetterChanged(String letter, int position, float y) {
        sideBarTipsView.setText(letter, position, y);
        if (letterPositions.containsKey(letter)) {
            for (int i = 0; i < countryAdapter.getItemCount(); i++) {
                if (Character.toUpperCase((char) countryAdapter.getHeaderId(i)) == letter.charAt(0)) {
                    recyclerView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onTouchingChanged(boolean touching) {
        // The tips bubble is visible only while the side bar is being touched.
        sideBarTipsView.setVisibility(touching ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Walks the unfiltered list once; field 1 of each entry is its index text, and text equal to
     * common_country_code_header, ignoring case, is grouped under "#". The uppercased first
     * character becomes a letter the first time it appears, so letters keep list order: index
     * texts of the header, "A", "a", "B" give "#", "A", "B" at positions 0, 1 and 3.
     */
    final void buildSideBarLetters() {
        ArrayList<String> letters = new ArrayList<>();
        for (int i = 0; i < countryList.size(); i++) {

            String[] countryCode = countryList.get(i).split("#");
            if(TextUtils.equals(countryCode[1].toUpperCase(), getString(R.string.common_country_code_header).toUpperCase())){
                countryCode[1] = "#";
            }
            String letter = countryCode[1].substring(0, 1).toUpperCase();
            if (!letterPositions.containsKey(letter)) {
                letterPositions.put(letter, i);
                letters.add(letter);

            }
        }
        sideBar.setLetters(letters);
    }


    /**
     * Receives the adapter position that was bound to the clicked row.
     */
    interface OnCountryItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Binds country items held by CountryIndexAdapterBase and supplies the sticky-header grouping,
     * where consecutive rows with the same header id share one header.
     */
    class CountryListAdapter extends CountryIndexAdapterBase<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
        OnCountryItemClickListener itemClickListener;

        @Override
        public long getHeaderId(int position) {
            String country = getItem(position).getIndexLetter();
            if(TextUtils.equals(country.toUpperCase(), getString(R.string.common_country_code_header).toUpperCase())){
                country = "#";
            }
            return (long) country.charAt(0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sms_rates_country_item, parent, false);
            final RecyclerView.ViewHolder mCountryHolder = new RecyclerView.ViewHolder(view) {

            };
            return mCountryHolder;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quicksidebar_view_header, parent, false);
            final RecyclerView.ViewHolder header = new RecyclerView.ViewHolder(view) {

            };
            return header;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
            TextView headerView = (TextView) viewholder.itemView.findViewById(R.id.tv_quick_side_bar_header);
            // Shows the stored index letter unchanged, without the "#" mapping used for header
            // ids.
            String header = String.valueOf(getItem(position).getIndexLetter());
            headerView.setText(header);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            View view = viewHolder.itemView;
            View underLine = view.findViewById(R.id.divider);
            TextView countryCodeView = (TextView) view.findViewById(R.id.tv_area_code);
            TextView countryNameView = (TextView) view.findViewById(R.id.tv_country_name);
            ImageView flagIcon = (ImageView) view.findViewById(R.id.flag_icon);
            ImageView mSelectedImg = (ImageView) view.findViewById(R.id.img_selected_country);

            AppHelper.loadFlag(getApplicationContext(), getItem(position).getFlagCode(), flagIcon);
            String countryCode = getItem(position).getAreaCode();
            String countryName = getItem(position).getCountryName();
            countryCodeView.setText(countryCode);
            countryNameView.setText(countryName);
            // Highlights the row only when both the name and the area code equal the caller's
            // selection.
            if (TextUtils.equals(selectedName, countryName) && TextUtils.equals(selectedCode, countryCode)) {
                mSelectedImg.setVisibility(View.VISIBLE);
                countryCodeView.setTextColor(getResources().getColor(R.color.primary_color));
                countryNameView.setTextColor(getResources().getColor(R.color.primary_color));
            } else {
                mSelectedImg.setVisibility(View.GONE);
                countryCodeView.setTextColor(getResources().getColor(R.color.text_color_main));
                countryNameView.setTextColor(getResources().getColor(R.color.text_color_main));
            }

            // The listener gets the position captured at bind time; rows bound while no listener
            // is set get no click handling.
            if (itemClickListener != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, position);
                    }
                });
            }
            // full-width divider before the next letter group and after the last item
            if (position + 1 < getItemCount()) {
                String nextletter = getItem(position + 1).getIndexLetter();
                if(nextletter != null && TextUtils.equals(nextletter.toUpperCase(), getString(R.string.common_country_code_header).toUpperCase())){
                    nextletter = "#";
                }
                // The next item's index letter, after "#" mapping, is looked up as a whole string,
                // so the group-end check runs only when it is itself a side-bar key; any other
                // next item gets the inset divider.
                if (letterPositions.containsKey(nextletter)) {
                    // Full width when this row and the next have different header ids, meaning
                    // this row ends its group.
                    if (getHeaderId(position) != getHeaderId(position + 1)) {
                        underLine.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_full));
                    } else {
                        underLine.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_underfill));
                    }
                } else {
                    underLine.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_underfill));
                }
            } else {
                // With no next item, this is the last row, which gets the full-width divider.
                if (position == getItemCount() - 1) {
                    underLine.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_full));
                } else {
                    underLine.setBackground(getResources().getDrawable(R.drawable.divider_select_country_list_item_underfill));
                }
            }

        }

        /**
         * Must be set before rows are bound, because onBindViewHolder attaches click handling only
         * when a listener exists.
         */
        public void setItemClickListener(OnCountryItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

    }

}
