/*
 * Carries the fields of one push message or update JSON and moves them between components through
 * a Parcel. Fields start null and are filled by direct assignment; writeToParcel writes them in a
 * fixed order, the Parcel constructor reads them back in that same order, and CREATOR is how
 * Android rebuilds an instance from the stream. Adding a field means adding it at the same
 * position in both methods, or every later field is read into the wrong slot.
 */
package call.free.international.phone.callfree.module.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields of a push message or of the remote "callfree_update" JSON. The KEY_ constants are the
 * keys in the FCM data map and in that JSON.
 */
public class PushData implements Parcelable {

    public static final String EXTRA_PUSH_DATA = "extra_push_data";

    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_URL = "url";
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_LINK_URL = "link_url";
    public static final String KEY_DOWNLOAD_URL = "download_url";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_FORCE_UPDATE = "force_update";
    public static final String KEY_THEME_ID = "theme_id";

    /**
     * Every field is a String, including versionCode and forceUpdate, so any numeric or boolean
     * meaning must be parsed by whoever reads it; all stay null until assigned.
     */
    public String id;
    public String title;
    public String content;
    public String url;
    public String packageName;
    public String imageUrl;
    public String linkUrl;
    public String downloadUrl;
    public String versionCode;
    public String versionName;
    public String forceUpdate;
    public String themeId;

    public PushData() {
    }

    /**
     * Reads exactly in the order writeToParcel writes. A null written with writeString comes back
     * as null, so unset fields survive the round trip.
     */
    protected PushData(Parcel in) {
        id = in.readString();
        title = in.readString();
        content = in.readString();
        url = in.readString();
        packageName = in.readString();
        imageUrl = in.readString();
        linkUrl = in.readString();
        downloadUrl = in.readString();
        versionCode = in.readString();
        versionName = in.readString();
        forceUpdate = in.readString();
        themeId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(url);
        dest.writeString(packageName);
        dest.writeString(imageUrl);
        dest.writeString(linkUrl);
        dest.writeString(downloadUrl);
        dest.writeString(versionCode);
        dest.writeString(versionName);
        dest.writeString(forceUpdate);
        dest.writeString(themeId);
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this through the public static field named CREATOR when unparcelling, so its
     * name and modifiers must stay as they are.
     */
    public static final Creator<PushData> CREATOR = new Creator<PushData>() {
        @Override
        public PushData createFromParcel(Parcel in) {
            return new PushData(in);
        }

        @Override
        public PushData[] newArray(int size) {
            return new PushData[size];
        }
    };
}
