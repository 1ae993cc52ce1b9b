/*
 * Collects a country calling code and a phone number for login and opens the verify-code screen
 * with them, passing on that screen's success to this activity's own caller. The country list is
 * built once in onCreate from a string-array resource and shown in a dialog; picking a row writes
 * its code into the area view and records the name as selectedCountry, which the adapter uses for
 * the checkmark. Tapping continue checks the network, then number validity, then the request
 * limit, and stops at the first failure with a toast. The keyboard is requested 500 ms after
 * creation and hidden on finish and back.
 */
package call.free.international.phone.callfree.module.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import analytics.Analytics;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.CallFreeApplication;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.tools.CommonTools;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util.image.PhoneNumberHelper;
import toast.ToastUtils;

public class LoginInputNumActivity extends PermissionActivity implements View.OnClickListener {
    private EditText numberEditText;
    private TextView areaTextView;
    private boolean resumed;
    private Dialog pickerDialog;
    private List<String> countryNames = new ArrayList<>();
    private List<String> countryCodes = new ArrayList<>();
    /**
     * Matched by exact text against the parsed names; if no entry equals it, indexOf gives -1, the
     * list is not scrolled to it and no row shows the checkmark.
     */
    private String selectedCountry = "United States";

    /**
     * Hiding the keyboard here covers every exit path, including the success path in
     * onActivityResult and the back button on screen.
     */
    @Override
    public void finish() {
        if (null != numberEditText) {
            CommonTools.hideKeyboard(numberEditText, LoginInputNumActivity.this);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1000 is handled, the same code onClick passes when it starts the
        // verify screen.
        if (requestCode != 1000) {
            return;
        }

        // On success the verify screen's data intent is handed unchanged to whoever started this
        // activity, and this screen closes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        // 30 and 31 are custom result codes from the verify screen; any other non-OK code, such as
        // a plain cancel, shows nothing and leaves the user on this screen.
        if (resultCode == 30) {
            ToastUtils.show(areaTextView, getResources().getString(R.string.verification_error));
        } else if (resultCode == 31) {
            ToastUtils.show(areaTextView, "Ah, the server is naughty again. Please try again later");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (null != numberEditText) {
            CommonTools.hideKeyboard(numberEditText, LoginInputNumActivity.this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.us_back:
                finish();
                break;
            case R.id.continue_layout:
                // The event name only depends on whether the application's launch millis value is
                // zero.
                if (CallFreeApplication.getInstance().getLaunchMillis() == 0L) {
                    Analytics.logEvent("click_next_fbs");
                } else {
                    Analytics.logEvent("click_next_tw");
                }

                if (!CommonTools.isWifiOrMobileConnected(LoginInputNumActivity.this)) {
                    ToastUtils.show(areaTextView, getResources().getString(R.string.network_is_unavailable));
                    return;
                }
                // Area and number are joined as one string before stripToDialable and the validity
                // check, e.g. "+44" and "7911123456" become "+447911123456".
                if (!PhoneNumberHelper.isValidNumber(PhoneNumberHelper.stripToDialable(areaTextView.getText().toString() + numberEditText.getText().toString()))) {
                    ToastUtils.show(areaTextView, getResources().getString(R.string.enter_correct_num));
                    return;
                }
                // The limit check and the verify screen take area and number as two separate
                // values.
                // The picker shows codes with a leading "+" ("+44"); the verify screen adds the "+"
                // itself, so the area is passed as digits ("44").
                final String area = PhoneNumberHelper.removeInternationalPrefix(areaTextView.getText().toString());
                final String number = numberEditText.getText().toString();
                // The limit check uses the digits-only area together with the raw number text, the
                // same pair that is sent to the verify screen.
                if (!VerifyLimitConfig.getInstance().canRequestCode(area, number)) { // 当前发送次数超过限制
                    ToastUtils.show(areaTextView, getResources().getString(R.string.reached_limit_hint));
                    return;
                }
                Intent intent = new Intent(LoginInputNumActivity.this, LoginVerifyCodeActivity.class);
                intent.putExtra("area", area);
                intent.putExtra("num", number);
                // 1000 must match the request code tested in onActivityResult, or the result would
                // be ignored.
                safedkStartActivityForResult(this, intent, 1000);
                break;
            case R.id.area_layout:
                showCountryPicker();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verify_input_num_activity);
        numberEditText = (EditText) findViewById(R.id.num_et);
        areaTextView = (TextView) findViewById(R.id.area_tv);
        findViewById(R.id.continue_layout).setOnClickListener(this);
        findViewById(R.id.us_back).setOnClickListener(this);
        findViewById(R.id.area_layout).setOnClickListener(this);

        // Each entry is split on '#': field 1 equal to "Common" is skipped, field 2 is the name
        // and field 3 the code; an entry with fewer than four fields throws here. Names and codes
        // are added together, so one index refers to the same country in both lists.
        String[] countryCodeArr = getResources().getStringArray(R.array.country_codes_array);

        for (int i = 0; i < countryCodeArr.length; i++) {
            String countryCodeItem = countryCodeArr[i];
            String[] countryItemArr = countryCodeItem.split("#");
            if (TextUtils.equals("Common", countryItemArr[1])) {
                continue;
            }
            countryNames.add(countryItemArr[2]);
            countryCodes.add(countryItemArr[3]);
        }

        // The task runs once on the Timer's own thread, 500 ms after onCreate, and only if the
        // number field was found.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (null != numberEditText) {
                    CommonTools.showKeyboard(LoginInputNumActivity.this, numberEditText);
                }
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A picker still on screen is dismissed so its window does not outlive the activity.
        if (null != pickerDialog && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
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

    // Logs the call and skips it when there is no intent
    public static void safedkStartActivityForResult(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private void showCountryPicker() {
        // A new dialog is built on each open; the field always points to the latest one, and the
        // item and cancel listeners as well as onDestroy dismiss through it.
        pickerDialog = new Dialog(this, R.style.rate_us_dialog);
        View v = getLayoutInflater().inflate(R.layout.login_pick_country_dialog, null);

        final ListView pickListView = (ListView) v.findViewById(R.id.pick_lv);

        pickListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes both parallel lists, so the name and the code written to the
                // area view belong to the same country.
                String countryName = countryNames.get(position);
                selectedCountry = countryName;
                areaTextView.setText(countryCodes.get(position));
                pickerDialog.dismiss();
            }
        });

        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog.dismiss();
            }
        });

