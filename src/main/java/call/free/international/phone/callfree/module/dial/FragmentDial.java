/*
 * Runs the dial tab: a twelve-key dialpad types into a digits field, and a separate area field
 * holds the country-code prefix. The combined number drives a live rate label, a contact search
 * pane that replaces the call log while digits are present, and a call flow that checks credit
 * before starting CallingActivity. Numbers also arrive from fragment arguments, the shared view
 * model, messenger events and activity results, and each of these passes through applyNumber,
 * which splits a number into country code and national part. The tone generator lives from onStart
 * to onStop under toneLock, the settings listener lives from onResume to onPause, and event
 * observers follow the view's lifecycle.
 */
package call.free.international.phone.callfree.module.dial;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import call.free.international.phone.call.R;
import com.android.phone.common.dialpad.AreaEditText;
import com.android.phone.common.dialpad.DialpadKeyButton;
import com.android.phone.common.dialpad.DialpadView;
import com.android.phone.common.dialpad.DigitsEditText;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import app.calllog.ContactHelper;
import call.free.international.phone.callfree.tools.dao.data.CallRateRecord;
import call.free.international.phone.callfree.tools.dao.data.RateDatabaseManager;
import call.free.international.phone.callfree.module.internal.BaseFragment;
import call.free.international.phone.callfree.module.dial.calling.CallingActivity;
import call.free.international.phone.callfree.module.event.EventMessenger;
import call.free.international.phone.callfree.module.event.ValueBox;
import call.free.international.phone.callfree.module.event.letter.GeneralLetter;
import call.free.international.phone.callfree.module.event.letter.RegisteredLetter;
import constants.PermissionConstants;
import call.free.international.phone.callfree.tools.dao.bean.DigitEntry;
import call.free.international.phone.callfree.tools.dao.bean.RemoteBCData;
import call.free.international.phone.callfree.module.main.MainActivity;
import alarm.AlarmReceiver;
import call.free.international.phone.callfree.module.mine.SelectCountryActivity;
import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.ClickUtils;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.CountryCodeHelper;
import call.free.international.phone.callfree.tools.DialogUtils;
import call.free.international.phone.callfree.tools.EmojiUtils;
import call.free.international.phone.callfree.tools.LocaleUtils;
import app.util.image.PhoneNumberHelper;
import phone.PhoneFormatter;
import toast.ToastUtils;
import calllog.CallLogFragment;

import analytics.Analytics;
import config.AppPrefsProvider;
import dialog.MaterialDialog;
import viewmodel.Base;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * The fragment itself is the click, long-click, key, text and key-press listener. onClick,
 * onLongClick and onPressed each switch on the view id, so any new view wired to this object needs
 * a case in the matching switch, or it falls into the logging default.
 */
