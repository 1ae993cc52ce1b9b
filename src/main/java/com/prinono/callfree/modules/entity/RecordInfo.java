/*
 * Stores one call recording as a LitePal row and also carries data-binding observables for showing
 * and playing that row in a list. The plain public fields hold the call's numbers, start time,
 * duration, price, identifier and recording URL. The observable fields hold per-item UI state such
 * as selection, edit mode, download progress and playback. The path helpers build local file
 * locations from RecordingUrl, and needDownloaded checks only the complete path.
 */
package com.prinono.callfree.modules.entity;

import android.content.Context;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableDouble;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.utils.AppUtils;

import java.io.File;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

@SuppressWarnings({"ALL", "WeakerAccess"})
public class RecordInfo extends LitePalSupport {
    public ObservableBoolean checked = new ObservableBoolean();
    public ObservableBoolean edit_status=new ObservableBoolean();
    public final ObservableInt download_status = new ObservableInt();
    public final ObservableInt download_progress = new ObservableInt();
    public final ObservableDouble file_size = new ObservableDouble();
    public final ObservableBoolean gone = new ObservableBoolean();
    public final ObservableField<String> display_nameObserver = new ObservableField<>();
    public final ObservableBoolean play_show = new ObservableBoolean();
    public final ObservableBoolean is_playing = new ObservableBoolean();
    public final ObservableInt play_progress = new ObservableInt();
    //UID
    public String uid = CommonUser.getCurrentUser().getUid();
    public String FromNum;
    public String ToNum;
    public long StartTime;
    public long RecordingDuration;
    public double RecordingPrice;
    // unique=true means a second row with the same CallUUID conflicts in the table.
    @Column(defaultValue = "unknown", unique = true)
    public String CallUUID;
    public String RecordingUrl;
    public String display_name;

    public String generateRecordCompletePath(Context context) {
        // Both path helpers use the "Record" folder name and RecordingUrl, so the complete and tmp
        // paths stay paired for one recording.
        return AppUtils.getCompletePath(context, "Record", RecordingUrl);
    }

    public String generateRecordTmpPath(Context context) {
        return AppUtils.getTmpPath(context, "Record", RecordingUrl);
    }
    // Returns true whenever the complete file is absent, even if a file already exists at the tmp
    // path.
    public boolean needDownloaded(Context context){
        File file=new File(generateRecordCompletePath(context));
        return !file.exists();
    }

}
