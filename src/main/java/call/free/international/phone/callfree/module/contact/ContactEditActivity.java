/*
 * Shows, edits or creates one device contact on a single screen, with the mode set by the integer
 * status code in the launching intent: 0 shows read-only details, 1 edits an existing contact and
 * 2 adds a new one. onCreate reads the extras, initViews wires the listeners and starts a
 * background photo load, and updateView (run from onResume and after each mode switch) sets which
 * widgets show and swaps the list between a detail adapter and an edit adapter. On save, non-empty
 * numbers are gathered from the edit adapter and from number rows added at runtime, passed to
 * ContactHelper, then copied back into the numbers list. Save and delete run only after a contacts
 * permission check. Two flags, needsRefresh and contactChanged, decide whether leaving edit mode
 * first asks to discard changes.
 */
package call.free.international.phone.callfree.module.contact;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import analytics.Analytics;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;
import call.free.international.phone.callfree.module.widgets.CustomImageView;
import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.DialogUtils;
import call.free.international.phone.callfree.tools.LogUtils;
import call.free.international.phone.callfree.tools.PermissionChecker;

import com.rengwuxian.materialedittext.MaterialEditText;

import contact.ContactDetailAdapter;
import contact.ContactEditAdapter;

import launcher.AppStoreLauncher;

import constants.PermissionConstants;

import toast.ToastUtils;

