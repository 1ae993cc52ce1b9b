/*
 * Stores one call recording as a LitePal row and also serves as a data-binding item. The persisted
 * fields describe the call and its recording, and the constructor stamps the current user's uid.
 * The path helpers build local file paths from RecordingUrl, which needDownloaded uses to tell
 * whether the finished file already exists. The Observable fields after the persisted ones hold
 * view state for list and playback screens.
 */
package call.free.international.phone.callfree.module.dial.record.bean;

import android.content.Context;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableDouble;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;

import call.free.international.phone.callfree.module.user.User;
import call.free.international.phone.callfree.tools.CommonTools;

import java.io.File;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class RecordInfo extends LitePalSupport {
    /**
     * Unique column with a stored default, so no two rows may share a CallUUID value.
     */
    @Column(unique = true, defaultValue = "unknown")
    public String CallUUID;
    public long RecordingDuration;
    public String RecordingUrl;
    public String ToNum;
    public long StartTime;
    public String display_name;
    public String uid;

    /**
     * Each new instance takes whatever uid the User singleton holds at the moment it is
     * constructed.
     */
    public RecordInfo() {
        uid = User.getInstance().getUid();
    }

    public String generateRecordCompletePath(Context context) {
        return CommonTools.getMp3FilePath(context, "Record", RecordingUrl);
    }

    public String generateRecordTmpPath(Context context) {
        return CommonTools.getTempFilePath(context, "Record", RecordingUrl);
    }

    /**
     * True when no file exists at the complete path; a file at the temp path does not count, so a
     * partly fetched recording still reports that it needs downloading.
     */
    public boolean needDownloaded(Context context) {
        String filePath = generateRecordCompletePath(context);
        File file = new File(filePath);
        return !file.exists();
    }


    //ui



    public ObservableBoolean checked = new ObservableBoolean();
    public ObservableBoolean edit_status = new ObservableBoolean();
    public final ObservableInt download_status = new ObservableInt();
    public final ObservableInt download_progress = new ObservableInt();
    public final ObservableDouble file_size = new ObservableDouble();
    public final ObservableBoolean gone = new ObservableBoolean();
    public final ObservableField<String> display_nameObserver = new ObservableField<>();

    //play
    public final ObservableBoolean play_show = new ObservableBoolean();
    public final ObservableBoolean is_playing = new ObservableBoolean();
    public final ObservableInt play_progress = new ObservableInt();
}
