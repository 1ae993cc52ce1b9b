package call.free.international.phone.callfree.module.widgets.pinnedlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only the name and phone are parceled. photoUri, the flags and photo data are lost when the
 * object is rebuilt from a Parcel.
 */
public class ExcludedContact implements Parcelable {
    public String name;
    public String number;
    public String photoUri;
    /** The contact's content URI and the name used for sorting (pinyin for Chinese names). */
    public Uri uri;
    public String sortName;
    public boolean checked = false;
    public boolean selected = false;

    private byte[] photoBytes;
    private BitmapDrawable photoDrawable;

    public void setPhoto(byte[] photoBytes) {
        this.photoBytes = photoBytes;
    }

    @Override
    public String toString() {
        return "ExcludedContact{" +
                "mContactName = " + name +
                "mContactPhone = " + number +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
       parcel.writeString(name);
       parcel.writeString(number);
    }

    public static final Creator<ExcludedContact> CREATOR = new ExcludedContactCreator();

    public ExcludedContact() {
    }


    public byte[] getPhoto() {
        return photoBytes;
    }

    /**
     * Decodes photoBytes once and caches the drawable. Later setPhoto calls do not replace a
     * drawable that is already cached. The default is returned only while no bytes exist.
     */
    public synchronized Drawable getPhotoDrawable(Context context, Drawable defaultDrawable) {
        if (photoDrawable == null && photoBytes != null) {
            Bitmap mBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            photoDrawable = new BitmapDrawable(context.getResources(), mBitmap);
        }
        if (photoDrawable != null) {
            return photoDrawable;
        }
        return defaultDrawable;
    }


    /**
     * Fields are read in the same order writeToParcel writes them.
     */
    ExcludedContact(Parcel source) {
        name = source.readString();
        number = source.readString();
    }
}
