/*
 * Shows one contact's name and phone numbers and lets the user view, edit, add or delete it, with
 * statusCode choosing among detail (0), edit (1) and add (2) modes. newIntent packs the id, name,
 * numbers and mode into extras, which onCreate reads back before initViews binds the widgets and
 * builds two adapters over the same phoneNumbers list. refreshView lays the screen out for the
 * current mode and runs on every resume and after each mode change. Saving gathers non-empty
 * numbers from the multi-number adapter and from extra EditText rows in numberContainer, then
 * writes them through CallLogDao and copies them back into phoneNumbers.
 */
package com.prinono.callfree.modules.contact;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.debug.log.Logger;

import call.free.international.phone.call.R;

import com.prinono.callfree.dao.CallLogDao;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.constant.UIConstant;
import com.prinono.callfree.modules.helper.AppActionHelper;
import com.prinono.callfree.modules.contact.adapter.MultiNumberAdapter;
import com.prinono.callfree.modules.contact.adapter.SingleNumberAdapter;
import com.prinono.callfree.modules.views.CustomImageView;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.toast.ToastCompat;

import java.util.ArrayList;

public class ContactEditActivity extends BaseActivity implements View.OnClickListener{
    private Toolbar toolbar;
    private RelativeLayout photoLayout;
    private CustomImageView photoView;

    private RelativeLayout nameLayout;
    private TextView keyView;
    private TextView valueView;
    EditText nameEdit;

    private ListView numberListView;
    private SingleNumberAdapter singleNumberAdapter;
    MultiNumberAdapter multiNumberAdapter;
    MultiNumberAdapter.NumberChangeListener numberChangeListener = null;
    private RelativeLayout plusLayout;
    LinearLayoutCompat numberContainer;
    private TextView inviteView;
    /**
     * Credit amount from AppUtils.getInviteCredit, shown on the invite button; it is set only when
     * the first number does not belong to an app user.
     */
    private double inviteCode;

    /**
     * Zero means the contact is not stored yet, so handleMenuItem adds instead of updating;
     * updateContact replaces it with the id CallLogDao returns, narrowed to int.
     */
    private int contactId;
    private String contactName;
    private ArrayList<String> phoneNumbers;

    private Menu optionsMenu;
    MenuItem saveMenuItem;

    /**
     * Scratch list filled during a save; every path through updateContact and addContact leaves it
     * empty again.
     */
    private ArrayList<String> collectedNumbers = new ArrayList<>();

    private Dialog loadingDialog;

    /**
     * Picks the widgets, adapter and menu items to show; it starts from the intent extra, becomes
     * 1 when the edit item is chosen and 0 after a save.
     */
    private int statusCode;

    /**
     * Set true by addContact only after the CallLogDao call; handleMenuItem clears it before
     * calling and reads it afterwards to decide whether to leave add mode.
     */
    private boolean contactAdded;

    // 0 -> detail mode
    // 1 -> edit mode
    // 2 -> add mode

