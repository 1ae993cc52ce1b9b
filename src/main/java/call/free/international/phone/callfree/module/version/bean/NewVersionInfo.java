/*
 * Holds a store version's code, name and release notes and passes them through a Parcel. The write
 * and read order must be the same in both methods: int, then string, then string.
 */
package call.free.international.phone.callfree.module.version.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The newest version in the store, read from the remote "json_app_version_in_store" JSON.
 * whatsNew holds ';'-separated lines.
 */
public class NewVersionInfo implements Parcelable {

    /**
     * Stays 0 until setVersionCode is called.
     */
    private int versionCode;
    private String versionName;
    private String whatsNew;

    public NewVersionInfo() {
    }

    /**
     * Must read in the same order as writeToParcel; a mismatch shifts values into the wrong
     * fields.
     */
    protected NewVersionInfo(Parcel in) {
        versionCode = in.readInt();
        versionName = in.readString();
        whatsNew = in.readString();
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public void setWhatsNew(String whatsNew) {
        this.whatsNew = whatsNew;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(whatsNew);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<NewVersionInfo> CREATOR = new Creator<NewVersionInfo>() {
        @Override
        public NewVersionInfo createFromParcel(Parcel in) {
            return new NewVersionInfo(in);
        }

        @Override
        public NewVersionInfo[] newArray(int size) {
            return new NewVersionInfo[size];
        }
    };
}
