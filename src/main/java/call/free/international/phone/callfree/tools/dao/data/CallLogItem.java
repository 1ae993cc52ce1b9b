/*
 * Holds one call log entry in plain fields that start at defaults: -1 for the id and type, empty
 * strings for text and zero for the times. Setters overwrite a field as given, null included, but
 * only the start time, duration and number can be read back, plus an emptiness check on the
 * outgoing number; toString prints every field.
 */
package call.free.international.phone.callfree.tools.dao.data;

import android.text.TextUtils;

public class CallLogItem {

    /**
     * -1 stays until setId is called, so it marks an entry with no id assigned.
     */
    private long mId = -1;
    /**
     * -1 likewise marks a type that was never set.
     */
    private int mType = -1;
    private String mNumber = "";
    private String mOutNumber = "";
    private long mDate = 0;
    private long mDateStart = 0;
    private long mDuration = 0;
    private String mLookup = "";
    private String mName = "";
    private String mReserve1 = "";
    private String mReserve2 = "";
    private String mReserve3 = "";

    public long getDateStart() {
        return mDateStart;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getNumber() {
        return mNumber;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so an outgoing number set to null also
     * counts as empty.
     */
    public boolean isOutNumberEmpty() {
        return TextUtils.isEmpty(mOutNumber);
    }

    public void setDate(long date) {
        mDate = date;
    }

    public void setDateStart(long dateStart) {
        mDateStart = dateStart;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setLookup(String lookup) {
        mLookup = lookup;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void setOutNumber(String outNumber) {
        mOutNumber = outNumber;
    }

    public void setReserve1(String reserve1) {
        mReserve1 = reserve1;
    }

    public void setReserve2(String reserve2) {
        mReserve2 = reserve2;
    }

    public void setReserve3(String reserve3) {
        mReserve3 = reserve3;
    }

    public void setType(int type) {
        mType = type;
    }

    @Override
    public String toString() {
        // Lists all twelve fields, text fields in single quotes, so an empty string shows as ''
        // and a null as 'null'.
        return "CallLogItem{" +
                "mId=" + mId +
                ", mType=" + mType +
                ", mNumber='" + mNumber + '\'' +
                ", mOutNumber='" + mOutNumber + '\'' +
                ", mDate=" + mDate +
                ", mDateStart=" + mDateStart +
                ", mDuration=" + mDuration +
                ", mLookup='" + mLookup + '\'' +
                ", mName='" + mName + '\'' +
                ", mReserve1='" + mReserve1 + '\'' +
                ", mReserve2='" + mReserve2 + '\'' +
                ", mReserve3='" + mReserve3 + '\'' +
                '}';
    }
}