    private void refreshView() {
      // Because onPause detaches the list adapter, this is what attaches one again; detail mode
      // shows the name read-only and lists numbers through the single-number adapter.
      if (statusCode == 0) {
        toolbar.setTitle(getResources().getString(R.string.contact_detail_toolbar_title));
        photoView.setVisibility(View.VISIBLE);

        keyView.setVisibility(View.VISIBLE);
        valueView.setVisibility(View.VISIBLE);
        nameEdit.setVisibility(View.GONE);

        numberContainer.setVisibility(View.GONE);
        plusLayout.setVisibility(View.GONE);

        keyView.setText(getResources().getString(R.string.contact_edit_name_key));
        valueView.setText(contactName);
        nameEdit.clearFocus();

        numberListView.setAdapter(singleNumberAdapter);
        setListViewHeight(numberListView);

      } else if (statusCode == 1) {
        toolbar.setTitle(getResources().getString(R.string.contact_detail_toolbar_title));
        photoView.setVisibility(View.VISIBLE);

        keyView.setVisibility(View.GONE);
        valueView.setVisibility(View.GONE);

        numberContainer.setVisibility(View.VISIBLE);
        plusLayout.setVisibility(View.VISIBLE);

        nameEdit.setVisibility(View.VISIBLE);
        nameEdit.setFocusable(true);
        nameEdit.setFocusableInTouchMode(true);
        nameEdit.requestFocus();

        // In edit mode onPause copies the field into contactName, so text typed before the screen
        // was left comes back here on resume; an empty name shows the hint instead.
        if (!TextUtils.isEmpty(contactName)) {
          nameEdit.setText(contactName);
        } else {
          nameEdit.setHint(getResources().getString(R.string.contact_edit_name_hint));
        }

        numberListView.setAdapter(multiNumberAdapter);
        setListViewHeight(numberListView);
      } else if (statusCode == 2) {
        // Add mode only sets a hint and leaves any text already in the field alone.
        toolbar.setTitle(getResources().getString(R.string.contact_edit_toolbar_title));
        photoView.setVisibility(View.VISIBLE);

        keyView.setVisibility(View.GONE);
        valueView.setVisibility(View.GONE);

        numberContainer.setVisibility(View.VISIBLE);
        plusLayout.setVisibility(View.VISIBLE);

        nameEdit.setVisibility(View.VISIBLE);
        nameEdit.setHint(getResources().getString(R.string.contact_edit_name_hint));
        nameEdit.setFocusable(true);
        nameEdit.setFocusableInTouchMode(true);
        nameEdit.requestFocus();

        numberListView.setAdapter(multiNumberAdapter);
      }
    }

    private void updateContact() {
      // Only the multi-number adapter, attached in edit and add modes, is read; in detail mode the
      // single-number adapter is attached, so the failure toast is shown.
      if (numberListView.getAdapter() instanceof MultiNumberAdapter) {
        for (String number : ((MultiNumberAdapter) numberListView.getAdapter()).getNumbers()) {
          if (!TextUtils.isEmpty(number)) {
            collectedNumbers.add(number);
          }
        }

        // Extra rows in numberContainer are read after the adapter, so adapter numbers ["123", ""]
        // plus an added field "456" give ["123", "456"].
        for (int i = 0; i < numberContainer.getChildCount(); i++) {
          if (numberContainer.getChildAt(i) instanceof EditText) {
            if (!TextUtils.isEmpty(((EditText) numberContainer.getChildAt(i)).getText().toString())) {
              collectedNumbers.add(((EditText) numberContainer.getChildAt(i)).getText().toString());
            }
          }
        }

        if (null != collectedNumbers) {
          // no name and no numbers left: the contact is removed
          if (TextUtils.isEmpty(contactName) && collectedNumbers.size() == 0) {
              deleteContact();
            return;
          }

          // Keeping the returned id means a later save updates the same stored row.
          long id = CallLogDao.updateContact(this, contactId, getContentResolver(), collectedNumbers, contactName);
          contactId = (int)id;
          // phoneNumbers takes the saved list, and the added rows are removed because their
          // numbers are now part of that list.
          phoneNumbers.clear();
          phoneNumbers.addAll(collectedNumbers);
          collectedNumbers.clear();
          numberContainer.removeAllViews();

          ToastCompat.makeText(ContactEditActivity.this,
              getResources().getString(R.string.update_contact_success_prompt), Toast.LENGTH_SHORT).show();
        } else {
          ToastCompat.makeText(ContactEditActivity.this,
              getResources().getString(R.string.update_contact_fail_prompt), Toast.LENGTH_SHORT).show();
        }
      } else {
          ToastCompat.makeText(ContactEditActivity.this,
            getResources().getString(R.string.update_contact_fail_prompt), Toast.LENGTH_SHORT).show();
      }
    }

