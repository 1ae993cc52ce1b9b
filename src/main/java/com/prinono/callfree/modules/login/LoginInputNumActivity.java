/*
 * Collects a country code and a local number, checks them, and opens LoginVerifyCodeActivity for a
 * result. onCreate parses the country array into two parallel lists, countryNames and
 * countryCodes. The picker dialog's adapter reads both by the same index and marks the row equal
 * to selectedCountry. Tapping continue runs a network check, PhoneFormatter validation and then
 * the canRequestCode limit before starting verification with request code 1000. A RESULT_OK from
 * that screen is forwarded to this activity's caller and this screen finishes.
 */
package com.prinono.callfree.modules.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import call.free.international.phone.call.R;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.utils.ActivityLauncher;
import com.prinono.callfree.utils.PhoneFormatter;
import com.prinono.callfree.utils.ToastUtil;
import com.prinono.callfree.modules.BaseActivity;
import lib.core.stats.EventLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class LoginInputNumActivity extends BaseActivity implements View.OnClickListener {

    EditText numberEdit;
    TextView areaText;
    Dialog countryDialog;
    /**
     * Kept index-aligned with countryCodes: entry i of one belongs with entry i of the other,
     * since both are appended together in onCreate.
     */
    List<String> countryNames = new ArrayList<String>();
    List<String> countryCodes = new ArrayList<String>();
    /**
     * The picker scrolls to this name and shows the selected icon on its row. If no name matches,
     * no row is marked and the list stays at the top.
     */
    String selectedCountry = "United States";
    private boolean resumed;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 matches the startActivityForResult call in the continue branch. Only a successful
        // verification passes its data up; any other result leaves this screen open so the number
        // can be changed.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (resumed){
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.area_layout:
                showCountryPicker();
                break;
            case R.id.continue_layout:
                // Only the analytics event depends on the verification type: 0 is logged as fbs
                // and every other value as tw.
                if (CallFreeApplication.getInstance().getVerificationSolutionType() == 0L) {
                    EventLogger.logEvent(CallFreeApplication.getInstance(), "click_next_fbs");
                } else {
                    EventLogger.logEvent(CallFreeApplication.getInstance(), "click_next_tw");
                }
                if (!ActivityLauncher.isNetworkAvailable(this)) {
                    ToastUtil.showToast(getResources().getString(R.string.network_is_unavailable));
                    return;
                }
                // The area text and the typed digits are joined before formatting, so
                // isValidPhoneNumber judges the whole number, e.g. the area text followed by
                // "5551234".
                String fullPhone = PhoneFormatter.formatPhoneNumber(
                        areaText.getText().toString() + numberEdit.getText().toString());
                if (!PhoneFormatter.isValidPhoneNumber(fullPhone)) {
                    ToastUtil.showToast(getResources().getString(R.string.enter_correct_num));
                } else {
                    String area = areaText.getText().toString();
                    String num = numberEdit.getText().toString();
                    // Checks the per-number request limit for the raw area and number. When the
                    // limit is reached, a hint is shown and no screen opens.
                    if (CallFreeApplication.getInstance().canRequestCode(area, num)) {
                        Intent intent = new Intent(this, LoginVerifyCodeActivity.class);
                        intent.putExtra("area", area);
                        intent.putExtra("num", num);
                        startActivityForResult(intent, 1000);
                    } else {
                        ToastUtil.showToast(getResources().getString(R.string.reached_limit_hint));
                    }
                }
                break;
            case R.id.us_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verify_input_num_activity);
        numberEdit = findViewById(R.id.num_et);
        areaText = findViewById(R.id.area_tv);
        findViewById(R.id.continue_layout).setOnClickListener(this);
        findViewById(R.id.us_back).setOnClickListener(this);
        findViewById(R.id.area_layout).setOnClickListener(this);

        String[] array = this.getResources().getStringArray(R.array.country_codes_array);
        // Each entry is split on '#': field 1 is a group name, field 2 the country name and field
        // 3 the dial code. Entries whose group is "Common" are skipped, and an entry with fewer
        // than four fields would throw ArrayIndexOutOfBoundsException.
        for (int i = 0, n = array.length; i < n; i++) {
            String[] parts = array[i].split("#");
            if (!TextUtils.equals("Common", parts[1])) {
                countryNames.add(parts[2]);
                countryCodes.add(parts[3]);
            }
        }

        // Runs ShowKeyboardTask 500 ms later on a Timer thread, after the layout has been set.
        new Timer().schedule(new ShowKeyboardTask(LoginInputNumActivity.this), 500);

        EventLogger.logEvent(this, "action_display_enter_num");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed here.
        if (countryDialog != null && countryDialog.isShowing()) {
            countryDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    private void showCountryPicker() {
        // Each tap on the area builds a new dialog and adapter, replacing the previous
        // countryDialog reference.
        countryDialog = new Dialog(this, R.style.rate_us_dialog);
        View contentView = getLayoutInflater().inflate(R.layout.login_pick_country_dialog, null);
        ListView listView = contentView.findViewById(R.id.pick_lv);
        listView.setOnItemClickListener(new CountryClickListener(LoginInputNumActivity.this));
        contentView.findViewById(R.id.cancel).setOnClickListener(new CancelDialogListener(LoginInputNumActivity.this));
        listView.setAdapter(new LoginInputNumActivity.CountryAdapter());

        int selectedIndex = countryNames.indexOf(selectedCountry);
        if (selectedIndex != -1) {
            listView.setSelection(selectedIndex);
        }

        countryDialog.setContentView(contentView);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Window dialogWindow = countryDialog.getWindow();

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // Portrait uses 80% of the display width by 90% of its height, e.g. 1080x1920 gives
        // 864x1728. Landscape makes a square whose sides are both 90% of the display height, e.g.
        // 1920x1080 gives 972x972.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.width = (int) (d.getWidth() * 0.8);
            lp.height = (int) (d.getHeight() * 0.9);
        } else {
            lp.width = (int) (d.getHeight() * 0.9);
            lp.height = (int) (d.getHeight() * 0.9);
        }
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        countryDialog.show();
    }

    private static class CountryViewHolder {
        TextView countryName;
        TextView countryCode;
        ImageView selectImg;
    }

    private class CountryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return countryNames.size();
        }

        @Override
        public Object getItem(int position) {
            return countryNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the name's hash, so equal names would share an id.
            return countryNames.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountryViewHolder holder;
            // Rows are inflated only when no view can be recycled. A recycled row carries its
            // holder in its tag, so findViewById runs once per inflated row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.login_pick_country_list_item, parent, false);
                holder = new CountryViewHolder();
                holder.countryName = convertView.findViewById(R.id.country_name);
                holder.countryCode = convertView.findViewById(R.id.country_code);
                holder.selectImg = convertView.findViewById(R.id.select_img);
                convertView.setTag(holder);
            } else {
                holder = (CountryViewHolder) convertView.getTag();
            }

            String countryName = countryNames.get(position);
            holder.countryName.setText(countryName);
            holder.countryCode.setText(countryCodes.get(position));
            // The icon is set on every bind, selected or not, because a recycled row may still
            // show the previous row's icon.
            if (TextUtils.equals(selectedCountry, countryName)) {
                holder.selectImg.setImageResource(R.drawable.ic_selected_only_pry_clr);
            } else {
                holder.selectImg.setImageResource(R.drawable.ic_con_unselected);
            }

            return convertView;
        }
    }
}