        pickListView.setAdapter(new CountryAdapter());
        // Scrolls the list so the current selection is in view when the dialog opens.
        int index = countryNames.indexOf(selectedCountry);
        if (index != -1) {
            pickListView.setSelection(index);
        }
        pickerDialog.setContentView(v);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Window dialogWindow = pickerDialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Portrait sizes the dialog to 80% of the display width and 90% of its height; landscape
        // makes it square from the height, e.g. a 1080-pixel-tall display gives 972 by 972.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            p.width = (int) (display.getWidth() * 0.8);
            p.height = (int) (display.getHeight() * 0.9);
        } else {
            p.width = (int) (display.getHeight() * 0.9);
            p.height = (int) (display.getHeight() * 0.9);
        }
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(p);
        pickerDialog.show();
    }

    private static class CountryViewHolder {
        TextView nameText;
        TextView codeText;
        ImageView selectImage;
    }


    /**
     * Reads the activity's lists directly, so the list always shows their current contents;
     * getItemId returns the hash code of the country name.
     */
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
            return countryNames.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            CountryViewHolder holder;
            // New rows are inflated once and their views cached in a holder stored as the tag;
            // recycled rows reuse that holder instead of calling findViewById again.
            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
                view = inflater.inflate(R.layout.login_pick_country_list_item, parent, false);
                holder = new CountryViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.country_name);
                holder.codeText = (TextView) view.findViewById(R.id.country_code);
                holder.selectImage = (ImageView) view.findViewById(R.id.select_img);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CountryViewHolder) convertView.getTag();
            }

            String countryName = countryNames.get(position);
            holder.nameText.setText(countryName);
            holder.codeText.setText(countryCodes.get(position));
            // Both branches set an image because rows are recycled, and a reused row would
            // otherwise keep the previous row's checkmark.
            if (TextUtils.equals(selectedCountry, countryName)) {
                holder.selectImage.setImageResource(R.mipmap.ic_selected_only_pry_clr);
            } else {
                holder.selectImage.setImageResource(R.mipmap.ic_con_unselected);
            }

            return view;
        }
    }
}