  @Override
  public void onClick(View v) {
    switch (v.getId()){
      // The invite goes to the first number when it exists and is non-empty, otherwise to an empty
      // string; nothing is reported or sent without an invite code.
      case R.id.invite_friend_tv :
        String code = AppUtils.getInviteCode(this);
        if (!TextUtils.isEmpty(code)) {
          AppActionHelper.reportInviteClick(this,code);
          AppUtils.sendInvite(this,
            (null != phoneNumbers && phoneNumbers.size() > 0 && !TextUtils.isEmpty(phoneNumbers.get(0)))
              ? phoneNumbers.get(0) : "",
            code);
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_detail);

    Intent intent = getIntent();
    // Keys match newIntent; a missing id or mode defaults to 0, so a bare launch opens detail mode
    // for id 0.
    contactId = intent.getIntExtra("pref_key_contact_id", 0);
    contactName = intent.getStringExtra("pref_key_contact_name");
    phoneNumbers = intent.getStringArrayListExtra("pref_key_contact_multiple_numbers");
    statusCode = intent.getIntExtra("pref_key_contact_status_code", 0);

    initViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.contact_edit_menu, menu);

    optionsMenu = menu;
    saveMenuItem = menu.findItem(R.id.menu_save);
    MenuItem edit = menu.findItem(R.id.menu_edit);
    MenuItem delete = menu.findItem(R.id.menu_delete);

    // Edit mode has no branch here, so the menu resource's own visibility stays; add mode shows
    // save but starts it disabled.
    if (statusCode == 0) {
      saveMenuItem.setVisible(false);

      edit.setVisible(true);
      delete.setVisible(true);
    } else if (statusCode == 2) {
      saveMenuItem.setVisible(true);
      saveMenuItem.setEnabled(false);
      saveMenuItem.setIcon(R.drawable.ic_select);

      edit.setVisible(false);
      delete.setVisible(false);
    }
    return true;
  }

