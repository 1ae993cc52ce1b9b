/*
 * A step of the number flow where the user picks a random number or an area-code number. The
 * choice is added as "pick_type" (1 for random, 0 for area code) to a copy of this fragment's
 * arguments and passed with step number 2 to the listener. Copying the arguments carries any
 * values from earlier steps on to the next one.
 */
package com.prinono.callfree.modules.number.fragment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lib.common.util.EventLogger;

import call.free.international.phone.call.R;

import com.prinono.callfree.modules.number.NumberFragment;

public class NumTypeFrag extends NumberFragment {
    private FragmentListener mFragmentListener;

    @Override
    public void setListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.num_type_layout, container, false);
        view.findViewById(R.id.number_type_random).setOnClickListener(mListener);
        view.findViewById(R.id.number_type_area).setOnClickListener(mListener);
        return view;
    }


    @Override
    public void updateTitle() {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setTitle(getString(R.string.number_type_label));
        }
    }


    private View.OnClickListener mListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mFragmentListener != null) {
                // The Bundle copy constructor copies the argument mappings, so putting pick_type
                // leaves this fragment's own arguments unchanged.
                Bundle bundle = new Bundle(getArguments());
                if (v.getId() == R.id.number_type_random) {
                    bundle.putInt("pick_type", 1);
                    EventLogger.logEvent(getActivity(), "tf_get_number_random");
                } else if (v.getId() == R.id.number_type_area) {
                    bundle.putInt("pick_type", 0);
                    EventLogger.logEvent(getActivity(), "tf_get_number_area_code");
                }
                // Any view using this click listener advances to step 2, but a view other than the
                // two buttons adds no pick_type.
                mFragmentListener.goTarget(2, bundle);
            }
        }
    };

    @Override
    public void onBackPressed() {

    }
}
