package call.free.international.phone.callfree.module.widgets.pinnedlistview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an ExcludedContact from a Parcel (name and number only).
 */
class ExcludedContactCreator implements Parcelable.Creator<ExcludedContact> {
    @Override
    public ExcludedContact createFromParcel(Parcel source) {
        return new ExcludedContact(source);
    }

    @Override
    public ExcludedContact[] newArray(int size) {
        return new ExcludedContact[size];
    }
}