  @Override
  protected void onDestroy() {
    dismissLoadingDialog();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Edit needs no permission: it switches to edit mode in place and swaps edit and delete for
    // save.
    if (item.getItemId() == R.id.menu_edit) {
      statusCode = 1;
      refreshView();
      optionsMenu.findItem(R.id.menu_edit).setVisible(false);
      optionsMenu.findItem(R.id.menu_delete).setVisible(false);
      optionsMenu.findItem(R.id.menu_save).setVisible(true);
      return true;
    } else {
      // Every other item, save and delete included, is handed with the item to
      // MenuActionPermissionListener behind a contacts permission request; the superclass result
      // is still returned.
      performCodeWithPermission(new MenuActionPermissionListener(this, item),
          getResources().getString(R.string.dialog_contact_perm_title),
          getResources().getString(R.string.dialog_contact_perm_des),
          getResources().getString(R.string.dialog_contact_perm_grant),
          true, "edit_contact_req", UIConstant.CONTACTS_PERMISSIONS);
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Keeps the typed name so refreshView can put it back in the field on resume.
    if (statusCode == 1) {
      contactName = nameEdit.getText().toString();
    }
    // The list is left without an adapter while paused; refreshView in onResume attaches the one
    // for the current mode.
    numberListView.setAdapter(null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshView();
  }

  /**
   * Collects numbers the same way as updateContact but refuses an empty name with no numbers,
   * leaving contactAdded false; the CallLogDao result is not kept, so contactId stays 0 after
   * adding.
   */
  private void addContact() {
      if (numberListView.getAdapter() instanceof MultiNumberAdapter) {
        for (String number : ((MultiNumberAdapter) numberListView.getAdapter()).getNumbers()) {
          if (!TextUtils.isEmpty(number)) {
            collectedNumbers.add(number);
          }
        }

        for (int i = 0; i < numberContainer.getChildCount(); i++) {
          if (numberContainer.getChildAt(i) instanceof EditText) {
            if (!TextUtils.isEmpty(((EditText) numberContainer.getChildAt(i)).getText().toString())) {
              collectedNumbers.add(((EditText) numberContainer.getChildAt(i)).getText().toString());
            }
          }
        }

        if (null != collectedNumbers) {
          if (TextUtils.isEmpty(contactName) && collectedNumbers.size() == 0) {
            ToastCompat.makeText(ContactEditActivity.this,
                getResources().getString(R.string.add_contact_fail_prompt), Toast.LENGTH_SHORT).show();
            return;
          }

          CallLogDao.addContact(this, getContentResolver(), collectedNumbers, contactName);
          contactAdded = true;
          phoneNumbers.clear();
          phoneNumbers.addAll(collectedNumbers);
          collectedNumbers.clear();

          ToastCompat.makeText(ContactEditActivity.this,
              getResources().getString(R.string.add_contact_success_prompt), Toast.LENGTH_SHORT).show();
        } else {
          ToastCompat.makeText(ContactEditActivity.this,
              getResources().getString(R.string.add_contact_fail_prompt), Toast.LENGTH_SHORT).show();
        }
      } else {
          ToastCompat.makeText(ContactEditActivity.this,
            getResources().getString(R.string.add_contact_fail_prompt), Toast.LENGTH_SHORT).show();
      }
  }

    /**
     * Removes the stored contact by contactId and closes the screen.
     */
    private void deleteContact() {
        CallLogDao.deleteContact(this, contactId, getContentResolver());
        ToastCompat.makeText(ContactEditActivity.this,
            getResources().getString(R.string.delete_contact_success_prompt),
            Toast.LENGTH_SHORT).show();
        Intent intentData = getIntent();
        // A caller that passed "from" = 1 gets the first number back under "address" with
        // RESULT_OK before the screen finishes.
        if(intentData.getIntExtra("from", 0) == 1 && phoneNumbers != null && phoneNumbers.size() > 0) {
            intentData.putExtra("address", phoneNumbers.get(0));
            setResult(RESULT_OK, intentData);
        }
        finish();
    }

  /**
   * Closes the dialog if one is held and drops the reference.
   */
  private void dismissLoadingDialog() {
    if (loadingDialog != null) {
      try {
        loadingDialog.dismiss();
        loadingDialog = null;
      } catch (Exception e) {
        Logger.e("ContactEditActivity", "mLoadingDialog exception: " + e.getMessage());
      }
    }
  }

  private void initViews() {
    // initialize toolbar
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_nav_back));
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new NavigationClickListener(this));

    // initialize photo layout
    photoLayout = (RelativeLayout) findViewById(R.id.contact_detail_item_photo_layout);
    photoView = (CustomImageView) photoLayout.findViewById(R.id.contact_detail_item_photo);

    // initialize name layout
    nameLayout = (RelativeLayout) findViewById(R.id.contact_detail_item_name_layout);
    keyView = (TextView) nameLayout.findViewById(R.id.contact_detail_item_key);
    valueView = (TextView) nameLayout.findViewById(R.id.contact_detail_item_value);
    nameEdit = (EditText) nameLayout.findViewById(R.id.contact_detail_item_edit_text);

    // initialize numbers listview
    numberListView = (ListView) findViewById(R.id.contact_detail_item_listview);

    // initialize numbers listview adapter
    singleNumberAdapter = new SingleNumberAdapter(this, phoneNumbers);
    // Both adapters are built over the same phoneNumbers list object.
    multiNumberAdapter = new MultiNumberAdapter(this, phoneNumbers);
    numberChangeListener = new AdapterNumberChangeListener(this);
    // The listener is attached only to the editable adapter, which is the one shown in edit and
    // add modes.
    multiNumberAdapter.setNumberChangeListener(numberChangeListener);

    numberContainer = (LinearLayoutCompat) findViewById(R.id.contact_detail_item_layout);
    plusLayout = (RelativeLayout) findViewById(R.id.contact_detail_item_plus);
    // Tapping the plus row goes to PlusClickListener, which holds this activity.
    plusLayout.setOnClickListener(new PlusClickListener(this));

