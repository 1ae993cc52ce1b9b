/*
 * Static helpers over the system contacts provider and over the app's call-log table. Contact
 * writes go through RawContacts and Data rows, guarded by PermissionUtils.hasContactsPermission,
 * and return -1 or 0 when it is missing. Call-log helpers build string maps for
 * CallLogDao.insertCallLog and updateCallLog, or read the row with the highest _id from
 * CallLogDao.callLogUri. updateContact falls back to deleteContact then insertContact for more
 * than one number, so the returned id can change.
 */
package app.calllog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import call.free.international.phone.call.R;

import app.data.CursorHelper;
import permission.PermissionUtils;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class ContactHelper {

    /**
     * A freshly queried cursor is before the first row and so counts as invalid until it is moved.
     */
    public static boolean isCursorValid(Cursor cursor) {
        return cursor != null && !cursor.isClosed() && !cursor.isBeforeFirst() && !cursor.isAfterLast();
    }

    // 插入联系人
    public static long insertContact(Context context,final ContentResolver resolver, final ArrayList<String> phoneNumber, final String contactName) {
        // Returns the new raw contact id. It returns -1 when context is null, permission is
        // missing, or any insert throws; rows inserted before the exception stay in place. The
        // empty RawContacts row comes first, because its parsed id links the name row and every
        // phone row.
        long rawContactId = -1;
        if(context!=null&&PermissionUtils.hasContactsPermission(context)){
            try {
                ContentValues values = new ContentValues();
                rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
                values.clear();

                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                values.put(StructuredName.DISPLAY_NAME, contactName);
                values.put(StructuredName.GIVEN_NAME, "");
                values.put(StructuredName.FAMILY_NAME, "");
                values.put(StructuredName.MIDDLE_NAME, "");
                resolver.insert(Data.CONTENT_URI, values);

                // An empty list still gets one phone row with an empty number. Otherwise each
                // entry, duplicates included, becomes its own TYPE_MOBILE row.
                if (phoneNumber.size() == 0) {
                    values.clear();
                    values.put(Data.RAW_CONTACT_ID, rawContactId);
                    values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                    values.put(Phone.NUMBER, ""); // 添空 电话号码
                    values.put(Phone.TYPE, Phone.TYPE_MOBILE);
                    resolver.insert(Data.CONTENT_URI, values);
                } else {
                    for (int i = 0; i < phoneNumber.size(); i++) {
                        values.clear();
                        values.put(Data.RAW_CONTACT_ID, rawContactId);
                        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                        values.put(Phone.NUMBER, phoneNumber.get(i));
                        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
                        resolver.insert(Data.CONTENT_URI, values);
                    }
                }


            } catch (Exception e) {
                rawContactId = -1;
                e.printStackTrace();
                // showToast is used for an Activity context. Any other context gets
                // makeToast(...).show().
                if(context instanceof Activity){
                    ToastUtils.showToast((Activity) context,context.getResources().getString(R.string.add_contact_fail_prompt));

                }else{
                    ToastUtils.makeToast(context,context.getResources().getString(R.string.add_contact_fail_prompt), Toast.LENGTH_SHORT).show();
                }
            }
        }


        return rawContactId;
    }

    // 删除联系人
    public static int deleteContact(Context context,int contactId, ContentResolver resolver) {
        // Deletes the aggregate contact row, then its raw contacts. The result counts only rows
        // removed by the second delete, and is 0 without permission.
        int result = 0;
        if(PermissionUtils.hasContactsPermission(context)){
            resolver.delete(Contacts.CONTENT_URI, Contacts._ID + " =?",
                new String[] { "" + contactId });
            result = resolver.delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + " =?",
                new String[] { "" + contactId });
        }


        return result;
    }

    // 更新联系方式，包括号码更新
    public static long  updateContact(Context context,int contactId, ContentResolver resolver, ArrayList<String> phoneNumberList, String contactName) {
        // Returns -1 without permission. With zero or one number, it updates in place and returns
        // contactId; the phone update matches every phone row of the contact, and it adds none if
        // there are none. Example: ["a","b"] deletes the contact and returns insertContact's new
        // raw contact id.
        if(context!=null&&PermissionUtils.hasContactsPermission(context)){
            if (phoneNumberList.size() <= 1) {
                ContentValues values = new ContentValues();
                // The same selection serves both updates; only the mimetype argument differs.
                String where = Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
                values.put(StructuredName.GIVEN_NAME, "");
                values.put(StructuredName.DISPLAY_NAME, contactName);
                values.put(StructuredName.FAMILY_NAME, "");
                values.put(StructuredName.MIDDLE_NAME, "");

                resolver.update(
                    Data.CONTENT_URI,
                    values,
                    where,
                    new String[] { String.valueOf(contactId),
                        StructuredName.CONTENT_ITEM_TYPE });
                values.clear();
                if (phoneNumberList.size()>0){

                    values.put(Phone.NUMBER, phoneNumberList.get(0));
                }else {
                    values.put(Phone.NUMBER, "");
                }

                resolver.update(
                    Data.CONTENT_URI,
                    values,
                    where,
                    new String[] { String.valueOf(contactId),
                        Phone.CONTENT_ITEM_TYPE });
            } else {
                // phone.size() > 1则删除之后再进行添加
                deleteContact(context,contactId, resolver);
                return insertContact(context,resolver, phoneNumberList, contactName);
            }

            return contactId;
        }else{
            return -1;
        }



    }

    // 查询电话号码
    public static ArrayList<String> getPhoneNumbers(int contactId, ContentResolver resolver) {
        // contactId is concatenated into the selection. Numbers come back in provider order. A
        // null cursor yields an empty list.
        Cursor phoneNumbers = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
            Phone.CONTACT_ID + " = " + contactId, null, null);
        ArrayList<String> phone = new ArrayList<String>();
        if (phoneNumbers != null) {
            while (phoneNumbers.moveToNext()) {
                String number = CursorHelper.getStringColumn(phoneNumbers, Phone.NUMBER);
                if (!phone.contains(number)) { // 防止电话号码重复
                    phone.add(number);
                }
            }
            phoneNumbers.close();
        }
        return phone;
    }

    /**
     * The name argument goes into the "number" key and phone into "out_number". The two timestamps
     * come from separate clock reads, so they may differ. type must parse as an int, or CallLogDao
     * throws NumberFormatException. The inserted URI is discarded.
     */
    public static void insertCallLog(Context context, String name, String phone, String type) {
        Map<String, String> call = new HashMap<String, String>();
        call.put("type", type);
        call.put("number", name);
        call.put("out_number", phone);
        call.put("data", String.valueOf(System.currentTimeMillis()));
        call.put("data_start", String.valueOf(System.currentTimeMillis()));
        call.put("duration", "0");
        call.put("name", "");
        call.put("lookup", "");
        call.put("reserve1", "RESERVE1");
        call.put("reserve2", "RESERVE2");
        call.put("reserve3", "RESERVE3");

        CallLogDao.insertCallLog(context, call);
    }

    /**
     * newDuration must parse as a long. The boolean result of updateCallLog is ignored.
     */
    public static void updateCallLogDuration(Context context, String newDuration, long id){
        Map<String, String> value = new HashMap<String, String>();
        value.put("duration",newDuration);
        CallLogDao.updateCallLog(context,value,id);
    }

    /**
     * newDataStart must parse as a long.
     */
    public static void updateCallLogDataStart(Context context, String newDataStart, long id){
        Map<String, String> value = new HashMap<String, String>();
        value.put("data_start",newDataStart);
        CallLogDao.updateCallLog(context,value,id);
    }

    /**
     * newType must parse as an int.
     */
    public static void updateCallLogType(Context context, String newType, long id){
        Map<String, String> value = new HashMap<String, String>();
        value.put("type",newType);
        CallLogDao.updateCallLog(context,value,id);
    }

    // 获取上一条记录ID

    public static long getLastCallLogId(Context context) {
        // The first row of the _id-descending query holds the highest _id. The method returns 0
        // when the table is empty or the cursor is null, and getInt narrows the id to int range.
        long id = 0;

        Uri uri = CallLogDao.callLogUri;
        String sortOrder = CallLog.Calls._ID + " DESC"; // 降序排列
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        return id;
    }

    // 获取最后一条记录的号码
    public static String getLastCallNumber(Context context) {
        // Reads "number" from the highest-_id row. It returns null when the table is empty or the
        // cursor is null.
        String number = null;

        Uri uri = CallLogDao.callLogUri;
        String sortOrder = CallLog.Calls._ID + " DESC"; // 降序排列
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                number = cursor.getString(cursor.getColumnIndex("number"));
            }
            cursor.close();
        }

        return number;
    }

}
