/*
 * A step of a number-picking flow that lists countries from a string-array resource and, when a
 * row is tapped, passes the row index to the host through the FragmentListener. The index is
 * stored under "country_number", so the order of the num_coun_list array decides which country
 * each index means. The first two rows also log their own analytics events. The listener must be
 * set with setListener before a tap, or the tap is ignored.
 */
package com.prinono.callfree.modules.number.fragment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import lib.common.util.EventLogger;

import call.free.international.phone.call.R;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.modules.number.NumberFragment;

public class NumCountryFrag extends NumberFragment {
    private FragmentListener mListener;

    @Override
    public void setListener(FragmentListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.num_country_layout, container, false);
        initialRes(view);
        return view;
    }

    @Override
    public void updateTitle() {
        // The host is cast to AppCompatActivity, so this fragment must be attached to one; the
        // title is skipped when the activity has no support action bar.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle(getString(R.string.number_country_label));
        }
    }

    private void initialRes(View view) {
        ListView listView = view.findViewById(R.id.num_coun_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener a tap does nothing, not even logging; with one it passes step
                // number 1 and the bundle to goTarget.
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("country_number", position);
                    if (position == 0) {
                        EventLogger.logEvent(getActivity(), "tf_get_number_usa");
                    } else if (position == 1) {
                        EventLogger.logEvent(getActivity(), "tf_get_number_ca");
                    }
                    mListener.goTarget(1, bundle);
                }
            }
        });
        // The adapter keeps the array it is given. Calling notifyDataSetChanged right after
        // setAdapter only asks the list to redraw the same data.
        String[] stringArray = getResources().getStringArray(R.array.num_coun_list);
        CountryAdapter countryAdapter = new CountryAdapter(stringArray);
        listView.setAdapter(countryAdapter);
        countryAdapter.notifyDataSetChanged();
        CommonUser.getCurrentUser();
    }

    @Override
    public void onBackPressed() {

    }

    private class CountryAdapter extends BaseAdapter {
        String[] sArrays;

        public CountryAdapter(String[] strings) {
            sArrays = strings;
        }

        @Override
        public int getCount() {
            return sArrays.length;
        }

        @Override
        public Object getItem(int position) {
            return sArrays[position];
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the strings' hash codes, so two rows with the same text share an id.
            return sArrays[position].hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // View-holder reuse: a row is inflated and its TextView cached in the view's tag only
            // when no recycled view is supplied. A recycled row reuses its cached holder and gets
            // only new text.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.number_country_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.countryName = convertView.findViewById(R.id.country_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.countryName.setText(sArrays[position]);
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView countryName;
    }
}
