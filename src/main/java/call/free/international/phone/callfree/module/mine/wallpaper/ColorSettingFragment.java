/*
 * Lets the user preview and change the colours and bubble style of chat messages. A list of sample
 * messages is built from a string array, alternating received and sent items, and one row at a
 * time is marked as the current target with setLocked. Tapping the bubble-colour or text-colour
 * control opens a colour picker whose result is saved under a preference key chosen by whether
 * that row is received or sent. Tapping the style control opens a grid of bubble styles with a
 * live received/sent preview. After each save, the sample list is redrawn.
 */
package call.free.international.phone.callfree.module.mine.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import analytics.Analytics;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.BaseFragment;
import call.free.international.phone.callfree.module.theme.color.ColorPickerDialog;
import call.free.international.phone.callfree.tools.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import app.messaging.SmsMessage2;

import dialog.MaterialDialog;

public class ColorSettingFragment extends BaseFragment {

    /**
     * Suffix appended to every analytics event name built by getCurrentType.
     */
    private static final String FB_TIPS = "color_changed";
    private ListView mDemonstrationList;
    private WallpaperDemonstrationAdapter mDemonstrationAdapter;
    private Fragment mFragment;
    private Activity mActivity;
    /**
     * Index of the targeted sample row; it starts at 1, an odd row, so before any tap the colour
     * controls act on sent-message keys.
     */
    private int mCurrentPosition = 1;
    /**
     * Style index highlighted in the bubble style grid; it is reloaded from WallpaperUtils each
     * time that dialog opens.
     */
    private int mCurrentSelectedPosition = 0;

    private String[] mColorSettingPrefs;
    private String[] COLOR_TYPE;
    private String[] ITEM_TYPE;

    private ViewClickListener mViewListener = new ViewClickListener();