public class FragmentDial extends BaseFragment
        implements View.OnClickListener,
        View.OnLongClickListener, View.OnKeyListener, TextWatcher, DialpadKeyButton.OnPressedListener {
    /**
     * Guards toneGenerator, which onStart creates and onStop releases and sets to null. playTone
     * and stopTone check it under the same lock, so they see either a live generator or null,
     * never one that has been released.
     */
    private final Object toneLock = new Object();
    /**
     * Keys currently held down. The tone stops only when the last held key is released, so two
     * overlapping presses keep sounding until both are up. onResume and onPause clear the set, so
     * a release missed while paused cannot leave it non-empty.
     */
    private final HashSet<View> pressedKeys = new HashSet<>(12);
    MaterialDialog materialDialog = null;

    @Override
    public String getFragmentTag() {
        return TAG;
    }
    private static final String TAG = "FragmentDial";

    /**
     * Looks up the rate for a bare country code off the main thread. updateRate starts it and
     * cancels the previous one. onPostExecute writes both the visible label and currentRate, and a
     * missing record resets both to zero.
     */
    private class RateLookupTask extends AsyncTask<String, Void, CallRateRecord> {
        @Override
        protected CallRateRecord doInBackground(String... params) {
            String areaCode = params[0];
            CallRateRecord countryRate = RateDatabaseManager.getInstance().findCallRate(areaCode);
            return countryRate;
        }

        @Override
        protected void onPostExecute(CallRateRecord rate) {
            // Throws if the result is ever delivered off the main looper, so a threading mistake
            // surfaces as a crash rather than as a view touched from a background thread.
            ensureUiThread();
            if (rate != null) {
                // currentRate keeps the rate scaled by a factor of 100 through
                // CommonTools.multiply, while the label gets the formatted cents text of the
                // unscaled value.
                currentRate = CommonTools.multiply(rate.outPerMin, 100.0);
                callRate.setText(CommonTools.formatCents(getContext(), rate.outPerMin, true));
            } else {
                currentRate = 0;
                callRate.setText("0.0¢");
            }
        }

        private void ensureUiThread() {
            if (!Looper.getMainLooper().equals(Looper.myLooper())) {
                throw new RuntimeException("Not on the UI thread!");
            }
        }
    }

    /**
     * One listener serves both the number hint row and its close button, and it tells them apart
     * by view id.
     */
    private HintClickListener hintClickListener2 = new HintClickListener();

    ImageView creditImage;
    private FrameLayout deleteLayout;
    private FrameLayout creditLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout signalLayout;

    private RelativeLayout dialpadContainer;
    SearchFragment searchFragment;
    CallLogFragment callLogFragment;
    private View floatingActionButton;
    private View floatingDialButton;
    private DialpadView dialpadView;
    private int slideInDuration;

    DigitsEditText digitsEditText;
    AreaEditText areaEditText;

    private View spacer;
    private View callRateLayout;
    private TextView callRate;
    private TextView creditText;

    private FrameLayout callLogFrame;
    private FrameLayout searchFrame;

    private ImageView recommendIcon;
    private ImageView contactImage;
    private ImageView flagIcon;
    private ImageView signalIcon;
    private TextView countryCodeTitle;
    private TextView signalText;
    private View deleteButton;

    private View numberHintLayout;

    private View remoteBroadcastLayout;
    private TextView remoteBroadcastContent;
    private View remoteBroadcastClose;
    User commonUser;

    private ToneGenerator toneGenerator;

    /**
     * Both handlers are created in onCreate on the main thread, so anything posted to them runs
     * there. onDestroy empties mainHandler's queue and onStop empties stopHandler's.
     */
    private Handler mainHandler;
    private Handler stopHandler;
    private boolean textWasEmpty;

    /**
     * Read from Settings.System.DTMF_TONE_WHEN_DIALING on every onResume, defaulting to on. When
     * it is false, playTone and stopTone return at once.
     */
    private boolean dtmfToneEnabled;

    private boolean clearOnStop;

    /**
     * True only when the fragment is created without saved state. onResume applies the fill_number
     * argument only on that first resume and then clears this flag, so a restored fragment does
     * not refill the number.
     */
    private boolean firstResume = false;
    private String[] countryData;
    private ArrayList<String> flagUnicodes = new ArrayList<>();
    private ArrayList<String> countryNames = new ArrayList<>();
    /**
     * flagUnicodes, countryNames and areaCodes are filled in one loop and stay index-aligned:
     * position i in each list describes the same country entry. initCountryCode and
     * onCommonUserDataChanged depend on this when they map a name or a code to the other two.
     */
    private ArrayList<String> areaCodes = new ArrayList<>();
    OxNativeAdHelper nativeAdLoader;
    private String sortKey;
    AnimatorSet rotateAnimator;
    ViewGroup adContainer;
    /**
     * 0 means no ad load has started for the current login. loadNativeAd sets it to 1 once it
     * actually loads. After that, onResume and onFireBaseSyncEvent skip loading until onResume
     * sees the user logged out and resets it to 0.
     */
    int adLoadState = 0;
    PopupWindow popupWindow;
    /**
     * Registered on the settings preferences in onResume and removed in onPause, so signal updates
     * only reach a resumed fragment.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeListener(this);

    /**
     * Last known rate scaled by 100. It is written both by RateLookupTask and by onTextChanged
     * whenever a lookup on area code plus digits finds a record.
     */
    double currentRate = 0;
    String flagUnicode = "";
    String countryName = "";
    private Base viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decides whether onResume may consume the fill_number argument.
        firstResume = savedInstanceState == null;

        sortKey = LocaleUtils.getSimCountryCode(getContext().getApplicationContext());

        slideInDuration = getResources().getInteger(R.integer.dialpad_slide_in_duration);


        commonUser = User.getInstance();

        // Each entry is "flag#...#countryName#areaCode"
        countryData = CommonTools.getCountryCodes(getContext());
        // Every entry must have at least four '#'-separated fields. Field 0 is the flag, field 2
        // the name and field 3 the area code, and field 1 is not read here.
        for (int i = 0; i < countryData.length; i++) {
            String[] tempstrArray = countryData[i].split("#");
            flagUnicodes.add(tempstrArray[0]);
            countryNames.add(tempstrArray[2]);
            areaCodes.add(tempstrArray[3]);
        }

        // Handler() binds to the calling thread's looper; onCreate runs on the main thread.
        mainHandler = new Handler();
        stopHandler = new Handler();
        // MainActivity hands numbers to dial and dialpad toggles to this view model.
        viewModel = new ViewModelProvider(this).get(Base.class);
        ((MainActivity) getActivity()).putViewModel(R.id.navigation_dial, viewModel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(R.layout.dialpad_fragment, container, false);
        fragmentView.buildLayer();

        numberHintLayout = fragmentView.findViewById(R.id.number_hint_layout);
        dialpadView = fragmentView.findViewById(R.id.dialpad_view);
        dialpadContainer = fragmentView.findViewById(R.id.dialpad_container);
        bottomLayout = fragmentView.findViewById(R.id.dialpad_bottom_layout);
        signalLayout = fragmentView.findViewById(R.id.signal_layout);
        searchFrame = fragmentView.findViewById(R.id.dialpad_search_frame_layout);
        callLogFrame = fragmentView.findViewById(R.id.calllog_frame_layout);
        callRateLayout = fragmentView.findViewById(R.id.call_rate_layout);
        callRate = fragmentView.findViewById(R.id.call_rate);

        deleteButton = fragmentView.findViewById(R.id.deleteButton);
        deleteLayout = (FrameLayout) fragmentView.findViewById(R.id.delete_layout);
        creditLayout = (FrameLayout) fragmentView.findViewById(R.id.dialpad_credit_layout);
        // setKeyBackground changes something only below Lollipop. On newer versions these two
        // frames keep the background set by the layout.
        setKeyBackground(deleteLayout, getResources().getDrawable(R.drawable.btn_dialpad_key));
        setKeyBackground(creditLayout, getResources().getDrawable(R.drawable.btn_dialpad_key));

        contactImage = (ImageView) fragmentView.findViewById(R.id.contact_img);
        contactImage.setOnClickListener(this);

        digitsEditText = fragmentView.findViewById(R.id.digits);
        // This must come after deleteButton and digitsEditText are looked up, because
        // setDigitsEnabled touches both.
        setDigitsEnabled(true);
        digitsEditText.setOnClickListener(this);
        digitsEditText.setOnKeyListener(this);
        digitsEditText.setOnLongClickListener(this);
        digitsEditText.addTextChangedListener(this);

        adContainer = (ViewGroup) fragmentView.findViewById(R.id.dialpad_ad_container);
        // Key listeners are wired only if the inflated layout contains the key with id one. A
        // layout without dialpad keys skips setupDialpadKeys entirely.
        if (fragmentView.findViewById(R.id.one) != null) {
            setupDialpadKeys(fragmentView);
        }

        if (deleteLayout != null) {
            deleteLayout.setOnClickListener(this);
            deleteLayout.setOnLongClickListener(this);
        }
        spacer = fragmentView.findViewById(R.id.spacer);
        spacer.setOnTouchListener(new SpacerTouchListener(this));

        floatingActionButton = fragmentView.findViewById(R.id.dialpad_floating_action_button);
        // ClickUtils binds FloatingShowCallback and FloatingHideCallback to the floating action
        // button through a fresh main-thread Handler.
        ClickUtils.setClickAndLongClick(new Handler(),
                floatingActionButton,
                new FloatingShowCallback(this),
                new FloatingHideCallback(this),
                5000L);
        floatingDialButton = fragmentView.findViewById(R.id.floating_action_dial_button);
        floatingDialButton.setOnClickListener(this);

        creditLayout.setOnClickListener(this);
        creditImage = fragmentView.findViewById(R.id.dialpad_credit_img);
        creditText = fragmentView.findViewById(R.id.dialpad_credit_text);

        signalIcon = fragmentView.findViewById(R.id.dia_signal);
        signalText = fragmentView.findViewById(R.id.dia_signal_text);

        countryCodeTitle = fragmentView.findViewById(R.id.tv_country_code_title);
        flagIcon = (ImageView) fragmentView.findViewById(R.id.flag_icon);

        recommendIcon = (ImageView) fragmentView.findViewById(R.id.dial_recommend_icon);

        remoteBroadcastLayout = fragmentView.findViewById(R.id.remote_broadcast_layout);
        remoteBroadcastContent = fragmentView.findViewById(R.id.remote_broadcast_content);
        remoteBroadcastClose = fragmentView.findViewById(R.id.remote_broadcast_close);
        remoteBroadcastClose.setOnClickListener(this);
        // The banner check also runs at view creation, not only in showDialpad, so a banner that
        // is already due appears even if the dialpad is never reshown.
        showRemoteBroadcastIfNeeded();

        updateNumberHint();
        ((ImageView) fragmentView.findViewById(R.id.deleteButton)).setImageResource(R.drawable.ic_dialpad_delete);
        ((ImageView) fragmentView.findViewById(R.id.deleteButton)).setColorFilter(getResources().getColor(R.color.dialpad_icon_tint));

        countryCodeTitle.setOnClickListener(this);
        if (((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()) {
            digitsEditText.setSelected(true);
        }
        // Search and call log are child fragments in the two frames that onTextChanged switches
        // between. commitAllowingStateLoss lets the transaction proceed even after state has been
        // saved.
        FragmentTransaction transactionsf = getChildFragmentManager().beginTransaction();
        searchFragment = new SearchFragment();
        transactionsf.replace(R.id.dialpad_search_frame_layout, searchFragment);
        // Call log of the last 14 days
        callLogFragment = new CallLogFragment(-1, 20, System.currentTimeMillis() - 1209600000L);
        transactionsf.replace(R.id.calllog_frame_layout, callLogFragment);
        transactionsf.commitAllowingStateLoss();

        // initCountryCode is what assigns areaEditText, so makeCall, onTextChanged,
        // openCountrySelector and applyNumber all rely on it having run first.
        initCountryCode(fragmentView);
        registerEventBus();
        if (User.getInstance().isLoggedIn()) {
            loadNativeAd();
        }
        return fragmentView;
    }

    /**
     * Sends the current code and country name to SelectCountryActivity. Request code 1000 is the
     * one onActivityResult matches in order to apply the chosen country.
     */
    final void openCountrySelector() {
        Intent countryIntent = new Intent(getContext(), SelectCountryActivity.class);
        countryIntent.putExtra("code", areaEditText.getText().toString());
        countryIntent.putExtra("name", countryCodeTitle.getText().toString());
        startActivityForResult(countryIntent, 1000);
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending lookup stops its onPostExecute from touching views after the
        // fragment is gone.
        if (rateTask != null) {
            rateTask.cancel(true);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        destroyNativeAds();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The event observers are bound to the view's lifecycle (registerEventBus), so they end
        // with the view.
        if (digitsEditText != null) {
            digitsEditText.removeTextChangedListener(this);
        }
        super.onDestroyView();
    }

    public void onFireBaseSyncEvent() {
        // Runs on every messenger_remote_config event. When isAdEnabled failed earlier,
        // loadNativeAd returned without setting adLoadState, so it is still 0 and this event
        // retries. The retry happens only when the container is empty, no load has started and the
        // user is logged in.
        if (adContainer.getChildCount() == 0 && adLoadState == 0 && User.getInstance().isLoggedIn()) {
            loadNativeAd();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden-state change can arrive after the view or activity is gone, and everything
        // below touches both.
        if (getContext() == null || getView() == null || getActivity() == null) {
            return;
        }
        if (hidden) {
            hideDialpad();
        } else {
            showDialpad();
            // fill_number is URL-decoded and stripped to dialable characters, applied once, and
            // then the arguments are cleared so a later show does not refill it.
            String fillNumber = getBundle().getString("fill_number");
            if (!TextUtils.isEmpty(fillNumber)) {
                long ts = System.currentTimeMillis();

                applyNumber(PhoneNumberHelper.stripToDialable(decodeNumber(fillNumber)));
                clearArgs();
            }

            // The credit tip appears on every reshow while this preference stays true; nothing in
            // this class resets it.
            SharedPreferences preferences = AppPrefs.getInstance().getPrefs();
            if (preferences.getBoolean("pref_dial_show_tap_to_get_credit", false)) {
                showCreditTip();
            }
        }
    }

    private void showDialpad() {
        if (getView() == null) {
            return;
        }
        // Acts only on an actual change of state, so repeated show calls do not restart the
        // animation or reset the margins.
        if (dialpadView.getVisibility() != View.VISIBLE) {
            dialpadView.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            signalLayout.setVisibility(View.VISIBLE);
            spacer.setVisibility(View.VISIBLE);
            floatingDialButton.setVisibility(View.GONE);
            dialpadView.animateShow();
            digitsEditText.requestFocus();
            // The bottom margin leaves room for the bottom key row while the dialpad is shown;
            // hideDialpad sets it back to zero.
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0,
                    getResources().getDimensionPixelOffset(R.dimen.dialpad_bottom_key_height));
            dialpadContainer.setLayoutParams(layoutParams);

            showRemoteBroadcastIfNeeded();
        }
    }

    private void showRemoteBroadcastIfNeeded() {
        RemoteBCData data = CommonTools.getBroadcastData();
        String content = data.content;
        String timePoint = data.time_point;
        // The banner is skipped when content or time is missing, or when the content equals what
        // the user last closed, which onClick saves for remote_broadcast_close. A dismissed banner
        // therefore stays hidden until the content changes.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(timePoint) || TextUtils.equals(content, CommonTools.getClickBroadcastContent())) {
            return;
        }
        Date date = CommonTools.parseDate(timePoint);
        if (date != null && getContext() != null) {
            // A future time cancels any alarm with the same id and intent, sets a new one at that
            // time and keeps the banner hidden for now. A time at or before now shows it
            // immediately. A SecurityException from the alarm calls is swallowed, so the banner
            // then just stays hidden. An unparsable date does nothing.
            if (date.getTime() - System.currentTimeMillis() > 0) {
                try {
                    CommonTools.cancelAlarm(getContext(), 103, AlarmReceiver.remoteBcIntent(getContext()), PendingIntent.FLAG_UPDATE_CURRENT);
                    CommonTools.setAlarm(getContext(), date.getTime(), 103, AlarmReceiver.remoteBcIntent(getContext()));
                } catch (SecurityException sec) {
                }
            } else {
                remoteBroadcastLayout.setVisibility(View.VISIBLE);
                remoteBroadcastContent.setText(content);
            }
        }
    }

    final void hideDialpad() {
        if (getView() == null) {
            return;
        }
        if (dialpadView.getVisibility() == View.VISIBLE) {
            // The spacer becomes INVISIBLE rather than GONE, so it keeps its space. The floating
            // dial button becomes the way to bring the dialpad back.
            dialpadView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            signalLayout.setVisibility(View.GONE);
            spacer.setVisibility(View.INVISIBLE);
            floatingDialButton.setVisibility(View.VISIBLE);
            // Any popup anchored to the dialpad is closed along with it.
            dismissPopup();
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            dialpadContainer.setLayoutParams(layoutParams);
            remoteBroadcastLayout.setVisibility(View.GONE);
        }
    }

    final void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private boolean isDigitsEmpty() {
        return digitsEditText.length() == 0;
    }

    private boolean isAdEnabled() {
        // Ads are enabled only when the stored long equals exactly 1.
        return AppPrefsProvider.getInstance().getLong("long_dialpad_ad_enable") == 1;
    }

    private boolean isNumberEmpty() {
        return TextUtils.isEmpty(digitsEditText.getText());
    }

    public void clearDigits() {
        // The null check allows calls before onCreateView has run or after the view is gone.
        if (digitsEditText != null) {
            digitsEditText.getText().clear();
        }
    }

    public void toggleDialpad() {
        // Does nothing before the dialpad view exists.
        if (dialpadView != null) {
            if (dialpadView.getVisibility() == View.VISIBLE) {
                hideDialpad();
            } else {
                showDialpad();
            }
        }
    }

    public void loadNativeAd() {
        // When ads are disabled or the user is Chinese, this returns without touching adLoadState.
        // Otherwise the previous helper is released before a new one is created on the application
        // context, so only one helper is held at a time.
        if (!isAdEnabled() || LocaleUtils.isChineseUser(getContext())) {
            return;
        }
        adLoadState = 1;
        destroyNativeAds();
        nativeAdLoader = OxNativeAdHelper.createAd(getContext().getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");
        nativeAdLoader.setViewBinder(new ViewBinder.Builder().setLayoutId(R.layout.frag_dialpad_ad_view)
                .setIconId(R.id.ad_icon).setTitleId(R.id.ad_title).setBodyId(R.id.ad_desc)
                .setActionId(R.id.call_to_action).setOptionViewId(R.id.ad_choice).build());
        nativeAdLoader.setAdListener(new NativeAdNetworkListener(this));
        nativeAdLoader.loadAd("CF_N_dialpad");
    }

    public void registerEventBus() {
        // Each event maps to one handler: remote config triggers an ad retry, a credit refresh
        // calls onCommonUserDataChanged(1), a successful login calls onCommonUserDataChanged(0),
        // and a banner refresh re-evaluates the remote banner.
        EventMessenger.observe(new RegisteredLetter("messenger_remote_config", getViewLifecycleOwner()) {
            @Override
            public void onReceived(ValueBox box) {
                onFireBaseSyncEvent();
            }
        });
        EventMessenger.observe(new GeneralLetter("messenger_refresh_credit", getViewLifecycleOwner()) {
            @Override
            public void onReceived(ValueBox box) {
                onCommonUserDataChanged(1);
            }
        });
        EventMessenger.observe(new RegisteredLetter("login_success_event", getViewLifecycleOwner()) {
            @Override
            public void onReceived(ValueBox box) {
                onCommonUserDataChanged(0);
            }
        });
        EventMessenger.observe(new GeneralLetter("messenger_refresh_remote_bc", getViewLifecycleOwner()) {
            @Override
            public void onReceived(ValueBox box) {
                onRefreshRemoteBCUIEvent();
            }
        });
        // A call-log row's call button sends its number with messenger_jump 2, then pop_make_call.
        EventMessenger.observe(new GeneralLetter("messenger_jump", getViewLifecycleOwner()) {
            @Override
            public void onReceived(ValueBox box) {
                if (box.flag == 2 && !TextUtils.isEmpty(box.data)) {
                    applyNumber(box.data);
                    showDialpad();
                }
            }
        });
        EventMessenger.observe(new GeneralLetter("pop_make_call", getViewLifecycleOwner()) {
            @Override
            public void onReceived(ValueBox box) {
                requestCallPermission();
            }
        });
        // Values are consumed (set back to null), so a recreated view is not handed them again.
        viewModel.getDataEvent().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String number) {
                if (number != null) {
                    viewModel.getDataEvent().setValue(null);
                    onDeliverNumber(number);
                }
            }
        });
        // The value "show" always shows the dialpad, and any other non-null value flips its
        // visibility.
        viewModel.getToggleEvent().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String toggle) {
                if (toggle != null) {
                    viewModel.getToggleEvent().setValue(null);
                    if ("show".equals(toggle)) {
                        showDialpad();
                    } else {
                        toggleDialpad();
                    }
                }
            }
        });
    }

    public void setDigitsEnabled(boolean enabled) {
        // The cursor is hidden whether enabled is true or false. It reappears only on a click
        // while digits are present, or on a long-click.
        deleteButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        digitsEditText.setClickable(enabled);
        digitsEditText.setLongClickable(enabled);
        digitsEditText.setFocusableInTouchMode(enabled);
        digitsEditText.setCursorVisible(false);
    }

    private void updateNumberHint() {
        SharedPreferences preferences = AppPrefs.getInstance().getPrefs();
        boolean showNumberHint = preferences.getBoolean("pref_log_number_hint_show", true);
        User commonUser = User.getInstance();
        // The hint appears only when the user exists, the layout exists, pref_log_number_hint_show
        // is true (its default) and the user's number is non-empty. The number gets a "+" before
        // formatting, e.g. "14155550123" is formatted as "+14155550123".
        if (commonUser != null && numberHintLayout != null && showNumberHint && !TextUtils.isEmpty(commonUser.getNumber())) {
            numberHintLayout.setVisibility(View.VISIBLE);
            ((TextView) numberHintLayout.findViewById(R.id.number_hint_number))
                    .setText(PhoneFormatter.formatNumber("+" + commonUser.getNumber()));
            numberHintLayout.findViewById(R.id.number_hint_close)
                    .setOnClickListener(hintClickListener2);
            numberHintLayout.setOnClickListener(hintClickListener2);
        } else {
            numberHintLayout.setVisibility(View.GONE);
        }
    }

    final void destroyNativeAds() {
        // The ad helper is released. It is null if nothing was loaded yet.
        if (nativeAdLoader != null) {
            nativeAdLoader.destroyAd();
        }
    }

    private void initCountryCode(View rootView) {
        areaEditText = rootView.findViewById(R.id.area_et);
        rootView.findViewById(R.id.area_layout).setOnClickListener(new AreaLayoutClickListener(this));
        areaEditText.addTextChangedListener(new AreaTextWatcher(this));

        // A saved country name takes precedence: its list position gives the flag and the code,
        // and the code goes into areaEditText. A name with no match leaves every field untouched.
        String countryName = AppPrefs.getInstance().getPrefs().getString("pref_select_country_name", "");
        if (!TextUtils.isEmpty(countryName)) {
            for (int i = 0; i < countryNames.size(); i++) {
                String name = countryNames.get(i);
                if (countryName.equals(name)) {
                    String code = areaCodes.get(i);
                    flagUnicode = flagUnicodes.get(i);
                    EmojiUtils.setEmojiImage(getContext(), flagUnicode, flagIcon);
                    this.countryName = name;
                    countryCodeTitle.setText(this.countryName);
                    areaEditText.setText(code);
                    break;
                }
            }
        } else {
            // With no saved name, a logged-in user's region, or else the remote-config quick-login
            // area, gets a "+" prefix; for example region "44" becomes "+44". A matching areaCodes
            // entry is saved as the country name, so the next start takes the branch above. The
            // area field receives newArea even without a match, and becomes just "+" when both
            // sources are empty. A logged-out user with no saved name gets no code.
            User commonUser = User.getInstance();
            if (commonUser.isLoggedIn()) {
                String area = commonUser.getRegion();
                String newArea = "+" + area;
                if (TextUtils.isEmpty(area)) {
                    newArea = "+" + fetchQuickLoginArea();
                }
                for (int i = 0; i < areaCodes.size(); i++) {
                    if (newArea.equals(areaCodes.get(i))) {
                        String name = countryNames.get(i);
                        AppPrefs.getInstance().getPrefs()
                                .edit().putString("pref_select_country_name", name).commit();
                        flagUnicode = flagUnicodes.get(i);
                        EmojiUtils.setEmojiImage(getContext(), flagUnicode, flagIcon);
                        this.countryName = name;
                        countryCodeTitle.setText(this.countryName);
                        break;
                    }
                }
                areaEditText.setText(newArea);
            }
        }
    }

    private String fetchQuickLoginArea() {
        // Returns "" when no remote config object exists. The success event is logged whenever the
        // object exists, even if the value it holds is empty.
        String area = "";
        FirebaseRemoteConfig remoteConfig = AppPrefsProvider.getInstance().getRemoteConfig();
        if (remoteConfig != null) {
            area = remoteConfig.getString("string_quick_login_area");
            Analytics.logEvent("action_fetch_area_suc");
        } else {
            Analytics.logEvent("action_fetch_area_failed");
        }
        return area;
    }

    final void makeCall() {
        // The number is the area field followed by the digits, e.g. "+44" and "2071234567" give
        // "+442071234567". With no digits it is just the code, which normally fails validation
        // below.
        String code = areaEditText.getText().toString();
        String number = "";
        if (!TextUtils.isEmpty(digitsEditText.getText())) {
            number = digitsEditText.getText().toString();
            number = code + number;
        } else {
            number = code;
        }
        Analytics.logEvent("tf_make_call");
        String inputNumber = PhoneNumberHelper.stripToDialable(number);
        String lastNumber = ContactHelper.getLastCallNumber(getContext());

        // An invalid number becomes "", which sends control to the redial-or-error branch.
        String dialNumber = PhoneNumberHelper.isValidNumber(inputNumber) ? inputNumber : "";
        if (!TextUtils.isEmpty(dialNumber)) {
            // The rate lookup runs synchronously on this thread. minutes comes from
            // User.computeCallTime, and anything above zero allows the call.
            CallResult result = lookupCallRate(getActivity(), dialNumber);

            if (result.minutes > 0) {
                Intent callIntent = new Intent(getActivity(), CallingActivity.class)
                        .setAction("com.prinono.callfree.MAKE_CALL").putExtra("number", dialNumber);
                callIntent.putExtra("rate", result.rate);
                startActivity(callIntent);
            } else {
                Analytics.logEvent("tf_make_call_credit_insufficient");
                // The default buttons: "get credits" jumps to the Credits tab, the other closes.
                DialogUtils.showLowBalanceDialog(getActivity(), result.rate, 1, null).show();
            }

        } else {
            // With empty digits and a known last call, the last number is only filled into the
            // dialpad, not dialled; a further makeCall then dials it. Otherwise the stripped input
            // is reported as invalid, both in analytics and in a dialog.
            if (isNumberEmpty() && !TextUtils.isEmpty(lastNumber)) {
                Analytics.logEvent("tf_make_call_again");
                applyNumber(lastNumber);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("invalid_num", inputNumber);
                Analytics.logEvent("tf_make_call_invalid_number", bundle);
                final String strToast = inputNumber + " " + getContext().getString(R.string.invalid_calling_number);
                DialogUtils.showMessageDialog(getContext(), strToast);
            }
        }
    }

    public void onCommonUserDataChanged(int changeType) {
        // Returns when the fragment is detached, because both branches touch views and resources.
        if (!isAdded()) {
            return;
        }
        User commonUser = User.getInstance();
        if (commonUser == null) {
            return;
        }
        if (changeType == 1) {
            // Math.max returns NaN when either argument is NaN, so the isNaN check still catches a
            // NaN balance and shows "0.0¢". Negative balances show as zero.
            Double dollars = Math.max(0, this.commonUser.getCredits());

            String value = !dollars.isNaN() ? CommonTools.formatCents(getContext(), dollars, true) : "0.0¢";
            creditText.setText(value);
        } else if (changeType == 0) {
            // On login the number hint is refreshed, and the country code is filled in the same
            // way as initCountryCode, but only when no country name is saved yet.
            updateNumberHint();
            User commonUser1 = User.getInstance();
            boolean phoneNumberChanged = !TextUtils.isEmpty(commonUser1.getNumber());
            if (commonUser1.isLoggedIn()) {
                String countryName = AppPrefs.getInstance().getPrefs().getString("pref_select_country_name", "");
                if (TextUtils.isEmpty(countryName)) {
                    String area = commonUser.getRegion();
                    String newArea = "+" + area;
                    if (TextUtils.isEmpty(area)) {
                        newArea = "+" + fetchQuickLoginArea();
                    }
                    for (int i = 0; i < areaCodes.size(); i++) {
                        if (newArea.equals(areaCodes.get(i))) {
                            String name = countryNames.get(i);
                            AppPrefs.getInstance().getPrefs()
                                    .edit().putString("pref_select_country_name", name).commit();
                            flagUnicode = flagUnicodes.get(i);
                            EmojiUtils.setEmojiImage(getContext(), flagUnicode, flagIcon);
                            this.countryName = name;
                            countryCodeTitle.setText(this.countryName);
                            break;
                        }
                    }
                    areaEditText.setText(newArea);
                }
            }
            // phoneNumberChanged is true exactly when the user has a number. Without one, both the
            // activity's call-log number hint and this fragment's number hint are hidden.
            if (!phoneNumberChanged) {
                getActivity().findViewById(R.id.calllog_no_number_text_hint).setVisibility(View.GONE);
                numberHintLayout.setVisibility(View.GONE);
            }
        }
    }

    public void onClickCalllogEmptyViewEvent() {
        showDialpad();
    }

    public void onDeliverNumber(String number) {
        // Fills the number, shows the dialpad and then asks for call permission. For a logged-in
        // user, MainActivity then runs CallPermissionCallback.
        if (!TextUtils.isEmpty(number)) {
            applyNumber(number);
            showDialpad();
            requestCallPermission();
        }
    }

    private void applyNumber(String newNumber) {
        if (getContext() == null) {
            return;
        }
        String flagUnicode, countryName, code;
        // Adding "+" lets libphonenumber parse the number with no region, e.g. "14155550123"
        // becomes "+14155550123".
        if (!(newNumber.substring(0, 1).equals("+"))) {
            newNumber = "+" + newNumber;
        }
        String number;
        number = PhoneNumberHelper.stripToDialable(decodeNumber(newNumber));
        // CountryCodeHelper supplies the starting code, number, flag and name. These are what
        // remain when both libphonenumber attempts below return null.
        DigitEntry entry = CountryCodeHelper.parseDigitEntry(getContext(), number);
        code = entry.getCode();
        number = entry.getNumber();
        flagUnicode = entry.getFlagUnicode();
        countryName = entry.getCountryName();

        Locale locale = getActivity().getResources().getConfiguration().locale;
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountry = telephonyManager.getNetworkCountryIso().toUpperCase();
        String defCountry = locale.getCountry();

        // The first parse passes an empty region, so it succeeds only for numbers in international
        // "+" form. If it fails, a retry uses the display locale's country. Success overrides the
        // code and the national part, e.g. "+14155550123" gives "+1" and "4155550123".
        Phonenumber.PhoneNumber mPhoneNum = parseNumber(newNumber, "");
        if (mPhoneNum != null) {
            code = "+" + mPhoneNum.getCountryCode();
            number = String.valueOf(mPhoneNum.getNationalNumber());
        } else {
            mPhoneNum = parseNumber(newNumber, defCountry);
            if (mPhoneNum != null) {
                code = "+" + mPhoneNum.getCountryCode();
                number = String.valueOf(mPhoneNum.getNationalNumber());
            }
        }
        // A code that CountryCodeHelper does not recognise is replaced by "+1", and the flag and
        // name are looked up for that code.
        boolean hasCountry = CountryCodeHelper.hasCountryPrefix(getActivity(), code);
        if (hasCountry) {
            flagUnicode = CountryCodeHelper.getFlagUnicode(getActivity(), code);
            countryName = CountryCodeHelper.getCountryName(getActivity(), code);
        } else {
            code = "+1";
            flagUnicode = CountryCodeHelper.getFlagUnicode(getActivity(), code);
            countryName = CountryCodeHelper.getCountryName(getActivity(), code);
        }
        if (!TextUtils.isEmpty(code)) {
            areaEditText.setText(code);
            this.countryName = countryName;
            countryCodeTitle.setText(this.countryName);
            this.flagUnicode = flagUnicode;
            EmojiUtils.setEmojiImage(getContext(), this.flagUnicode, flagIcon);
            // Saving the name lets initCountryCode restore this country the next time the view is
            // created.
            AppPrefs.getInstance().getPrefs().edit().putString("pref_select_country_name", this.countryName).commit();
        }

        digitsEditText.setText(number);

        if (digitsEditText != null) {
            // The cursor is moved to the end immediately and again 20 ms later through
            // MoveCursorRunnable, after pending layout work has run.
            new Handler().postDelayed(new MoveCursorRunnable(this), 20);
        }
        if (!TextUtils.isEmpty(digitsEditText.getText())) {
            digitsEditText.setSelection(digitsEditText.getText().length());
        }
    }

    private void handleKeyPress(int keyCode) {
        // Key presses are ignored while the view is translated, for example mid-slide, or while no
        // view exists.
        if (getView() == null || getView().getTranslationY() != 0) {
            return;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                playTone(ToneGenerator.TONE_DTMF_0, -1);
                break;
            case KeyEvent.KEYCODE_1:
                playTone(ToneGenerator.TONE_DTMF_1, -1);
                break;
            case KeyEvent.KEYCODE_2:
                playTone(ToneGenerator.TONE_DTMF_2, -1);
                break;
            case KeyEvent.KEYCODE_3:
                playTone(ToneGenerator.TONE_DTMF_3, -1);
                break;
            case KeyEvent.KEYCODE_4:
                playTone(ToneGenerator.TONE_DTMF_4, -1);
                break;
            case KeyEvent.KEYCODE_5:
                playTone(ToneGenerator.TONE_DTMF_5, -1);
                break;
            case KeyEvent.KEYCODE_6:
                playTone(ToneGenerator.TONE_DTMF_6, -1);
                break;
            case KeyEvent.KEYCODE_7:
                playTone(ToneGenerator.TONE_DTMF_7, -1);
                break;
            case KeyEvent.KEYCODE_8:
                playTone(ToneGenerator.TONE_DTMF_8, -1);
                break;
            case KeyEvent.KEYCODE_9:
                playTone(ToneGenerator.TONE_DTMF_9, -1);
                break;
            case KeyEvent.KEYCODE_POUND:
                playTone(ToneGenerator.TONE_DTMF_P, -1);
                break;
            case KeyEvent.KEYCODE_STAR:
                playTone(ToneGenerator.TONE_DTMF_S, -1);
                break;
            case KeyEvent.KEYCODE_DEL:
                // Delete plays tone id 89. Codes not listed, such as KEYCODE_PLUS, make no sound
                // but still reach the field below.
                playTone(89, -1);
                break;
            default:
                break;
        }

        // A synthetic ACTION_DOWN makes the edit text insert the character or delete at the
        // cursor, just as a hardware key would.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        digitsEditText.onKeyDown(keyCode, event);

        final int length = digitsEditText.length();
        // The cursor is hidden when the caret sits at the end with no selection, so it stays
        // visible only while editing in the middle.
        if (length == digitsEditText.getSelectionStart() && length == digitsEditText.getSelectionEnd()) {
            digitsEditText.setCursorVisible(false);
        }
    }

    @Override
    public void onPressed(View view, boolean pressed) {
        // A press types a character and records the key. A release removes the key and stops the
        // tone only once no key is held. An unknown id is logged, but the key is still recorded so
        // that its release balances the set.
        if (pressed) {
            switch (view.getId()) {
                case R.id.one:
                    handleKeyPress(KeyEvent.KEYCODE_1);
                    break;
                case R.id.two:
                    handleKeyPress(KeyEvent.KEYCODE_2);
                    break;
                case R.id.three:
                    handleKeyPress(KeyEvent.KEYCODE_3);
                    break;
                case R.id.four:
                    handleKeyPress(KeyEvent.KEYCODE_4);
                    break;
                case R.id.five:
                    handleKeyPress(KeyEvent.KEYCODE_5);
                    break;
                case R.id.six:
                    handleKeyPress(KeyEvent.KEYCODE_6);
                    break;
                case R.id.seven:
                    handleKeyPress(KeyEvent.KEYCODE_7);
                    break;
                case R.id.eight:
                    handleKeyPress(KeyEvent.KEYCODE_8);
                    break;
                case R.id.nine:
                    handleKeyPress(KeyEvent.KEYCODE_9);
                    break;
                case R.id.zero:
                    handleKeyPress(KeyEvent.KEYCODE_0);
                    break;
                case R.id.pound:
                    handleKeyPress(KeyEvent.KEYCODE_POUND);
                    break;
                case R.id.star:
                    handleKeyPress(KeyEvent.KEYCODE_STAR);
                    break;
                default:
                    Log.wtf(TAG, "Unexpected onTouch(ACTION_DOWN) event from: " + view);
                    break;
            }

            pressedKeys.add(view);
        } else {
            pressedKeys.remove(view);
            if (pressedKeys.isEmpty()) {
                stopTone();
            }
        }
    }

    private void setupDialpadKeys(View fragmentView) {
        int[] buttonIds = new int[]{
                R.id.one, R.id.two, R.id.three, R.id.four,
                R.id.five, R.id.six, R.id.seven, R.id.eight,
                R.id.nine, R.id.star, R.id.zero, R.id.pound
        };

        // All twelve keys report presses here. Zero additionally gets a long-click that turns it
        // into "+".
        for (int i = 0; i < buttonIds.length; i++) {
            final DialpadKeyButton key = (DialpadKeyButton) fragmentView.findViewById(buttonIds[i]);
            key.setOnPressedListener(this);
        }

        ((DialpadKeyButton) fragmentView.findViewById(R.id.zero)).setOnLongClickListener(this);
    }

    /**
     * Returns null when libphonenumber cannot parse the number for the given region; applyNumber
     * uses that null to choose its fallback.
     */
    public Phonenumber.PhoneNumber parseNumber(String number, String countryIso) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = phoneNumberUtil.parse(number, countryIso);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return phoneNumber;
    }

    private void deleteLastDigit() {
        int selectionPosition = digitsEditText.getSelectionStart();
        // Removes the character before the cursor, e.g. "120" with the cursor at the end becomes
        // "12". Nothing happens when the cursor is at position 0.
        if (selectionPosition > 0) {
            digitsEditText.setSelection(selectionPosition);
            digitsEditText.getText().delete(selectionPosition - 1, selectionPosition);
        }
    }

    private CallResult lookupCallRate(Activity activity, String number) {
        final CallResult result = new CallResult();

        final CallRateRecord countryRate = RateDatabaseManager.getInstance().findCallRate(number);

        if (countryRate != null) {
            // The rate is multiplied by 1000 and truncated to int for computeCallTime, e.g. 0.5
            // becomes 500.
            result.minutes = User.getInstance().computeCallTime((int) (countryRate.outPerMin * 1000));
            result.rate = countryRate.outPerMin;
        } else {
            Analytics.logEvent("tf_make_call_db_error");
            ToastUtils.makeText(activity, R.string.database_error, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    private void showCreditTip() {
        // The tip is shown only while the credit image is visible, after a 500 ms delay.
        if (creditImage.getVisibility() == View.VISIBLE) {
            new Handler().postDelayed(new CreditTipRunnable(this), 500);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 needs RESULT_OK, data, and non-empty area_code, country_name and
        // flag_unicode. If any one is missing, the whole result is ignored. Request 1001 only
        // needs a non-empty number extra and does not check resultCode.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000 && data != null) {
            final String areaCode = data.getStringExtra("area_code");
            if (TextUtils.isEmpty(areaCode)) {
                return;
            }
            final String countryName = data.getStringExtra("country_name");
            if (TextUtils.isEmpty(countryName)) {
                return;
            }
            final String flagUnicode = data.getStringExtra("flag_unicode");
            if (TextUtils.isEmpty(flagUnicode)) {
                return;
            }
            this.countryName = countryName;
            countryCodeTitle.setText(this.countryName);
            areaEditText.setText(areaCode);
            this.flagUnicode = flagUnicode;
            EmojiUtils.setEmojiImage(getContext(), this.flagUnicode, flagIcon);
        } else if (requestCode == 1001 && data != null) {
            final String number = data.getStringExtra("number");
            if (!TextUtils.isEmpty(number)) {
                showDialpad();
                applyNumber(number);
            }
        }
    }

    private void stopTone() {
        // With tones disabled, none was started, so there is nothing to stop.
        if (!dtmfToneEnabled) {
            return;
        }
        synchronized (toneLock) {
            if (toneGenerator == null) {
                Log.w(TAG, "stopTone: mToneGenerator == null");
            } else {
                toneGenerator.stopTone();
            }
        }
    }

    private void playTone(int tone, int durationMs) {
        if (!dtmfToneEnabled) {
            return;
        }
        AudioManager audioManager =
                (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Silent and vibrate ringer modes suppress key tones even when the system setting allows
        // them.
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }
        synchronized (toneLock) {
            if (toneGenerator == null) {
                Log.w(TAG, "playTone: mToneGenerator == null, tone: " + tone);
                return;
            }
            // A duration of -1 puts no time limit on the tone, so a DTMF tone keeps sounding until
            // stopTone runs on key release.
            toneGenerator.startTone(tone, durationMs);
        }
    }

    private void updateCallButtonState() {
        if (getActivity() == null) {
            return;
        }
        final boolean empty = isDigitsEmpty();
        // Only the delete button follows emptiness here; it is disabled while there are no digits.
        deleteButton.setEnabled(!empty);
    }

    /**
     * Consumes the enter key in the digits field.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (v.getId()) {
            case R.id.digits:
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Any other key, and any other view, returns false and gets default handling.
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Called when the user long-clicks on some view.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.delete_layout:
                clearDigits();
                return true;
            case R.id.zero:
                // Holding zero: the press has already typed "0", so this deletes the character
                // before the cursor and types "+". For example "44" followed by holding 0 ends as
                // "44+". The tone is stopped and the key dropped from pressedKeys here, because
                // the long press ends this key's turn.
                deleteLastDigit();
                handleKeyPress(KeyEvent.KEYCODE_PLUS);
                stopTone();
                pressedKeys.remove(view);
                return true;
            case R.id.digits:
                // Returns false after showing the cursor, so the field's default long-press
                // handling still runs.
                digitsEditText.setCursorVisible(true);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialpad_credit_layout:
                Analytics.logEvent("tf_dialpad_enter_get_credit");
                // Posts messenger_jump with flag 3. This fragment's own observer acts only on flag
                // 2, so it ignores this post.
                EventMessenger.post("messenger_jump", ValueBox.of(3));
                break;
            case R.id.floating_action_dial_button:
                showDialpad();
                break;
            case R.id.delete_layout:
                // A delete tap goes through handleKeyPress, so it gets the same tone and cursor
                // handling as digit keys; a long press on the same view clears everything.
                handleKeyPress(KeyEvent.KEYCODE_DEL);
                break;
            case R.id.digits:
                showDialpad();
                if (!isDigitsEmpty()) {
                    digitsEditText.setCursorVisible(true);
                }
                break;
            case R.id.contact_img:
                // Contacts require login. A logged-in user goes through MainActivity's permission
                // helper with the contacts permission group, and PostLayoutRunnable runs once
                // permission is granted.
                if (!User.getInstance().isLoggedIn()) {
                    User.getInstance().login(getContext());
                } else {
                    ((MainActivity) getActivity()).performCodeWithPermission(new PostLayoutRunnable(this),
                            getResources().getString(R.string.dialog_contact_perm_title),
                            getResources().getString(R.string.dialog_contact_perm_des),
                            getResources().getString(R.string.dialog_contact_perm_grant),
                            true, "dial_contact_req", PermissionConstants.CONTACTS_PERMISSIONS);
                }
                break;
            case R.id.remote_broadcast_close:
                // Closing saves the shown content, so showRemoteBroadcastIfNeeded and
                // onRefreshRemoteBCUIEvent skip it from then on, and any pending alarm is
                // cancelled.
                remoteBroadcastLayout.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(remoteBroadcastContent.getText())) {
                    CommonTools.saveClickBroadcastContent(remoteBroadcastContent.getText().toString());
                }
                try {
                    CommonTools.cancelAlarm(getContext(), 103, AlarmReceiver.remoteBcIntent(getContext()), PendingIntent.FLAG_UPDATE_CURRENT);
                } catch (SecurityException sec) {
                }
                break;

            case R.id.tv_country_code_title:
                openCountrySelector();
                break;

            default: {
                // Returns after logging an unexpected view; there are no side effects.
                Log.wtf(TAG, "Unexpected onClick() event from: " + view);
                return;
            }
        }
    }

    public void onRefreshRemoteBCUIEvent() {
        if (remoteBroadcastLayout != null) {
            String savedContent = CommonTools.getClickBroadcastContent();
            String content = CommonTools.getBroadcastData().content;
            // Unlike showRemoteBroadcastIfNeeded, this ignores time_point and shows any non-empty
            // content the user has not closed, immediately.
            if (!TextUtils.isEmpty(content) && !TextUtils.equals(content, savedContent)) {
                remoteBroadcastLayout.setVisibility(View.VISIBLE);
                remoteBroadcastContent.setText(content);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if ((isDigitsEmpty())) {
            digitsEditText.setCursorVisible(false);
        }
        // Runs after every edit, including clearDigits and setText from applyNumber.
        updateCallButtonState();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Records whether the field was empty just before each change.
        textWasEmpty = TextUtils.isEmpty(s);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke triggers a synchronous lookup on the area code plus the full current
        // text. The label and currentRate change only when a record is found, so an unmatched
        // prefix leaves the previous rate showing.
        CallRateRecord rate = RateDatabaseManager.getInstance().findCallRate(areaEditText.getText().toString() + s);
        if (rate != null) {
            callRate.setText(CommonTools.formatCents(getContext(), rate.outPerMin, true));
            currentRate = CommonTools.multiply(rate.outPerMin, 100.0);
        }
        try {
            // Empty text shows the call log. Non-empty text shows search, with the digits alone as
            // the query and the area code plus digits as the full number. Any exception is printed
            // and swallowed.
            if (TextUtils.isEmpty(s)) {
                callLogFrame.setVisibility(View.VISIBLE);
                searchFrame.setVisibility(View.GONE);
            } else if (getActivity() != null && !TextUtils.isEmpty(digitsEditText.getText())) {
                callLogFrame.setVisibility(View.GONE);
                searchFrame.setVisibility(View.VISIBLE);
                String number = digitsEditText.getText().toString();
                searchFragment.setQueryString(number, false);
                if (searchFragment != null && getActivity() != null) {
                    searchFragment.setFullNumber(areaEditText.getText().toString() + number);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so a change made in system settings while the app was away
        // takes effect.
        dtmfToneEnabled = Settings.System.getInt(getContext().getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        pressedKeys.clear();

        updateCallButtonState();

        if (firstResume) {
            Bundle arguments = getBundle();
            if (arguments != null) {
                String fillNumber = arguments.getString("fill_number", "");
                if (!TextUtils.isEmpty(fillNumber)) {
                    // applyNumber itself decodes and strips, so only the URL decoding is needed
                    // here.
                    applyNumber(decodeNumber(fillNumber));
                    clearArgs();
                }
            }
        }

        firstResume = false;

        String credit = "0.0¢";
        if (commonUser != null) {
            // The same NaN and below-zero clamp as onCommonUserDataChanged, applied to the balance
            // cached in commonUser.
            Double value = Math.max(0, commonUser.getCredits());
            if (!value.isNaN()) {
                credit = CommonTools.formatCents(getContext(), value, true);
            }
        }
        creditText.setText(credit);

        SharedPreferences preferences = AppPrefs.getInstance().getSettingPrefs();
        // The signal state is set from the current preferences now; after that, the listener
        // registered next keeps it updated while resumed.
        updateSignalStatus(preferences);

        registerPreferenceListener();

        // A logged-in user with no load started gets an ad. After logout the state is reset, the
        // helper released and the container emptied, so the next logged-in resume loads a fresh
        // ad.
        if (User.getInstance().isLoggedIn() && adLoadState == 0) {
            loadNativeAd();
        } else if (!User.getInstance().isLoggedIn()) {
            adLoadState = 0;
            destroyNativeAds();
            adContainer.setVisibility(View.GONE);
            adContainer.removeAllViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any tone and forgets held keys, so a key held down while pausing does not keep
        // sounding.
        stopTone();
        pressedKeys.clear();
        unregisterPreferenceListener();
    }

    @Override
    public void onStart() {
        super.onStart();

        final long startTime = System.currentTimeMillis();

        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    // The generator is created on the DTMF stream at volume 80. A RuntimeException
                    // leaves it null, and playTone then logs and skips.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Exception caught while creating local tone generator: " + e);
                    toneGenerator = null;
                }
            }
        }
        final long endTime = System.currentTimeMillis();
        final long timeToCreate = endTime - startTime;
        // Creation time is logged only when it exceeds 50 ms.
        if (timeToCreate > 50) {
            Log.i(TAG, "Time for ToneGenerator creation: " + timeToCreate);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissPopup();
        stopHandler.removeCallbacksAndMessages(null);
        synchronized (toneLock) {
            if (toneGenerator != null) {
                // The generator is released on every stop and recreated in onStart, so it holds no
                // audio resource while the fragment is not visible.
                toneGenerator.release();
                toneGenerator = null;
            }
        }
        // clearOnStop clears the digits once and then resets itself.
        if (clearOnStop) {
            clearOnStop = false;
            clearDigits();
        }
    }

    private void setKeyBackground(FrameLayout frameLayout, Drawable drawable) {
        // Below Lollipop the frame gets the drawable as its background and no foreground; later
        // versions keep the layout's own setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            frameLayout.setBackground(drawable);
            frameLayout.setForeground(null);
        }
    }

    private String decodeNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            // Percent-decoding, e.g. "%2B14155550123" becomes "+14155550123". Null or empty input
            // is returned unchanged.
            number = Uri.decode(number);
        }
        return number;
    }

    private void startRotateAnimation(ImageView mRecommendIcon) {
        rotateAnimator = new AnimatorSet();
        // Wobble keyframes repeat forever, each cycle lasting 1500 ms after a 500 ms start delay.
        // The set is kept in rotateAnimator so it can be reached later.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(mRecommendIcon, "rotation", 0f, 20f, -20f, 12f, -12f, 6f, -6f, 0f);
        rotate.setRepeatCount(-1);
        rotateAnimator.playTogether(rotate);
        rotateAnimator.setDuration(1500);
        rotateAnimator.setStartDelay(500);
        rotateAnimator.start();
    }

    /**
     * The zero defaults mean "no rate found", which makeCall treats the same as too little credit.
     */
    private static class CallResult {
        int minutes = 0;
        double rate = 0.0;

        @Override
        public String toString() {
            return "CallResult{mins=" + minutes + ", rate=" + rate + "}";
        }
    }

    private class HintClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            SharedPreferences preferences = AppPrefs.getInstance().getPrefs();
            switch (view.getId()) {
                case R.id.number_hint_close:
                    numberHintLayout.setVisibility(View.GONE);
                    // Storing false keeps updateNumberHint from showing the hint again on later
                    // views and logins.
                    preferences.edit().putBoolean("pref_log_number_hint_show", false).commit();
                    break;
                case R.id.number_hint_layout:
                    User commonUser = User.getInstance();
                    Context context = getContext().getApplicationContext();
                    // Copies the user's raw number, without the "+" that the hint displays.
                    if (!TextUtils.isEmpty(commonUser.getNumber())) {
                        CommonTools.copyToClipboard(commonUser.getNumber(), context);
                        ToastUtils.makeText(context, getActivity().getResources().getString(R.string.prompt_copy_success), Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtils.makeText(context, getActivity().getResources().getString(R.string.prompt_no_number), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    final void requestCallPermission() {
        // A logged-out user only triggers an analytics event; no permission request or call
        // follows here.
        if (!User.getInstance().isLoggedIn()) {
            Analytics.logEvent("tf_make_call_login");
        } else {
            ((MainActivity) getActivity()).performCodeWithPermission(new CallPermissionCallback(this),
                    getResources().getString(R.string.dialog_call_perm_title),
                    getResources().getString(R.string.dialog_call_perm_des),
                    getResources().getString(R.string.dialog_call_perm_grant),
                    true, "dial_call_req", PermissionConstants.CALL_PERMISSIONS);
        }
    }

    final void updateRate() {
        if (areaEditText != null) {
            String areaCode = areaEditText.getText().toString();
            if (!TextUtils.isEmpty(areaCode)) {
                // Spaces and "+" are removed, e.g. "+ 44" becomes "44". A field containing only
                // "+" ends empty and falls through to the default label.
                areaCode = areaCode.replace(" ", "").replace("+", "");
                if (!TextUtils.isEmpty(areaCode)) {
                    // Cancelling the previous task with cancel(true) stops its onPostExecute, so a
                    // stale result cannot overwrite the newer one.
                    if (rateTask != null && rateTask.getStatus() != AsyncTask.Status.PENDING) {
                        rateTask.cancel(true);
                    }
                    rateTask = new RateLookupTask();
                    rateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{areaCode});
                    return;
                }
            }
        }
        // Reached when the area field is missing, empty, or empty after stripping.
        callRate.setText(getResources().getString(R.string.dial_call_rate_default));
    }

    private RateLookupTask rateTask;

    private void registerPreferenceListener() {
        AppPrefs.getInstance().getSettingPrefs()
                .registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * The signal state follows pref_call_reg_ready, which CallManagerService sets once the call
     * service is registered.
     */
    void updateSignalStatus(SharedPreferences sharedPreferences) {
        // A missing key counts as false and shows the no-signal icon and text.
        boolean hasSignal = sharedPreferences.getBoolean("pref_call_reg_ready", false);
        if (!hasSignal) {
            signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_signal));
            signalText.setText(getString(R.string.no_signal_text));
        } else {
            signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_signal_connect));
            signalText.setText(getString(R.string.signal_free));
        }
    }

    private void unregisterPreferenceListener() {
        AppPrefs.getInstance().getSettingPrefs()
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }
}