import app.calllog.ContactHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactEditActivity extends PermissionActivity implements View.OnClickListener {
    /**
     * Extra keys written by createIntent and read back in onCreate under the same names; the
     * numbers extra is read as a string list and its items are cast to String later, so callers
     * should pass strings.
     */
    private static final String KEY_ID = "pref_key_contact_id";
    private static final String KEY_NAME = "pref_key_contact_name";
    private static final String KEY_NUMBERS = "pref_key_contact_multiple_numbers";
    private static final String KEY_STATUS_CODE = "pref_key_contact_status_code";
    private static final String tag = "ContactEditActivity";

    /**
     * Screen modes held in statusCode: PRESENT is read-only, EDIT changes an existing contact, ADD
     * creates one. Some checks compare against the literals 0 and 1 rather than these names, so
     * the values must stay as they are.
     */
    private static final int CONTACT_DETAIl_PRESENT = 0;
    private static final int CONTACT_DETAIl_EDIT = 1;
    private static final int CONTACT_DETAIl_ADD = 2;

    private Toolbar toolbar;
    private ListView listView;
    private ContactDetailAdapter adapter; //联系人详情Adapter
    //联系人编辑Adapter
    private ContactEditAdapter contactEditAdapter;
    /**
     * Decoded on the photo-loading thread, drawn on the main thread and recycled in onDestroy;
     * stays null when the contact has no photo or the mode is ADD.
     */
    private Bitmap photo = null;
    /**
     * Null until onCreateOptionsMenu runs, which is why the numbers listener checks it before use.
     */
    private MenuItem saveItem;
    private RelativeLayout photoLayout;
    private CustomImageView photoView;
    private TextView nameText;
    private View photoDivider;
    private RelativeLayout nameLayout;
    private TextView keyText;
    private TextView valueText;
    private MaterialEditText nameEditText;
    private RelativeLayout addButton;
    private RelativeLayout deleteButton;
    private LinearLayoutCompat numbersContainer;
    /**
     * Shared by the edit adapter and every runtime-added number row; it turns the save action on
     * or off as numbers appear or vanish.
     */
    private ContactEditAdapter.NumbersChangedListener numberChangeListener = null;
    /**
     * Kept from onCreateOptionsMenu so items can be toggled later; onOptionsItemSelected and
     * handleMenuItem rely on it being set.
     */
    private Menu menu;//菜单


    /**
     * 联系人ID
     */
    private int contactId;
    /**
     * 联系人名字
     */
    private String contactName;// name可以为空
    /**
     * 联系人编号
     */
    private ArrayList numbers;
    /**
     * 数据状态
     */
    private int statusCode;//CONTACT_DETAIl_PRESENT = 0;CONTACT_DETAIl_EDIT = 1;CONTACT_DETAIl_ADD = 2;
    /**
     * Scratch list that addContact and saveContact fill from the edit adapter and the added rows,
     * and clear after each successful write; it is created in the constructor, so it exists before
     * any callback uses it.
     */
    private ArrayList pendingNumbers;// 正在编辑的号码 number可以为空
    /**
     * Set only by markChanged, and only in EDIT mode once needsRefresh is true; handleBack reads
     * it to decide whether to ask before discarding, and saveContact reads it to decide whether to
     * show the update toast.
     */
    private boolean contactChanged = false;//联系人是否有变化
    /**
     * Gate for change tracking: updateView resets it to false on entering EDIT, so filling the
     * name field there does not count as a change; the permission grant callback and
     * onContactLoaded set it true again.
     */
    private boolean needsRefresh = false;//是否开始记录修改
    private Dialog mLoadingDialog;

    /**
     * Builds the launch intent. A contactId of 0 means no stored contact, which handleMenuItem
     * treats as a new-contact save; statusCode picks the starting mode (0, 1 or 2).
     */
    public static Intent createIntent(Context context, int contactId, ArrayList numbers, String name, int statusCode){
        Intent intent = new Intent(context, ContactEditActivity.class);
        intent.putExtra(KEY_ID, contactId);
        intent.putExtra(KEY_NAME, name);
        intent.putExtra(KEY_NUMBERS, numbers);
        intent.putExtra(KEY_STATUS_CODE, statusCode);
        return intent;
    }

    /**
     * pendingNumbers is created here rather than in onCreate, so it is ready before any view
     * callback can fill it.
     */
    public ContactEditActivity() {
        pendingNumbers = new ArrayList();
    }


    /**
     * Must run after the intent extras are read, because the photo load uses contactId and
     * statusCode and both adapters are built from numbers.
     */
    private void initViews(){
        toolbar = findViewById(R.id.toolbar);
        Drawable black_cancel = getResources().getDrawable(R.mipmap.ic_nav_back);
        toolbar.setNavigationIcon(black_cancel);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not stay up while the discard dialog
                // shows or the screen closes.
                CommonTools.hideKeyboard(nameEditText, ContactEditActivity.this);
                // handleBack returns true when it has already finished the screen or opened the
                // discard dialog, so finish must not run a second time.
                if (handleBack()) {
                    return;
                }
                finish();
            }
        });
        //photoLayout
        photoLayout = findViewById(R.id.contact_detail_item_photo_layout);
        photoView = photoLayout.findViewById(R.id.contact_detail_item_photo);
        // The photo is fetched only in modes 0 and 1, where a stored contact exists. The query and
        // decode run on a plain thread to keep them off the main thread, and the bitmap is posted
        // to the main looper because views may only be touched there.
        if (this.statusCode == 0 || this.statusCode == 1) {
            new Thread() {
                public void run() {
                    Uri uri_phone = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri_phone);
                    // No stream means the contact has no photo, so the view keeps its default
                    // image.
                    if (input != null) {
                        photo = BitmapFactory.decodeStream(input);
                        try {
                            input.close();
                        } catch (IOException e) {
                            Log.w(tag, "photo stream close exception: " + e.getMessage());
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                photoView.setImageBitmap(photo);
                            }
                        });
                    }
                }
            }.start();
        }
        nameText = photoLayout.findViewById(R.id.contact_detail_item_name);
        //  name_photo divider
        photoDivider = findViewById(R.id.contact_detail_item_photo_divider);
        // nameLayout
        nameLayout = findViewById(R.id.contact_detail_item_name_layout);
        keyText = nameLayout.findViewById(R.id.contact_detail_item_key);//"NAME"
        valueText = nameLayout.findViewById(R.id.contact_detail_item_value);//姓名
        nameEditText = nameLayout.findViewById(R.id.contact_detail_item_edit_text);
        nameEditText.setFloatingLabelText("Name");
        nameEditText.setHint("Edit Name");
        // Every keystroke in the name field goes through markChanged, which ignores it unless
        // EDIT-mode tracking is on.
        nameEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                markChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // nameList
        listView = findViewById(R.id.contact_detail_item_listview);// 联系人详情列表显示
        // Both adapters start from the numbers list taken from the intent; updateView decides
        // which one the list shows.
        adapter = new ContactDetailAdapter(this, numbers);
        contactEditAdapter = new ContactEditAdapter(this, numbers);
        numberChangeListener = new ContactEditAdapter.NumbersChangedListener() {
            @Override
            public void onChanged(Boolean numberEntered) {
                // Example: in ADD mode, typing "5" in a new row calls onChanged(true), which
                // enables save with the active icon. Clearing it calls onChanged(false), which
                // re-scans through hasAnyNumber and keeps save on only if another number remains.
                // In PRESENT mode nothing changes.
                if(saveItem != null){
                    if(numberEntered) {
                        if (statusCode == CONTACT_DETAIl_ADD || statusCode == CONTACT_DETAIl_EDIT) {
                            saveItem.setEnabled(true);
                            saveItem.setIcon(R.mipmap.ic_nav_select);
                        }
                    }else {
                        if (statusCode == CONTACT_DETAIl_ADD || statusCode == CONTACT_DETAIl_EDIT) {
                            if (!hasAnyNumber()) {
                                saveItem.setEnabled(false);
                                saveItem.setIcon(R.mipmap.ic_select);
                            } else {
                                saveItem.setEnabled(true);
                                saveItem.setIcon(R.mipmap.ic_nav_select);
                            }
                        }
                    }
                }
            }
        };
        contactEditAdapter.setListener(numberChangeListener);
        // deleteButton
        deleteButton = findViewById(R.id.contact_detail_item_delete_contact);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A "NO" answer only dismisses the loading dialog and leaves the contact and
                // screen as they are; "YES" deletes the contact and closes the screen.
                DialogUtils.showReminderDialog(ContactEditActivity.this,
                        "Are you sure you want to delete this contact?",
                        "YES", "NO", true, false, new DialogUtils.BooleanCallback() {
                            @Override
                            public void onResult(boolean confirmed) {
                                if (confirmed) {
                                    deleteContact();
                                } else {
                                    dismissLoading();
                                }
                            }
                        });
            }
        });
        // numbersContainer
        numbersContainer = findViewById(R.id.contact_detail_item_layout);// 表单集合容器
        addButton = findViewById(R.id.contact_detail_item_plus);
        //添加新号码输入行
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds one row: a number field that takes all width left over (width 0,
                // weight 1) and a fixed-size delete icon at child index 1, which other code relies
                // on when hiding that icon.
                final LinearLayoutCompat row = new LinearLayoutCompat(ContactEditActivity.this);

                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.contact_detail_item_height)
                );
                row.setLayoutParams(param);
                row.setOrientation(LinearLayoutCompat.HORIZONTAL);
                //创建LinearLayout.LayoutParams参数对象，并设置参数
                LinearLayout.LayoutParams params = new LinearLayoutCompat.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;

                final MaterialEditText numberEdit = new MaterialEditText(ContactEditActivity.this);
                numberEdit.setHint(getResources().getString(R.string.contact_edit_number_hint));
                numberEdit.setBackgroundResource(0);
                numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                numberEdit.setFocusable(true);
                numberEdit.setFocusableInTouchMode(true);
                numberEdit.requestFocus();
                numberEdit.setLayoutParams(params);
                numberEdit.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL);
                numberEdit.setHideUnderline(true);
                numberEdit.setFloatingLabelText("Number");
                numberEdit.setFloatingLabelTextSize(getResources().getDimensionPixelSize(R.dimen.sp_12));
                row.addView(numberEdit);
                numberEdit.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        markChanged();
                    }
                    // Both empty-text branches report false; the listener then re-checks every
                    // field, so a cleared row disables save only when no other number is left.
                    public void afterTextChanged(Editable s) {
                        if (TextUtils.isEmpty(s.toString().trim())) {
                            if (!contactEditAdapter.hasNumbers()) {
                                if (numberChangeListener != null) {
                                    numberChangeListener.onChanged(false);
                                }
                            } else {
                                if (numberChangeListener != null) {
                                    numberChangeListener.onChanged(false);
                                }
                            }
                        } else {
                            if (numberChangeListener != null) {
                                numberChangeListener.onChanged(true);
                            }
                        }
                    }
                });

                ImageView imageView = new ImageView(ContactEditActivity.this);
                //创建LinearLayout.LayoutParams参数对象，并设置参数
                LinearLayout.LayoutParams paramsIV = new LinearLayoutCompat.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.contact_detail_item_delete),
                        getResources().getDimensionPixelSize(R.dimen.contact_detail_item_delete)
                );
                paramsIV.gravity = Gravity.CENTER_VERTICAL;
                paramsIV.rightMargin = getResources().getDimensionPixelSize(R.dimen.contact_detail_item_margin);
                imageView.setLayoutParams(paramsIV);
                imageView.setImageResource(R.mipmap.ic_delete_line);
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // After removal, an empty container ends editing on the adapter. If
                        // exactly one row is left and the adapter has no numbers, that row's
                        // delete icon is hidden so at least one number field stays on screen.
                        numbersContainer.removeView(row);
                        if (numbersContainer.getChildCount() == 0) {
                            contactEditAdapter.stopEditing();
                        } else if (numbersContainer.getChildCount() == 1 && contactEditAdapter.getCount() == 0) {
                            ((LinearLayoutCompat) numbersContainer.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
                        }
                        if(numberChangeListener != null){
                            // Recomputed from every field rather than from this row alone, since
                            // the removed row may have held the only number.
                            numberChangeListener.onChanged(hasAnyNumber());
                        }
                    }
                });
                row.addView(imageView);
                numbersContainer.addView(row);
                // After adding, the first row's delete icon is shown again in case an earlier
                // removal or updateListHeight hid it.
                contactEditAdapter.startEditing();
                View view = ((LinearLayoutCompat) numbersContainer.getChildAt(0)).getChildAt(1);
                if (view != null)
                    if(view.getVisibility() == View.GONE){
                        view.setVisibility(View.VISIBLE);
                    }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logWarning(">>>⚠️注意⚠️<<<",
                "##########################################################");
        LogUtils.logWarning(">>>⚠️注意⚠️<<<", "## ContactEditActivity --> 94");
        LogUtils.logWarning(">>>⚠️注意⚠️<<<",
                "##########################################################");
        setContentView(R.layout.activity_contact_detail);
        Intent intent = getIntent();
        // Missing extras give contactId 0 and mode 0 (PRESENT); numbers is whatever list the
        // caller stored, or null when it is absent.
        contactId = intent.getIntExtra(KEY_ID, 0);
        contactName = intent.getStringExtra(KEY_NAME);
        numbers = intent.getStringArrayListExtra(KEY_NUMBERS);
        statusCode = intent.getIntExtra(KEY_STATUS_CODE, 0);
        // Runs after initViews; its grant callback only switches on needsRefresh.
        initViews();
        checkPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detached on pause and re-attached by updateView in onResume, so the list is rebuilt for
        // the current mode each time the screen returns.
        listView.setAdapter(null);
    }
    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        // Frees the bitmap's memory as the activity goes away, after which the photo view no
        // longer draws.
        if (photo != null) {
            photo.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In ADD and EDIT modes the back key never closes the screen directly; handleBack either
        // finishes or asks first.
        if(handleBack()){
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_edit_menu, menu);
        this.menu = menu;
        saveItem = menu.findItem(R.id.menu_save);
        MenuItem editItem = menu.findItem(R.id.menu_edit);
        MenuItem deleteItem = menu.findItem(R.id.menu_delete);
        //根据不同的状态码，显示不同的menu
        if(statusCode == CONTACT_DETAIl_PRESENT){//顶部menu切换
            saveItem.setVisible(false);
            editItem.setVisible(true);
            deleteItem.setVisible(false);
        }else if (statusCode == CONTACT_DETAIl_ADD) {
            saveItem.setVisible(true);
            // Save starts enabled only when the caller passed a non-empty first number; later
            // typing updates it through the numbers listener.
            boolean hasInput = hasNumber();
            saveItem.setEnabled(hasInput);
            saveItem.setIcon(hasInput ? R.mipmap.ic_nav_select : R.mipmap.ic_select);
            editItem.setVisible(false);
            deleteItem.setVisible(false);
        }
        return true;
    }
    /**
     * Called from onResume and after each mode switch; it sets the visibility of every widget for
     * the current mode and attaches the matching adapter.
     */
    public void updateView(){
        if(statusCode == CONTACT_DETAIl_PRESENT){//展示状态
            toolbar.setTitle(getResources().getString(R.string.contact_detail_toolbar_title));
            photoView.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
            nameLayout.setVisibility(View.GONE);
            photoDivider.setVisibility(View.GONE);
            keyText.setVisibility(View.GONE);
            valueText.setVisibility(View.GONE);
            nameEditText.setVisibility(View.GONE);
            numbersContainer.setVisibility(View.GONE);//表单容器
            addButton.setVisibility(View.GONE);//添加按钮
            deleteButton.setVisibility(View.GONE);//删除按钮
            keyText.setText(getResources().getString(R.string.contact_edit_name_key));
            // With no name, the detail view shows the adapter's first value as the title and
            // stores it back into contactName.
            if(TextUtils.isEmpty(contactName)){
                contactName = adapter.getFirstValue();
            }
            nameText.setText(contactName);
            nameEditText.clearFocus();
            listView.setAdapter(adapter);
            updateListHeight();
        }else if(statusCode == CONTACT_DETAIl_EDIT){//编辑状态
            // Tracking is turned off before the name text is set, so the setText below reaches
            // markChanged while needsRefresh is false and is not counted as a user edit.
            needsRefresh = false;
            contactChanged = false;
            toolbar.setTitle(getResources().getString(R.string.contact_detail_toolbar_title));
            photoView.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.INVISIBLE);
            nameLayout.setVisibility(View.VISIBLE);
            photoDivider.setVisibility(View.VISIBLE);
            keyText.setVisibility(View.GONE);
            valueText.setVisibility(View.GONE);
            numbersContainer.setVisibility(View.VISIBLE);//表单容器
            addButton.setVisibility(View.VISIBLE);//添加按钮
            deleteButton.setVisibility(View.VISIBLE);//删除按钮
            nameEditText.setVisibility(View.VISIBLE);
            nameEditText.setFocusable(true);
            nameEditText.setFocusableInTouchMode(true);
            nameEditText.requestFocus();
            if(TextUtils.isEmpty(contactName)){
                nameEditText.setHint(getResources().getString(R.string.contact_edit_name_hint));
            }else {
                nameEditText.setText(contactName);
            }
            listView.setAdapter(contactEditAdapter);
            updateListHeight();
        }else if(statusCode == CONTACT_DETAIl_ADD){//添加状态
            toolbar.setTitle(getResources().getString(R.string.contact_edit_toolbar_title));
            photoView.setVisibility(View.VISIBLE);
            keyText.setVisibility(View.GONE);
            photoDivider.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.INVISIBLE);
            nameLayout.setVisibility(View.VISIBLE);
            valueText.setVisibility(View.GONE);
            numbersContainer.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);//添加按钮
            deleteButton.setVisibility(View.GONE);//删除按钮
            nameEditText.setVisibility(View.VISIBLE);
            nameEditText.setHint(getResources().getString(R.string.contact_edit_name_hint));
            nameEditText.setFocusable(true);
            nameEditText.setFocusableInTouchMode(true);
            nameEditText.requestFocus();
            // Unlike the other two modes, ADD does not call updateListHeight here.
            listView.setAdapter(contactEditAdapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Switching to edit needs no permission and happens at once. Save and delete go through
        // the contacts permission flow, and handleMenuItem may run later from the permission
        // callback rather than before this method returns.
        if (item.getItemId() == R.id.menu_edit) {
            statusCode = CONTACT_DETAIl_EDIT;
            updateView();
            menu.findItem(R.id.menu_edit).setVisible(false);
            menu.findItem(R.id.menu_delete).setVisible(false);
            menu.findItem(R.id.menu_save).setVisible(true);
            return true;
        }
        // Copied into a final local so the anonymous callback can reach it.
        final MenuItem mSelectedContactMenuItem = item;
        performCodeWithPermission(new PermissionCallback() {
            @Override
            public void hasPermission() {
                handleMenuItem(mSelectedContactMenuItem);
            }

            @Override
            public void noPermission() {
                Analytics.logEvent("edit_contact_no");
            }

            @Override
            public void allowPermission() {
                Analytics.logEvent("edit_contact_allow");
            }
        }, getResources().getString(R.string.dialog_contact_perm_title),
                getResources().getString(R.string.dialog_contact_perm_des),
                getResources().getString(R.string.dialog_contact_perm_grant), true, "edit_contact_req", PermissionConstants.CONTACTS);
        // For save and delete this returns the superclass result, not true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 是否含有名字或号码
     */
    private boolean hasInput() {
        // Side effect: the field text overwrites contactName, so callers then see the name
        // currently typed.
        contactName = nameEditText.getText().toString();
        if(!TextUtils.isEmpty(contactName)){
            return true;
        }else {
            return hasAnyNumber();
        }
    }
    /**
     * 是否含有号码
     */
    public boolean hasAnyNumber() {
        // Returns false in PRESENT mode, because the list then holds the detail adapter. Numbers
        // come from two sources: the edit adapter's list and the runtime rows, which may be bare
        // EditTexts or rows whose first child is the field. Example: adapter ["", "123"] with no
        // rows gives true; adapter [""] with one empty row gives false.
        List<String> temp = new ArrayList();
        if (listView.getAdapter() instanceof ContactEditAdapter) {
            for (Object item : ((ContactEditAdapter) listView.getAdapter()).getNumbers()) {
                String number = (String) item;
                if (!TextUtils.isEmpty(number)) {
                    temp.add(number);
                }
            }
            for (int i = 0; i < numbersContainer.getChildCount(); i++) {
                if (numbersContainer.getChildAt(i) instanceof EditText) {
                    EditText editText = (EditText) numbersContainer.getChildAt(i);
                    if (!TextUtils.isEmpty(editText.getText().toString())) {
                        temp.add(((EditText) numbersContainer.getChildAt(i)).getText().toString());
                    }
                }else if(numbersContainer.getChildAt(i) instanceof LinearLayoutCompat){
                    if(((LinearLayoutCompat)numbersContainer.getChildAt(i)).getChildAt(0) instanceof EditText){
                        EditText editText = (EditText)((LinearLayoutCompat)numbersContainer.getChildAt(i)).getChildAt(0);
                        if (!TextUtils.isEmpty(editText.getText().toString())) {
                            temp.add(((EditText)((LinearLayoutCompat)numbersContainer.getChildAt(i)).getChildAt(0)).getText().toString());
                        }
                    }
                }
            }
            if(temp.size() > 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the numbers list (the intent data, replaced after a save), not at on-screen
     * fields; true when its first entry is non-empty, so ["", "555"] gives false.
     */
    private boolean hasNumber(){
        if(numbers != null && numbers.size() > 0 && !((String) numbers.get(0)).isEmpty()){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Registers a permission result callback; a grant turns on change tracking and a denial does
     * nothing.
     */
    private void checkPermission() {
        PermissionChecker.attach(this, new PermissionChecker.PermissionResultCallback() {
            @Override
            public void onDenied(int requestCode) {

            }

            @Override
            public void onGranted(int requestCode) {
                needsRefresh = true;
            }
        });
    }

    /**
     * menu事件
     */
    private void handleMenuItem(MenuItem item) {
        final int id = item.getItemId();
        // The name is re-read from the field so the saved name matches what is typed; contactId 0
        // means the contact does not exist yet.
        if (id == R.id.menu_save) {
            contactName = nameEditText.getText().toString();
            if (this.contactId != 0) {//保存编辑
                saveContact();
                contactEditAdapter.stopEditing();
                menu.findItem(R.id.menu_edit).setVisible(true);
                menu.findItem(R.id.menu_delete).setVisible(false);
                menu.findItem(R.id.menu_save).setVisible(false);
            } else {//新建联系人
                addContact();
                menu.findItem(R.id.menu_edit).setVisible(false);
                menu.findItem(R.id.menu_delete).setVisible(false);
                menu.findItem(R.id.menu_save).setVisible(false);
            }
            // Whichever branch ran, the screen returns to read-only mode and the list is rebuilt
            // from numbers.
            this.statusCode = CONTACT_DETAIl_PRESENT;
            updateView();
            CommonTools.hideKeyboard(nameEditText, this);
            Intent intent = getIntent();
            // When the launching intent carried "from" equal to 1, the first saved number is
            // handed back to the caller under "address".
            if (intent.getIntExtra("from", 0) == 1 && hasNumber()) {
                intent.putExtra("address", (String) numbers.get(0));
                setResult(RESULT_OK, intent);
            }
        }else if(id == R.id.menu_delete){
            deleteContact();
        }
    }

    /**
     * 删除联系人
     */
    private void deleteContact() {
        // The launching intent is reused as the result, so the caller gets back its own extras
        // plus contact_action set to delete; the screen then closes.
        ContactHelper.deleteContact(this, contactId, getContentResolver());
        Intent intent = getIntent();
        intent.putExtra("contact_action", "delete");
        setResult(RESULT_OK, intent);
        LogUtils.logWarning(">>>⚠️注意⚠️<<<",
                "##########################################################");
        LogUtils.logWarning(">>>⚠️注意⚠️<<<", "## 2020/6/16 4:58 PM");
        LogUtils.logWarning(">>>⚠️注意⚠️<<<", "## ContactEditActivity --> 252");
        LogUtils.logWarning(">>>⚠️注意⚠️<<<",
                "##########################################################");
        finish();
    }

    /**
     * 新建联系人
     */
    private void addContact() {
        // Gathers non-empty numbers from the edit adapter first, then from the runtime rows in
        // on-screen order. Example: adapter ["123", ""] plus one row holding "456" gives ["123",
        // "456"]. The list must be showing the edit adapter; otherwise only the failure toast
        // runs.
        if (listView.getAdapter() instanceof ContactEditAdapter) {
            for (Object item : ((ContactEditAdapter) listView.getAdapter()).getNumbers()) {
                String number = (String) item;
                if (!TextUtils.isEmpty(number)) {
                    pendingNumbers.add(number);
                }
            }
            for (int i = 0; i < numbersContainer.getChildCount(); i++) {
                if (numbersContainer.getChildAt(i) instanceof EditText) {
                    EditText numberView = (EditText) numbersContainer.getChildAt(i);
                    if (!TextUtils.isEmpty(numberView.getText().toString())) {
                        pendingNumbers.add(((EditText)numbersContainer.getChildAt(i)).getText().toString());
                    }
                }else if(numbersContainer.getChildAt(i) instanceof LinearLayoutCompat){
                    if(((LinearLayoutCompat)numbersContainer.getChildAt(i)).getChildAt(0) instanceof EditText){
                        EditText numberView = (EditText)((LinearLayoutCompat)numbersContainer.getChildAt(i)).getChildAt(0);
                        if (!TextUtils.isEmpty(numberView.getText().toString())) {
                            pendingNumbers.add(((EditText)((LinearLayoutCompat)numbersContainer.getChildAt(i)).getChildAt(0)).getText().toString());
                        }
                    }
                }
            }
            if (pendingNumbers != null) {
                //名字和号码都没有，提示添加失败
                if (TextUtils.isEmpty(contactName) && pendingNumbers.size() == 0) {
                    ToastUtils.show(toolbar, getResources().getString(R.string.add_contact_fail_prompt));
                    return;
                }
                ContactHelper.insertContact(this, getContentResolver(), pendingNumbers, contactName);
                // numbers is refreshed with what was written, so the detail view and hasNumber
                // reflect the new contact; pendingNumbers is emptied for the next save.
                numbers.clear();
                numbers.addAll(pendingNumbers);
                pendingNumbers.clear();
                ToastUtils.show(toolbar, getResources().getString(R.string.add_contact_success_prompt));
                return;
            }
        }
        ToastUtils.show(toolbar, getResources().getString(R.string.add_contact_fail_prompt));
    }

    /**
     * 保存联系人
     */
    private void saveContact() {
        // Gathers numbers the same way as addContact: adapter numbers first, then numbers in the
        // runtime rows.
        if (listView.getAdapter() instanceof ContactEditAdapter) {
            for (Object item : ((ContactEditAdapter) listView.getAdapter()).getNumbers()) {
                String number = (String) item;
                if (!TextUtils.isEmpty(number)) {
                    pendingNumbers.add(number);
                }
            }
            for (int i = 0; i < numbersContainer.getChildCount(); i++) {
                if (numbersContainer.getChildAt(i) instanceof EditText) {
                    EditText numberView = (EditText) numbersContainer.getChildAt(i);
                    if (!TextUtils.isEmpty(numberView.getText().toString())) {
                        pendingNumbers.add(((EditText)numbersContainer.getChildAt(i)).getText().toString());
                    }
                }else if(numbersContainer.getChildAt(i) instanceof LinearLayoutCompat){
                    if(((LinearLayoutCompat)numbersContainer.getChildAt(i)).getChildAt(0) instanceof EditText){
                        EditText numberView = (EditText)((LinearLayoutCompat)numbersContainer.getChildAt(i)).getChildAt(0);
                        if (!TextUtils.isEmpty(numberView.getText().toString())) {
                            pendingNumbers.add(((EditText)((LinearLayoutCompat)numbersContainer.getChildAt(i)).getChildAt(0)).getText().toString());
                        }
                    }
                }
            }
            if (pendingNumbers != null) {
                //名字pendingNumbers都没有，去全部删除
                if (TextUtils.isEmpty(contactName) && pendingNumbers.size() == 0) {
                    deleteContact();
                    return;
                }
                // The id returned by the update replaces contactId, so later saves and deletes act
                // on that id.
                contactId = (int) ContactHelper.updateContact(this, contactId, getContentResolver(), pendingNumbers, contactName);
                numbers.clear();
                numbers.addAll(pendingNumbers);//保存联系人后更新numbers，之后当联系人又编辑时就更新本地数据
                pendingNumbers.clear();
                // The runtime rows are removed because their numbers are now part of numbers.
                numbersContainer.removeAllViews();
                // The success toast shows only when something was changed while tracking was on;
                // both flags then reset for the next edit session.
                if (contactChanged) {
                    needsRefresh = false;
                    contactChanged = false;
                    ToastUtils.show(toolbar, getResources().getString(R.string.update_contact_success_prompt));
                }
                return;
            }
        }
        // Reached when the list is not showing the edit adapter; nothing is written, and only the
        // toast and flag reset may happen.
        if (contactChanged) {
            needsRefresh = false;
            contactChanged = false;
            ToastUtils.show(toolbar, getResources().getString(R.string.update_contact_success_prompt));
        }
    }


    /**
     * 处理返回事件，如果是添加或编辑状态且有数据改变，则展示提示信息
     */
    private boolean handleBack(){
        // Returns true in ADD and EDIT, meaning the caller must not finish again. ADD asks before
        // leaving when any name or number is typed; EDIT asks only when contactChanged is set.
        // PRESENT returns false so the caller closes normally.
        if(statusCode == CONTACT_DETAIl_ADD) {
            if(hasInput()){
                confirmDiscard();
            }else {
                finish();
            }
            return true;
        }else if(statusCode == CONTACT_DETAIl_EDIT){
            if(contactChanged) {
                confirmDiscard();
            }else {
                finish();
            }
            return true;
        }
        return false;
    }

    /**
     * "OK" clears both flags and closes the screen; "Cancel" only dismisses the loading dialog and
     * stays.
     */
    private void confirmDiscard(){
        DialogUtils.showReminderDialog(this, "Discard your changes?",
                "OK", "Cancel", true , false, new DialogUtils.BooleanCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if(confirmed){
                            needsRefresh = false;
                            contactChanged = false;
                            finish();
                        }else{
                            dismissLoading();
                        }
                    }
                });
    }

    /**
     * The reference is cleared only after a successful dismiss; if dismiss throws, the exception
     * is logged and the reference is kept.
     */
    private void dismissLoading() {
        if(mLoadingDialog != null){
            try {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
            }catch (Exception e){
                Log.w(tag, "mLoadingDialog exception: " + e.getMessage());
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Acts only when invite text exists: it passes the text to AppStoreLauncher, then opens an
        // SMS to the first number, or to an empty address when there is none.
        if (v.getId() == R.id.invite_friend_tv) {
            String content = CommonTools.getInviteShareText(this);
            if (!TextUtils.isEmpty(content)) {
                AppStoreLauncher.launch(this, content);
                String number = "";
                if (hasNumber() && !TextUtils.isEmpty((CharSequence) numbers.get(0))) {
                    number = (String) numbers.get(0);
                }
                CommonTools.sendSmsTo(this, number, content);
            }
        }
    }

    /**
     * Example: in EDIT mode with needsRefresh true, a keystroke sets contactChanged; in ADD mode,
     * or before tracking is switched on, it is ignored.
     */
    public void markChanged() {
        if (!needsRefresh || statusCode != 1) {
            return;
        }
        contactChanged = true;
    }

    /**
     * 判断号码列表是否为空
     */
    public boolean isNumbersEmpty() {
        // True when no runtime number rows exist; adapter rows are not counted.
        return numbersContainer.getChildCount() <= 0;
    }

    /**
     * 开始记录修改并更新列表高度
     */
    public void onContactLoaded() {
        // Because tracking is switched on before markChanged runs, calling this in EDIT mode marks
        // the contact as changed right away.
        needsRefresh = true;
        markChanged();
        updateListHeight();
    }

    /**
     * 更新列表的高度
     */
    public void updateListHeight() {
        // Sizes the list to fit all its rows so it shows every item at once inside the page
        // layout. Each row is built and measured with an unspecified size (spec 0), the heights
        // are summed, and dividers between rows are added. Example: three rows of 48 px with a 2
        // px divider give 144 + 2 × 2 = 148 px.
        Adapter adapter = listView.getAdapter();
        if (adapter != null) {
            int totalHeight = 0;
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                View childView = adapter.getView(i, null, listView);
                childView.measure(0, 0 );
                totalHeight += childView.getMeasuredHeight();
            }
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));/*加上分割线*/
            listView.setLayoutParams(layoutParams);
            // The divider is set to 1 only after the height was computed with the previous divider
            // height, so the first call uses the layout's own divider height.
            listView.setDividerHeight(1);
            // With an empty adapter and a single runtime row, that row's delete icon is hidden so
            // one number field always stays.
            if(adapter.getCount() == 0 && numbersContainer.getChildCount() == 1){
                ((LinearLayoutCompat) numbersContainer.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
            }
        }
    }



}
