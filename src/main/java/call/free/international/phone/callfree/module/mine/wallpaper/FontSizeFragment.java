/*
 * Lets the user choose the message text size with a seek bar and previews it on a list of sample
 * messages. onAttach turns the small and large dimension resources into a minimum and a range.
 * onCreateView builds the preview adapter and maps any saved size to a 0–100 progress value.
 * Moving the bar maps progress back to pixels, stores the size under "pref_compose_send_text_size"
 * and redraws the preview, so onAttach and the adapter must both come before the first change.
 */
package call.free.international.phone.callfree.module.mine.wallpaper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.messaging.SmsMessage2;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class FontSizeFragment extends BaseFragment {
    /**
     * Smallest change, in pixels, that gets stored; smaller moves of the bar are ignored.
     */
    private static final float DURAION_SIZE = 0.5f;
    private Activity mActivity;
    private Fragment mFragment;
    private TextView mShownTextView;
    private SeekBar mSeekBar;
    private SeekBarChangeListener mSeekBarChangeListener = new SeekBarChangeListener();
    private float mCurrentSize;
    private float mMoveStep = 0.f;
    private float mMaxTextSize;
    private float mMinTextSize;
    private float mRange;
    private float mDefaultTextSize;
    private ListView mDemonstrationList;
    private WallpaperDemonstrationAdapter mDemonstrationAdapter;

    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
            // Linear map from progress to pixels: with a minimum of 20 and a range of 20, progress
            // 50 gives 20 + 20 * 50 / 100 = 30.
            float newSize = mMinTextSize + mRange * progress / 100.f;

            // Compared with the last stored size rather than the previous progress, so a slow drag
            // is still stored once the total change passes 0.5. fromUser is not checked, so
            // programmatic progress changes are stored too.
            if (Math.abs(mCurrentSize - newSize) > DURAION_SIZE) {
                mCurrentSize = newSize;
                updatePreference(mCurrentSize);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
        }

    }

    private void buildListAdapter() {
        List<SmsMessage2> list = new ArrayList<SmsMessage2>();
        String[] strArray = getResources().getStringArray(R.array.font_size_content_list);
        for (int i = 0; i < strArray.length; i++) {
            // Even entries become inbox items and odd entries outbox items, so the preview
            // alternates between both sides.
            if (i % 2 == 0) {
                list.add(WallpaperUtils.buildInBoxItem(getActivity(), strArray[i]));
            } else {
                list.add(WallpaperUtils.buildOutBoxItem(getActivity(), strArray[i]));
            }
        }
        mDemonstrationAdapter = new WallpaperDemonstrationAdapter(getActivity(), list, mDemonstrationList);
    }

    private float getCurrentSize() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("pref_compose_send_text_size",
                -1);
    }

    private void updatePreference(float size) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("pref_compose_send_text_size", size);
        // commit writes synchronously, so the value is in place before the adapter re-reads its
        // style settings while redrawing.
        editor.commit();
        mDemonstrationAdapter.notifyDataSetChanged();
        WallpaperUtils.updateCustomDefine(getActivity(), null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mMinTextSize = mActivity.getResources().getDimension(R.dimen.font_size_setting_small_text_size);
        // This second assignment is the one kept. The minimum is the small dimension rounded to
        // whole pixels, while the maximum stays unrounded.
        mMinTextSize = mActivity.getResources().getDimensionPixelSize(R.dimen.font_size_setting_small_text_size);
        mMaxTextSize = mActivity.getResources().getDimension(R.dimen.font_size_setting_large_text_size);
        mDefaultTextSize = mActivity.getResources().getDimension(R.dimen.text_size_huge);
        // The size-to-progress mapping in onCreateView divides by this, so the large size must
        // differ from the small one.
        mRange = mMaxTextSize - mMinTextSize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_font_size_setting, container, false);
        mDemonstrationList = (ListView) rootView.findViewById(R.id.font_size_demonstration_list);
        buildListAdapter();
        mDemonstrationList.setAdapter(mDemonstrationAdapter);
        mCurrentSize = getCurrentSize();
        mSeekBar = (SeekBar) rootView.findViewById(R.id.font_size_seek_bar);
        // The listener is attached before setProgress below, so a non-zero initial progress
        // reaches onProgressChanged. When nothing was saved, mCurrentSize is -1 and the default
        // size gets stored then.
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        float size = 0;

        // -1 means no size has been saved yet, so the default size is shown
        if (mCurrentSize != -1) {
            size = mCurrentSize - mMinTextSize;
        } else {
            size = mDefaultTextSize - mMinTextSize;
        }

        // Inverse of the listener's mapping: a saved 30 with minimum 20 and range 20 gives (30 -
        // 20) / 20 * 100 = 50. The cast below truncates toward zero.
        size = size / mRange * 100;
        mSeekBar.setProgress((int) size);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // These checks cover a fragment whose view was never created; onDetach repeats the same
        // release.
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
        // The redraw re-reads the adapter's style settings, so a change made on another page shows
        // up here.
        if (mDemonstrationAdapter != null) {
            mDemonstrationAdapter.notifyDataSetChanged();
        }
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
