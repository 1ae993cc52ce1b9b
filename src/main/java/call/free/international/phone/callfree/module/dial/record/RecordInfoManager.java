/*
 * Stores call-recording entries in a LitePal database behind a lazily created singleton. Entries
 * are keyed by CallUUID. saveRecords upserts each entry, first using isDisplayNameEmpty to fall
 * back to the dialled number as the display name. Other methods delete by CallUUID or query by
 * uid. Database errors are logged or turned into defaults rather than thrown.
 */
package call.free.international.phone.callfree.module.dial.record;

import android.content.Context;
import android.text.TextUtils;

import call.free.international.phone.callfree.module.dial.record.bean.RecordInfo;
import call.free.international.phone.callfree.tools.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class RecordInfoManager {
    private static RecordInfoManager instance;
    private Context context;

    private RecordInfoManager(Context context) {
        // Keeps the application context, so the singleton never holds an Activity passed in.
        this.context = context.getApplicationContext();
    }

    public synchronized static RecordInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecordInfoManager(context);
        }
        return instance;
    }

    public void deleteRecords(List<RecordInfo> records) {
        // A single try wraps the whole loop, so one exception stops all remaining deletions.
        try {
            if (records == null) {
                return;
            }
            if (records.size() <= 0) {
                return;
            }
            for (RecordInfo entity : records) {
                LitePal.deleteAll(RecordInfo.class, "CallUUID = ?", entity.CallUUID);
            }
        } catch (Exception e) {
            LogUtils.logWarning("RecordInfoManager", e.toString());
        }

    }

    public List findRecordsByUid(String uid) {
        try {
            return LitePal.where("uid = ?", uid).find(RecordInfo.class);
        } catch (Exception e) {
            // Any query error yields an empty list instead of an exception.
            return new ArrayList();
        }

    }

    public void saveRecords(List<RecordInfo> records) {
        List<RecordInfo> records_copy = new ArrayList<>();
        if (records == null) {
            return;
        }
        if (records.size() <= 0) {
            return;
        }
        // The loop walks a copy rather than the caller's list.
        records_copy.addAll(records);
        for (RecordInfo record : records_copy) {
            try {
                // When the stored row is missing or unnamed, ToNum becomes the display name. Each
                // record has its own try, so one failure skips only that record.
                if (isDisplayNameEmpty(record.CallUUID)) {
                    record.display_name = record.ToNum;
                }
                // Updates rows with the same CallUUID, or inserts a new row when none match.
                record.saveOrUpdate("calluuid = ?", record.CallUUID);
            } catch (Exception e) {
                LogUtils.logWarning("RecordInfoManager", e.toString());
            }
        }
    }

    /**
     * Looks only at the first matching row. Returns true for no rows, a null result, an empty
     * name, or any query error.
     */
    public boolean isDisplayNameEmpty(String CallUUID) {
        try {
            List<RecordInfo> result = LitePal.where("calluuid = ?", CallUUID).find(RecordInfo.class);
            if (result == null) return true;
            if (result.size()>0) {
                if (TextUtils.isEmpty(result.get(0).display_name))
                    return true;
                else
                    return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return true;
        }

    }
}
