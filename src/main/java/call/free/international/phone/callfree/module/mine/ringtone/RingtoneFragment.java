/*
 * Lets the user choose the sound for message notifications or for calls, depending on the type set
 * through setmFragType before the view is built. A choice can come from three places: a list of
 * bundled raw sounds, a storage file returned by FilePickerActivity once storage permission is
 * granted, or the system ringtone picker. Every choice goes through saveRingtone, which stores the
 * URI string under a per-type preference key, refreshes three name labels, plays a short preview
 * with NotificationPlayer and redraws the list. The list marks the row that filterPath works out
 * from the stored string. A mute switch keeps its own preference and greys out the other controls
 * through updateView, and the preview is stopped on pause or when the fragment is hidden.
 */
package call.free.international.phone.callfree.module.mine.ringtone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.BaseFragment;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.message.transaction.NotificationPlayer;
import call.free.international.phone.callfree.tools.AppPrefs;
import call.free.international.phone.callfree.tools.CommonTools;

import constants.PermissionConstants;
import analytics.Analytics;

import java.util.ArrayList;

/**
 * One instance serves a single category, so the type must be set before onCreateView, which reads
 * it to pick mDefaultUri, the preference keys and the mute flag.
 */
public class RingtoneFragment extends BaseFragment {

    /**
     * No ringtone has been selected.
     */
    public static final int ALL_UNSELECTED_POSITION = -1;

    /**
     * Row 0 of the list stands for the system default URI of the current type, and filterPath
     * returns it when the stored path equals mDefaultUri.
     */
    public static final int DEFAULT_SOUND_POSITION = 0;
    /**
     * Request code for the file picker; onActivityResult uses it to read the "file_path" extra.
     */
    public static final int CODE_SELECT_FILE = 1000;
    /**
     * Request code for the system ringtone picker; onActivityResult uses it to read the picked URI
     * extra.
     */
    public static final int CODE_SELECT_SYSTEM_RINGTONE = 1001;
    /**
     * Prefix of bundled-sound URIs built in onItemClick, whose last path segment is a raw resource
     * id that filterPath and showTFRingtoneName parse back.
     */
    public static final String URI_TYPE_RES = "android.resource:";
    /**
     * Prefix of media-store URIs; showSystemRingtoneName looks up a title only for paths that
     * start with it.
     */
    public static final String URI_TYPE_DB = "content://media/";

    /**
     * Mirrors "pref_msg_is_mute" or "pref_call_is_mute" for the current type; it is loaded in
     * onCreateView and flipped by the switch row.
     */
    private boolean mSilentSwitchOn;
    // 2 is the message category, 1 the call category
    private int mFragType;
    /**
     * Built in the constructor, but its row count comes from the name arrays loaded in
     * onCreateView, so the list can only be drawn after that.
     */
    private RingtoneListAdapter mRingtoneAdapter;
    /**
     * One listener serves all four clickable rows and picks its action by view id; updateView
     * detaches it from three of them while muted.
     */
    public LocalViewClickListener mViewClickListener = new LocalViewClickListener();
    private ListView mRingtoneListView;
    /**
     * System default URI for the current type, set in onCreateView before any label or list row is
     * computed, since both compare the stored path against it.
     */
    private Uri mDefaultUri;

    private RelativeLayout mTFRingtoneLayout,mCustomSoundLayout,mSilentSwitchLayout,mTFSysRingtoneLayout;
    private ImageView mTFRingtoneMore,mSysRingtoneMore,mSilentSwitch;
    private TextView mSysTV,mSysNameTV,mCustomSound,mTFRingtoneTV,mTFRingtoneName,mCustomSoundName;

    /**
     * Display names from string resources; index i names the same row as index i of the matching
     * resource-id array.
     */
    private String[] mCallSoundShownNames,mMessageSoundShownNames;
    private int[] mCallSoundNames;
    private int[] mMessageSoundNames;
    /**
     * Created in onCreate; previews are stopped before each new play, on pause, when hidden and
     * when muting.
     */
    private NotificationPlayer mNotificationPlayer;