    // init invite
    inviteView = (TextView)findViewById(R.id.invite_friend_tv);
    // With no numbers the invite button keeps the visibility it has in the layout; otherwise it
    // shows only for a first number that is not an app user.
    if(null != phoneNumbers && phoneNumbers.size() >0){
      if(!AppUtils.isAppUser(this,phoneNumbers.get(0))){
        inviteView.setVisibility(View.VISIBLE);
        inviteView.setOnClickListener(this);

        inviteCode = AppUtils.getInviteCredit();
        String inviteNumber = AppUtils.formatCredit(this, inviteCode, false);
        // The formatted credit is given a leading "+" before it fills the string resource.
        inviteView.setText(getResources().getString(R.string.share_invite_friends_code_btn, "+" + inviteNumber));
      }else{
        inviteView.setVisibility(View.GONE);
      }
    }
  }

  private void handleMenuItem(MenuItem item) {
    int action_id = item.getItemId();
    if(action_id == R.id.menu_save) {
      // The name is read from the field here because updateContact and addContact both use
      // contactName.
      contactName = nameEdit.getText().toString();
      if (contactId != 0) {
        updateContact();

        optionsMenu.findItem(R.id.menu_edit).setVisible(true);
        optionsMenu.findItem(R.id.menu_delete).setVisible(true);
        optionsMenu.findItem(R.id.menu_save).setVisible(false);
      } else {
        // Cleared first so an earlier successful add cannot count for this save; a refused add
        // returns here, keeping add mode and the current menu.
        contactAdded = false;
        addContact();
        if (!contactAdded) {
          return;
        }

        // contactId is still 0 after an add, and all three items are hidden.
        optionsMenu.findItem(R.id.menu_edit).setVisible(false);
        optionsMenu.findItem(R.id.menu_delete).setVisible(false);
        optionsMenu.findItem(R.id.menu_save).setVisible(false);
      }

      // After a save that goes through, the screen returns to detail mode.
      statusCode = 0;
      // The switch to detail mode follows an update whichever toast updateContact showed.
      refreshView();

      // A caller that passed "from" = 1 receives the first saved number under "address".
      AppUtils.hideKeyboard(nameEdit, this);
      Intent intentData = getIntent();
      // return the first number to the caller
      if(intentData.getIntExtra("from", 0) == 1 && phoneNumbers != null && phoneNumbers.size() > 0) {
        intentData.putExtra("address", phoneNumbers.get(0));
        setResult(RESULT_OK, intentData);
      }

    } else if(action_id == R.id.menu_delete) {
      deleteContact();
    }

  }

  /**
   * Builds the launch intent whose extras onCreate reads; statusCode is 0 for detail, 1 for edit
   * or 2 for add.
   */
  public static Intent newIntent(Context context, int contactId, ArrayList<String> phoneNumbers, String contactName,
                                 int statusCode) {
    Intent intent = new Intent(context, ContactEditActivity.class);
    intent.putExtra("pref_key_contact_id", contactId);
    intent.putExtra("pref_key_contact_name", contactName);
    intent.putExtra("pref_key_contact_multiple_numbers", phoneNumbers);
    intent.putExtra("pref_key_contact_status_code", statusCode);

    return intent;
  }

    /**
     * Sets the list's height to all its rows plus the dividers between them, so every number shows
     * without the list scrolling on its own; a null adapter leaves the height unchanged.
     */
    public void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int size = listAdapter.getCount();
        for (int i = 0; i < size; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // Measure specs of 0 are UNSPECIFIED, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, three 48px rows with a 2px divider give 144 + 2 × 2 = 148; an empty adapter
        // gives 0 because max(0, -1) is 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // The divider is set to 1 only after the height is worked out, so this call uses the old
        // divider height and later calls count 1 per gap.
        listView.setDividerHeight(1);
    }
}