    public ColorSettingFragment() {
        super();

        COLOR_TYPE = new String[] { "bubble", "text" };
        ITEM_TYPE = new String[] { "rece", "send" };
        // The order matters: getPref returns these by index, with 0 and 1 for received and sent
        // bubble colour, 2 and 3 for received and sent text colour, and 4 for bubble style.
        mColorSettingPrefs = new String[] {
                "pref_rece_bubble_background_color",
                "pref_bubble_background_color",
                "pref_compose_rece_text_sms_color",
                "pref_compose_send_text_sms_color",
                "pref_bubble_style_index"
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the dialog callbacks can hand an Activity to WallpaperUtils.updateCustomDefine.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_color_setting, container, false);
        mDemonstrationList = (ListView) rootView.findViewById(R.id.color_demonstration_list);
        buildListAdapter();
        mDemonstrationList.setAdapter(mDemonstrationAdapter);
        // A tap moves the target row: the loop clears the flag on every other item so exactly one
        // row carries it, and then the list is redrawn.
        mDemonstrationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCurrentPosition = position;
                for (int i = 0; i < parent.getCount(); i++) {
                    SmsMessage2 item = (SmsMessage2) parent.getItemAtPosition(i);
                    item.setLocked(i == position);
                }
                mDemonstrationAdapter.notifyDataSetChanged();
            }
        });
        // All three controls share one listener, which tells them apart by view id.
        rootView.findViewById(R.id.bubble_color_setting_text).setOnClickListener(mViewListener);
        rootView.findViewById(R.id.text_color_setting_text).setOnClickListener(mViewListener);
        rootView.findViewById(R.id.bubble_style_setting_text).setOnClickListener(mViewListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the sample items and unhooks the adapter; onDetach repeats this, and the null
        // checks cover a view that was never created.
        if (mDemonstrationAdapter != null) {
            mDemonstrationAdapter.clear();
        }
        if (mDemonstrationList != null) {
            mDemonstrationList.setAdapter(null);
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (mDemonstrationAdapter != null) {
            mDemonstrationAdapter.clear();
        }
        if (mDemonstrationList != null) {
            mDemonstrationList.setAdapter(null);
        }
        super.onDetach();
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Asks the list to redraw its rows when this page is shown, so the samples match the
        // current preferences.
        if (mDemonstrationAdapter != null) {
            mDemonstrationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * buildListAdapter must run after the list view is found, because the adapter is given
     * mDemonstrationList; mDemonstrationAdapter stays null until this runs.
     */
    private void buildListAdapter() {
        List<SmsMessage2> items = new ArrayList<>();
        String[] demoContent = getResources().getStringArray(R.array.color_content_list);
        for (int i = 0; i < demoContent.length; i++) {
            SmsMessage2 item;
            // Even indexes become inbox items and odd ones outbox items; this parity is what
            // getPref and getCurrentType rely on.
            if (i % 2 == 0) {
                item = WallpaperUtils.buildInBoxItem(getActivity(), demoContent[i]);
            } else {
                item = WallpaperUtils.buildOutBoxItem(getActivity(), demoContent[i]);
            }
            // The starting target row gets its flag here, so the first draw already shows it
            // without a tap.
            if (i == mCurrentPosition) {
                item.setLocked(true);
            }
            items.add(item);
        }
        mDemonstrationAdapter = new WallpaperDemonstrationAdapter(getActivity(), items, mDemonstrationList);
    }

    private class ViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            final int id = view.getId();
            // The colour branches read and write the default shared preferences, and the style
            // dialog's default button writes to them as well.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The key is worked out when the click happens, so it follows the row targeted at that
            // moment; getPref also logs an event for any id other than the two colour controls.
            final String pref_key = getPref(id);
            switch (id) {
                case R.id.bubble_color_setting_text:
                case R.id.text_color_setting_text:
                    // Returns the saved colour, or 0xffffff when none is saved, and the picker
                    // opens on that value.
                    int selectedColor = prefs.getInt(pref_key, 0xffffff);
                    final ColorPickerDialog colorDialog = new ColorPickerDialog(getActivity(),
                            selectedColor);
                    colorDialog.setAlphaSliderVisible(true);
                    colorDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt(pref_key, colorDialog.getColor());
                                    // Saving a colour also sets the custom-settings flag in the
                                    // same commit.
                                    editor.putBoolean("pref_key_use_custom_settings", true);
                                    editor.commit();
                                    // For example, with row 2 targeted and the text-colour
                                    // control, the event is "rece_text_color_changed".
                                    Analytics.logEvent(getCurrentType(id));
                                    mDemonstrationAdapter.notifyDataSetChanged();
                                }
                            });
                    colorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    colorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.pref_color_default),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The default button saves -1 under the same key instead of a
                                    // colour and calls WallpaperUtils.updateCustomDefine with
                                    // null.
                                    prefs.edit().putInt(pref_key, -1).commit();
                                    Analytics.logEvent(getCurrentType(id));
                                    WallpaperUtils.updateCustomDefine(mActivity, null);
                                    mDemonstrationAdapter.notifyDataSetChanged();
                                }
                            });
                    colorDialog.show();

                    // The button tint is applied after show because AlertDialog.getButton returns
                    // null until the dialog has been created.
                    final int mTextColor = getResources().getColor(R.color.primary_color);
                    colorDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mTextColor);
                    colorDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mTextColor);
                    colorDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(mTextColor);
                    break;
                case R.id.bubble_style_setting_text:
                    final View dialogView = ColorSettingFragment.this.getActivity().getLayoutInflater().inflate(R.layout.bubble_style_dialog_custom_view, null);
                    final TextView receiveTextView = (TextView) dialogView.findViewById(R.id.tv_bubble_style_dialog_receive);
                    final TextView sendTextView = (TextView) dialogView.findViewById(R.id.tv_bubble_style_dialog_send);
                    // The saved style index sets both the grid highlight and the preview
                    // backgrounds. RECE_STYLE_DRAWABLE_ID_ARRAY and SEND_STYLE_DRAWABLE_ID_ARRAY
                    // must have an entry for every index in BUBBLE_DRAWABLE_ID_ARRAY.
                    mCurrentSelectedPosition = WallpaperUtils.getSelectedStylePosition(getContext());
                    GridView gridView = (GridView) dialogView.findViewById(R.id.gv_bubble_style_dialog);
                    final BubbleStyleAdapter adapter = new BubbleStyleAdapter();
                    gridView.setAdapter(adapter);
                    Analytics.logEvent("click_bubble_style");
                    // The OK button writes through PreferenceHelper's preferences, while the
                    // default button writes through prefs from the enclosing click handler.
                    final SharedPreferences sharedPreferences = PreferenceHelper.getInstance().getPrefs();
                    receiveTextView.setBackgroundResource(WallpaperUtils.RECE_STYLE_DRAWABLE_ID_ARRAY[mCurrentSelectedPosition]);
                    sendTextView.setBackgroundResource(WallpaperUtils.SEND_STYLE_DRAWABLE_ID_ARRAY[mCurrentSelectedPosition]);
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Analytics.logEvent(("select_bubble_style_item_" + position));
                            // Choosing a cell only updates the preview and the highlight; nothing
                            // is saved until OK.
                            mCurrentSelectedPosition = position;
                            receiveTextView.setBackgroundResource(WallpaperUtils.RECE_STYLE_DRAWABLE_ID_ARRAY[mCurrentSelectedPosition]);
                            sendTextView.setBackgroundResource(WallpaperUtils.SEND_STYLE_DRAWABLE_ID_ARRAY[mCurrentSelectedPosition]);
                            // The grid is redrawn so that getView moves the check mark to the new
                            // cell.
                            adapter.notifyDataSetChanged();
                        }
                    });
                    MaterialDialog.DialogBuilder dialogBuilder = new MaterialDialog.DialogBuilder(getContext());
                    dialogBuilder
                            .title(R.string.color_text_list_content3)
                            .customView(dialogView)
                            .autoDismiss(true)
                            .positiveText(R.string.ok)
                            .positiveColorRes(R.color.primary_color)
                            .negativeText(R.string.cancel)
                            .negativeColorRes(R.color.primary_color)
                            .neutralText(R.string.pref_color_default)
                            .neutralColorRes(R.color.primary_color)
                            .contentColor(R.color.text_color_main)
                            .callback(new MaterialDialog.NeutralButtonListener() {
                                @Override
                                public void onNegative(MaterialDialog argDialog) {
                                    Analytics.logEvent(("cancel_bubble_style_item_" + mCurrentSelectedPosition));
                                }

                                @Override
                                public void onPositive(MaterialDialog argDialog) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // Style 0 is stored as -1 with updateCustomDefine(null), the
                                    // same as the default button, and the custom flag is left
                                    // unchanged. Any other index is stored as is and turns the
                                    // custom flag on.
                                    if (mCurrentSelectedPosition != 0) {
                                        editor.putBoolean("pref_key_use_custom_settings", true);
                                        editor.putInt(pref_key, mCurrentSelectedPosition);
                                    } else {
                                        editor.putInt(pref_key, -1);
                                        WallpaperUtils.updateCustomDefine(mActivity, null);
                                    }
                                    editor.commit();
                                    Analytics.logEvent(("confirm_bubble_style_item_" + mCurrentSelectedPosition));
                                    mDemonstrationAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onNeutral(MaterialDialog argDialog) {
                                    // Saves -1 under the style key, whatever cell is highlighted
                                    // in the grid.
                                    prefs.edit().putInt(pref_key, -1).commit();
                                    WallpaperUtils.updateCustomDefine(mActivity, null);
                                    Analytics.logEvent("reset_bubble_style");
                                    mDemonstrationAdapter.notifyDataSetChanged();
                                }
                            })
                            .build().show();
                    break;
            }
        }
    }

    // Even demonstration positions are received messages, odd ones are sent messages.
    private String getPref(int id) {
        // For example, with row 3 targeted, the parity is odd: the bubble-colour control gives
        // index 1 and the text-colour control gives index 3.
        int index = 0;
        boolean isEvenDemonstration = mCurrentPosition % 2 == 0;
        if (id == R.id.bubble_color_setting_text) {
            index = isEvenDemonstration ? 0 : 1;
        } else if (id == R.id.text_color_setting_text) {
            index = isEvenDemonstration ? 2 : 3;
        } else {
            Analytics.logEvent("wallpaper_bubble_style_setting");
            index = 4;
        }
        return mColorSettingPrefs[index];
    }

    /**
     * Builds an analytics name as row type, then colour type, then FB_TIPS. For example, with an
     * odd row and the bubble control it gives "send_bubble_color_changed". Only the colour
     * callbacks call it; for any other id the result would be just "_color_changed".
     */
    private String getCurrentType(int id) {
        StringBuilder builder = new StringBuilder();
        boolean isEvenDemonstration = mCurrentPosition % 2 == 0;
        if (id == R.id.bubble_color_setting_text) {
            if (isEvenDemonstration) {
                builder.append(ITEM_TYPE[0]);
            } else {
                builder.append(ITEM_TYPE[1]);
            }
            builder.append("_").append(COLOR_TYPE[0]);
        } else if (id == R.id.text_color_setting_text) {
            if (isEvenDemonstration) {
                builder.append(ITEM_TYPE[0]);
            } else {
                builder.append(ITEM_TYPE[1]);
            }
            builder.append("_").append(COLOR_TYPE[1]);
        }
        builder.append("_").append(FB_TIPS);
        return builder.toString();
    }

    /**
     * Backs the style grid with one cell per entry of WallpaperUtils.BUBBLE_DRAWABLE_ID_ARRAY, and
     * draws a check mark on the cell equal to mCurrentSelectedPosition.
     */
    private class BubbleStyleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return WallpaperUtils.BUBBLE_DRAWABLE_ID_ARRAY.length;
        }

        @Override
        public Object getItem(int position) {
            return WallpaperUtils.BUBBLE_DRAWABLE_ID_ARRAY[position];
        }

        @Override
        public long getItemId(int position) {
            // The drawable resource id is used as the item id.
            return WallpaperUtils.BUBBLE_DRAWABLE_ID_ARRAY[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Recycled cells reuse the ViewHolder stored in their tag, which saves repeated
            // findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.bubble_style_item, null);
                viewHolder = new ViewHolder();
                viewHolder.bubbleBgImg = (ImageView) convertView.findViewById(R.id.img_bubble_bg);
                viewHolder.selectedImg = (ImageView) convertView.findViewById(R.id.img_selected);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Visibility is set in both branches because a recycled cell can still show the check
            // mark from the cell it used to be.
            if (position == mCurrentSelectedPosition) {
                viewHolder.selectedImg.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectedImg.setVisibility(View.GONE);
            }

            viewHolder.bubbleBgImg.setImageResource(WallpaperUtils.BUBBLE_DRAWABLE_ID_ARRAY[position]);
            return convertView;
        }
    }

    /**
     * Holds the two image views of one grid cell; it is attached to the cell as its tag.
     */
    static class ViewHolder {
        ImageView bubbleBgImg;
        ImageView selectedImg;
    }
}