    /**
     * Holds the stored ringtone strings, taken from AppPrefs in onCreate, which is the same store
     * that holds the mute flags.
     */
    private SharedPreferences mRingSP;
    /**
     * In each array index 0 holds ALL_UNSELECTED_POSITION instead of a resource, because row 0 is
     * the system default and is handled separately; index i from 1 to 4 holds the raw sound for
     * list row i.
     */
    public RingtoneFragment() {
        mRingtoneAdapter = new RingtoneListAdapter();
        mMessageSoundNames = new int[] {
                (ALL_UNSELECTED_POSITION),
                R.raw.android,
                R.raw.ting,
                R.raw.bubbles,
                R.raw.bling
        };
        mCallSoundNames = new int[]{
                (ALL_UNSELECTED_POSITION),
                R.raw.callisto,
                R.raw.luna,
                R.raw.phobos,
                R.raw.triton
        };
    }


    /**
     * Value 2 selects messages. Most branches treat any other value as calls, but onActivityResult
     * and the default row save only for 1 or 2.
     */
    public void setmFragType(int fragType){
       mFragType = fragType;
    }

    final class RingtoneListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The number of rows follows the shown-name array. onItemClick indexes the resource
            // arrays with the same position, so that array must have no more entries than the five
            // resource slots.
            if (mFragType == 2) {
                return mMessageSoundShownNames.length;
            }else{
                return mCallSoundShownNames.length;
            }
        }
        @Override
        public Object getItem(int position) {
            // The position doubles as the item and as the id, since rows carry no other data.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled view; the lookups below run either way, so
            // recycled rows are fully rebound.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.ringtone_list_item, null);
            }
            ImageView selectedIndicator=(ImageView) convertView.findViewById(R.id.selected_indicator);
            TextView soundNameTv = (TextView) convertView.findViewById(R.id.sound_name);
            String soundName=mFragType == 2 ? mMessageSoundShownNames[position] : mCallSoundShownNames [position] ;
            soundNameTv.setText(soundName);

            // Rereads the stored path for every row and falls back to the system default URI when
            // the key is absent, the same fallback onCreateView and onMsgRingtone/onCallRingtone
            // use.
            String path;
            if (mFragType == 2) {
                Uri messageRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                path = mRingSP.getString("pref_key_msg_ringtone",messageRing.toString());
            } else {
                Uri callRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                path = mRingSP.getString("pref_key_call_ringtone",callRing.toString());
            }

            if(filterPath(path)==position) {
                selectedIndicator.setImageDrawable(getResources().getDrawable(R.mipmap.ic_selected_only_pry_clr));
            }else{
                selectedIndicator.setImageDrawable(getResources().getDrawable(R.mipmap.ic_con_unselected));
            }
            return convertView;
        }
    }

    /**
     * Maps a stored path to a list row. An empty path gives -1, the default URI gives 0, and a
     * resource URI gives the index of its id in the current array, or -1 if the id is absent. A
     * resource URI whose last segment is not a number gives 0, and any other scheme gives -1.
     */
    private int filterPath(String path) {
        int pos = ALL_UNSELECTED_POSITION;

        if (!TextUtils.isEmpty(path)) {
            if(path.equals(mDefaultUri.toString())) {
                pos = DEFAULT_SOUND_POSITION;
            }else if (path.startsWith(URI_TYPE_RES)) {
                int slash = TextUtils.lastIndexOf(path, '/');
                String resId = TextUtils.substring(path, slash + 1, path.length());
                try{
                    int index = Integer.parseInt(resId);
                    if (mFragType == 2) {
                        for (int i = 0; i < mMessageSoundNames.length; ++i) {
                            if (index == mMessageSoundNames[i]) {
                                pos = i;
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < mCallSoundNames.length; ++i) {
                            if (index == mCallSoundNames[i]) {
                                pos = i;
                                break;
                            }
                        }
                    }
                }catch(NumberFormatException e){
                    pos =DEFAULT_SOUND_POSITION;
                }
            }
        }
        return pos;
    }

    /**
     * Saves a choice for the given type and refreshes the screen. A null ringtone is stored as
     * null, hides all three labels and only stops playback.
     */
    private void saveRingtone(Uri ringtone, int ringtoneType) {
        // perform save this ringtone.
        String sharedPrefKey = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ?  "pref_key_msg_ringtone"
                : "pref_key_call_ringtone";
        String key = ringtone == null ? null : ringtone.toString();
        // Each label decides for itself whether the path fits it. For example,
        // "/sdcard/Music/bell.mp3" shows "bell" only as the custom name, while a resource URI has
        // no dot after its last slash, so the custom label hides and only the bundled-sound label
        // shows.
        showCustomSoundName(key);
        showSystemRingtoneName(key);
        showTFRingtoneName(key);
        // commit writes synchronously, so the notifyDataSetChanged below makes getView reread the
        // value just stored.
        mRingSP.edit().putString(sharedPrefKey, key).commit();
        // Stops the previous preview before playing, so previews never overlap; the new one plays
        // on the notification stream at a quarter of full volume.
        if (mNotificationPlayer != null && ringtone != null) {
            mNotificationPlayer.stop();
            mNotificationPlayer.play(getActivity(), ringtone, false, AudioManager.STREAM_NOTIFICATION, 0.25f);
        }
        else if(mNotificationPlayer != null) {
            mNotificationPlayer.stop();
        }
        // Redrawn last, so the selected icon moves to the row that matches the new path.
        mRingtoneAdapter.notifyDataSetChanged();
    }

    private class LocalViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                case R.id.ringtone_silent_switch:
                    // Muting stops any preview and disables the other rows; unmuting re-enables
                    // them. Only the flag is stored, and the saved ringtone path is left
                    // untouched.
                    mSilentSwitchOn = !mSilentSwitchOn;
                    if(mSilentSwitchOn) {
                        if(mNotificationPlayer!=null){
                            mNotificationPlayer.stop();
                        }
                        mSilentSwitch.setImageDrawable(getResources().getDrawable(R.mipmap.ic_setting_on));
                        updateView(false);
                    }else{
                        mSilentSwitch.setImageDrawable(getResources().getDrawable(R.mipmap.ic_setting_off));
                        updateView(true);
                    }

                    // The flag goes to a per-type key, matching the key onCreateView reads back.
                    if(mFragType== 2) {
                        AppPrefs.getInstance().getPrefs().edit().putBoolean("pref_msg_is_mute", mSilentSwitchOn).commit();
                    }else{
                        AppPrefs.getInstance().getPrefs().edit().putBoolean("pref_call_is_mute", mSilentSwitchOn).commit();
                    }
                    break;
                case R.id.textfun_ringtone_layout:
                    // Expands or collapses the bundled-sound list, and the arrow icon follows the
                    // new state.
                    if(mRingtoneListView.getVisibility()==View.VISIBLE) {
                        mRingtoneListView.setVisibility(View.GONE);
                        mTFRingtoneMore.setImageDrawable(getResources().getDrawable(R.mipmap.ic_con_down));
                    }else{
                        mTFRingtoneMore.setImageDrawable(getResources().getDrawable(R.mipmap.ic_con_up));
                        mRingtoneListView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Casts the host to RingtoneActivity to run the storage permission flow, so this
                // fragment must be hosted there. Only hasPermission opens the picker; the other
                // two callbacks just log analytics events.
                case R.id.custom_sound_layout:
                    ((RingtoneActivity)getActivity()).performCodeWithPermission(new PermissionActivity.PermissionCallback() {
                        @Override
                        public void hasPermission() {
                          Intent  intent = new Intent(getActivity(), FilePickerActivity.class);
                            // The picker starts at the external storage root, accepts only .ogg
                            // and .mp3 files, and returns its result under CODE_SELECT_FILE.
                            intent.putExtra("file_path", Environment.getExternalStorageDirectory().toString());
                            ArrayList<String> extensions = new ArrayList<>();
                            extensions.add(".ogg");
                            extensions.add(".mp3");
                            intent.putStringArrayListExtra("accepted_file_extensions", extensions);
                            startActivityForResult(intent, CODE_SELECT_FILE);
                        }

                        @Override
                        public void allowPermission() {
                            Analytics.logEvent("ring_storage_allow");
                        }

                        @Override
                        public void noPermission() {
                            Analytics.logEvent("ring_storage_no");
                        }
                    },getResources().getString(R.string.dialog_storage_perm_title),getResources().getString(R.string.dialog_storage_perm_des),getResources().getString(R.string.dialog_storage_perm_grant),true,"ring_storage_req", PermissionConstants.STORAGE_PERMISSION);
                    break;
                case R.id.ringtone_sys:
                    // The picker type follows the category, and its extras are filled by
                    // onPrepareRingtonePickerIntent.
                    intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    if (mFragType == 2) {
                        onPrepareRingtonePickerIntent(intent, RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        onPrepareRingtonePickerIntent(intent, RingtoneManager.TYPE_RINGTONE);
                    }
                    startActivityForResult(intent, CODE_SELECT_SYSTEM_RINGTONE);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than cancelled is handled, not just RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case CODE_SELECT_FILE:
                    if (data!= null) {
                        // The picked path string is parsed as-is, so a plain path such as
                        // "/sdcard/a.mp3" becomes a Uri whose string form is the same path, which
                        // showCustomSoundName later trims to "a".
                        String selectedFile = data.getStringExtra("file_path");
                        if(!TextUtils.isEmpty(selectedFile)) {
                            if (mFragType == 2) {
                                saveRingtone(Uri.parse(selectedFile), RingtoneManager.TYPE_NOTIFICATION);
                            } else if (mFragType == 1) {
                                saveRingtone(Uri.parse(selectedFile), RingtoneManager.TYPE_RINGTONE);
                            }
                        }
                    }
                    break;
                case CODE_SELECT_SYSTEM_RINGTONE:
                    if (data != null) {
                        // A null picked URI is ignored, so the stored value stays as it was.
                        Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (ringtone != null) {
                            if (mFragType == 2) {
                                saveRingtone(ringtone, RingtoneManager.TYPE_NOTIFICATION);
                            } else if (mFragType == 1) {
                                saveRingtone(ringtone, RingtoneManager.TYPE_RINGTONE);
                            }
                        }
                    }
                    break;
            }
        }

    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }
    /**
     * defined to allow subclasses to fill the ringtone picker's intent extras.
     * @param intent intent to populate
     * @param ringType ringtone type shown by the picker
     */
    protected void onPrepareRingtonePickerIntent(android.content.Intent intent, int ringType) {
        // Preselects the current choice, which is null while the category is muted. The default
        // entry is offered, silence is hidden, and both categories use the same title string.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringType == RingtoneManager.TYPE_NOTIFICATION?
                onMsgRingtone() : onCallRingtone());
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                RingtoneManager.getDefaultUri(ringType));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringType);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.pref_title_notification_ringtone));
    }

    // current message ringtone, or null when muted or unset
    protected android.net.Uri onMsgRingtone(){
        Uri messageRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String ring = mRingSP.getString("pref_key_msg_ringtone",messageRing.toString());
        // The stored value falls back to the system default when the key is missing. Both checks
        // are always evaluated, and null is returned when messages are muted or the stored string
        // is empty.
        if(!CommonTools.isMessageMuted(getContext()) & !TextUtils.isEmpty(ring)) {
            return Uri.parse(ring);
        }
        return null;
    }

    // current call ringtone, or null when muted or unset
    protected android.net.Uri onCallRingtone(){
        Uri callRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        String ring = mRingSP.getString("pref_key_call_ringtone",callRing.toString());
        // Unlike the message check, the call mute state is read without a context.
        boolean notMuted = !CommonTools.isCallMute();
        if(!TextUtils.isEmpty(ring) & notMuted) {
            return Uri.parse(ring);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single player per fragment instance, reused by every preview.
        mNotificationPlayer = new NotificationPlayer("CallFree");
        mRingSP = AppPrefs.getInstance().getPrefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ringtone_frag_layout, container, false);
        mRingtoneListView = (ListView) view.findViewById(R.id.ringtone_sound_list);

        mTFRingtoneLayout =(RelativeLayout)view.findViewById(R.id.textfun_ringtone_layout);
        mCustomSoundLayout=(RelativeLayout)view.findViewById(R.id.custom_sound_layout);
        mSilentSwitchLayout = (RelativeLayout)view.findViewById(R.id.ringtone_silent_switch);
        mTFSysRingtoneLayout = (RelativeLayout)view.findViewById(R.id.ringtone_sys);

        mSilentSwitch=(ImageView) view.findViewById(R.id.silent_switch);
        mTFRingtoneMore =(ImageView) view.findViewById(R.id.textfun_ringtone_more);
        mSysRingtoneMore =(ImageView) view.findViewById(R.id.system_ringtone_more);

        mSysTV=(TextView) view.findViewById(R.id.system_ringtone_tv);
        mSysNameTV=(TextView) view.findViewById(R.id.system_ringtone_name);
        mCustomSound=(TextView) view.findViewById(R.id.custom_sound);
        mTFRingtoneTV=(TextView) view.findViewById(R.id.tf_ringtone_tv);
        mTFRingtoneName=(TextView) view.findViewById(R.id.tf_ringtone_name);
        mCustomSoundName=(TextView) view.findViewById(R.id.custom_sound_name);

        // Loaded here because getResources needs an attached fragment; the adapter's getCount
        // depends on these arrays.
        mCallSoundShownNames = getResources().getStringArray(R.array.call_sounds_name_list);
        mMessageSoundShownNames = getResources().getStringArray(R.array.message_sounds_name_list);

        // Listeners are attached first; if the category is muted, updateView below removes three
        // of them again.
        mTFRingtoneLayout.setOnClickListener(mViewClickListener);
        mCustomSoundLayout.setOnClickListener(mViewClickListener);
        mSilentSwitchLayout.setOnClickListener(mViewClickListener);
        mTFSysRingtoneLayout.setOnClickListener(mViewClickListener);

        // mDefaultUri must be set before the show* calls and before the list is drawn, since both
        // compare against it.
        if(mFragType == 2) {
            mDefaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }else{
            mDefaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }

        String path;
        if (mFragType == 2) {
            Uri messageRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            path = mRingSP.getString("pref_key_msg_ringtone",messageRing.toString());
            mSilentSwitchOn = AppPrefs.getInstance().getPrefs().getBoolean("pref_msg_is_mute", false);
        } else {
            Uri callRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            path = mRingSP.getString("pref_key_call_ringtone",callRing.toString());
            mSilentSwitchOn = AppPrefs.getInstance().getPrefs().getBoolean("pref_call_is_mute", false);
        }

        // Fills the labels from the stored path with the same logic saveRingtone uses, so the
        // screen opens showing the saved choice.
        showCustomSoundName(path);
        showSystemRingtoneName(path);
        showTFRingtoneName(path);

        // Restores the switch icon and the enabled state from the stored mute flag.
        if(mSilentSwitchOn) {
            mSilentSwitch.setImageDrawable(getResources().getDrawable(R.mipmap.ic_setting_on));
            updateView(false);
        }else{
            mSilentSwitch.setImageDrawable(getResources().getDrawable(R.mipmap.ic_setting_off));
            updateView(true);
        }

        mRingtoneListView.setAdapter(mRingtoneAdapter);
        mRingtoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Row 0 stores the system default URI for the type; for a type other than 1 or 2,
                // nothing is saved.
                if(position==0){
                    if (mFragType == 2) {
                        Uri messageRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        saveRingtone(messageRing,RingtoneManager.TYPE_NOTIFICATION);
                    }else if(mFragType == 1){
                        Uri callRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        saveRingtone(callRing,RingtoneManager.TYPE_RINGTONE);
                    }
                    return;
                }
                String soundUri;
                if (mFragType == 2) {
                    soundUri = "android.resource://" + getActivity().getPackageName() + "/" + mMessageSoundNames[position];
                    saveRingtone(Uri.parse(soundUri), RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    soundUri = "android.resource://" + getActivity().getPackageName() + "/" + mCallSoundNames[position];
                    saveRingtone(Uri.parse(soundUri), RingtoneManager.TYPE_RINGTONE);
                }

            }
        });

        return view;
    }

    /**
     * When enabled is true, listeners are reattached, the normal text colour is restored, the
     * arrows show, and the list opens with an up arrow. When false, three rows lose their click
     * listener, the text turns grey, the arrows hide and the list collapses. The switch row keeps
     * its listener so muting can be undone.
     */
    public void updateView(boolean enabled){
        if(enabled){
            mTFRingtoneLayout.setOnClickListener(mViewClickListener);
            mCustomSoundLayout.setOnClickListener(mViewClickListener);
            mTFSysRingtoneLayout.setOnClickListener(mViewClickListener);
            mCustomSound.setTextColor(getResources().getColor(R.color.version_textcolor));
            mSysTV.setTextColor(getResources().getColor(R.color.version_textcolor));
            mTFRingtoneTV.setTextColor(getResources().getColor(R.color.version_textcolor));
            mTFRingtoneMore.setVisibility(View.VISIBLE);
            mSysRingtoneMore.setVisibility(View.VISIBLE);
            mRingtoneListView.setVisibility(View.VISIBLE);
            mTFRingtoneMore.setImageDrawable(getResources().getDrawable(R.mipmap.ic_con_up));
        }else{
            mTFRingtoneLayout.setOnClickListener(null);
            mCustomSoundLayout.setOnClickListener(null);
            mTFSysRingtoneLayout.setOnClickListener(null);
            mCustomSound.setTextColor(getResources().getColor(R.color.ringtone_can_not_click_color));
            mSysTV.setTextColor(getResources().getColor(R.color.ringtone_can_not_click_color));
            mTFRingtoneTV.setTextColor(getResources().getColor(R.color.ringtone_can_not_click_color));
            mTFRingtoneMore.setVisibility(View.INVISIBLE);
            mSysRingtoneMore.setVisibility(View.INVISIBLE);
            mRingtoneListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mNotificationPlayer!=null) {
            mNotificationPlayer.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisibleToUser){
            if(mNotificationPlayer!=null) {
                mNotificationPlayer.stop();
            }
        }
    }

    /**
     * Shows the text between the last slash and the last dot, such as "bell" for
     * "/sdcard/Music/bell.mp3". It hides the label when no character sits between them, for
     * instance when the only dot is in a host name before the last slash.
     */
    private void showCustomSoundName(String path) {
        if(TextUtils.isEmpty(path)){
            mCustomSoundName.setVisibility(View.GONE);
            return;
        }
        int slash = TextUtils.lastIndexOf(path, '/');
        int dot = TextUtils.lastIndexOf(path,'.');
        if(dot>(slash+1)) {
            String name = TextUtils.substring(path, slash + 1, dot);
            mCustomSoundName.setVisibility(View.VISIBLE);
            mCustomSoundName.setText(name);
        }else{
            mCustomSoundName.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a title only for media-store URIs, looked up through RingtoneManager. The label hides
     * when no ringtone object is returned or when the path has another form.
     */
    private void showSystemRingtoneName(String path) {
        if(TextUtils.isEmpty(path)){
            mSysNameTV.setVisibility(View.GONE);
            return;
        }
        if(path.startsWith(URI_TYPE_DB)){
            Ringtone r = RingtoneManager.getRingtone(getContext(),Uri.parse(path));
            if (r == null) {
                mSysNameTV.setVisibility(View.GONE);
                return;
            }
            String name = r.getTitle(getContext());
            mSysNameTV.setVisibility(View.VISIBLE);
            mSysNameTV.setText(name);
        }else{
            mSysNameTV.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the bundled-sound name for a stored path: the first list name for the default URI or
     * an unparsable resource id, or the shown name at the matching index for a resource id. Any
     * other scheme hides the label.
     */
    private void showTFRingtoneName(String path) {
        if(TextUtils.isEmpty(path)){
            mTFRingtoneName.setVisibility(View.GONE);
            return;
        }
        if(path.equals(mDefaultUri.toString())){
            mTFRingtoneName.setVisibility(View.VISIBLE);
            mTFRingtoneName.setText(getString(R.string.sounds_name_list1));
            return;
        }
        if(path.startsWith(URI_TYPE_RES)){
            int slash = TextUtils.lastIndexOf(path, '/');
            String resId = TextUtils.substring(path, slash + 1, path.length());
            try{
                int index = Integer.parseInt(resId);
                if (mFragType == 2) {
                    // The loop does not stop at a match, and when no id matches, the label keeps
                    // whatever text and visibility it had before.
                    for (int i = 0; i < mMessageSoundNames.length; ++i) {
                        if (index == mMessageSoundNames[i]) {
                            mTFRingtoneName.setVisibility(View.VISIBLE);
                            mTFRingtoneName.setText(mMessageSoundShownNames[i]);

                        }
                    }
                } else {
                    for (int i = 0; i < mCallSoundNames.length; ++i) {
                        if (index == mCallSoundNames[i]) {
                            mTFRingtoneName.setVisibility(View.VISIBLE);
                            mTFRingtoneName.setText(mCallSoundShownNames[i]);
                        }
                    }
                }
            }catch(NumberFormatException e){
                mTFRingtoneName.setVisibility(View.VISIBLE);
                mTFRingtoneName.setText(getString(R.string.sounds_name_list1));
            }
        }else{
            mTFRingtoneName.setVisibility(View.GONE);
        }
    }

}
