/*
 * A step of the number flow for a low balance. It logs an entry event, shows the current user's
 * dollar balance inside the hint text with the amount highlighted, and offers two buttons that
 * both open GetCreditActivity. Only the free-credit button logs an event before launching, and a
 * back press logs its own event.
 */
package com.prinono.callfree.modules.number.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lib.common.util.EventLogger;

import call.free.international.phone.call.R;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.modules.credit.GetCreditActivity;
import com.prinono.callfree.modules.number.NumberFragment;

public class NumFailedFrag extends NumberFragment {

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
        View view = inflater.inflate(R.layout.num_failed_layout, container, false);
        EventLogger.logEvent(getActivity(), "tf_low_balance_activity_in");
        initialRes(view);
        return view;
    }

    @Override
    public void updateTitle() {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setTitle(getString(R.string.number_failed_label));
        }
    }

    @Override
    public void onBackPressed() {
        EventLogger.logEvent(getActivity(), "tf_low_balance_back");
    }

    private void initialRes(View view) {
        view.findViewById(R.id.num_failed_free).setOnClickListener(mViewListener);
        view.findViewById(R.id.num_failed_purch).setOnClickListener(mViewListener);
        TextView num_failed_hint = view.findViewById(R.id.num_failed_hint);
        // When there is no current user, the hint keeps the text from its layout and no balance is
        // shown.
        CommonUser mUser = CommonUser.getCurrentUser();
        if (mUser != null) {
            double dollars = mUser.getDollars();
            // The same String.valueOf(dollars) string fills the format argument and is then
            // searched for when coloring, so the two match. For example, 0.5 becomes "0.5" in the
            // hint, and that substring is colored.
            String string = getString(R.string.number_failed_hint, String.valueOf(dollars));
            SpannableString spannableString = new SpannableString(string);
            addColorForText(spannableString, string, String.valueOf(dollars), getResources().getColor(R.color.primary_color));
            num_failed_hint.setText(spannableString);
        }
    }

    /**
     * Colors the first occurrence of dest in text, so dest must occur in text. If the same
     * characters appear earlier in the text, the earlier match is the one colored.
     */
    public void addColorForText(SpannableString spannableString, String text, String dest, int color) {
        int nStart = text.indexOf(dest);
        int leng = dest.length();
        spannableString.setSpan(new ForegroundColorSpan(color), nStart, nStart + leng, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    private View.OnClickListener mViewListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The two ids are tested with separate ifs rather than else-if, and both branches
            // launch the same activity.
            if (v.getId() == R.id.num_failed_free) {
                EventLogger.logEvent(getActivity(), "tf_low_balance_get_credit");
                Intent creditIntent = new Intent(getActivity(), GetCreditActivity.class);
                startActivity(creditIntent);
            }
            if (v.getId() == R.id.num_failed_purch) {
                Intent creditIntent = new Intent(getActivity(), GetCreditActivity.class);
                startActivity(creditIntent);
            }
        }
    };
}
