package call.free.international.phone.callfree.module.dial.record;

import android.content.Context;
import android.text.TextUtils;

import call.free.international.phone.callfree.module.dial.record.bean.RecordInfo;
import call.free.international.phone.callfree.tools.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import q6.a_2;
import q6.h_2;
import q6.l_2;
import q6.q_2;
import permission.PermissionUtils;

/**
 * Process-wide singleton that holds the application context, so no activity context is kept.
 */
public class RecordManager {
    private static RecordManager instance;
    private Context context;
    /**
     * Static map keyed by recording URL. An entry is added when a download is queued and removed
     * on completion.
     */
    public static HashMap downloadingMap = new HashMap();

    private RecordManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized static RecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecordManager(context);
        }
        return instance;
    }

    /**
     * Returns silently without storage permission. After queueing, download_status becomes 2;
     * completion sets it to 3.
     */
    public void download(RecordInfo recordInfo) {
        boolean hasStoragePermission = PermissionUtils.hasStoragePermission(context);
        if (!hasStoragePermission) {
            return;
        }
        List<a_2> requestList = new ArrayList<>();
        h_2 downloadListener = createDownloadListener();
        l_2 downloadQueue = new l_2(downloadListener);
        // Data goes to the temp path first, and completion renames it. A partial file therefore
        // never sits under the complete path.
        File file = new File(recordInfo.generateRecordTmpPath(context));
        a_2 downloadRequest = q_2.
                d().
                c(recordInfo.RecordingUrl)
                .B(file.getAbsolutePath())
                .y(6)
                .N(true)
                .f(false)
                .H(recordInfo);
        downloadRequest.k().a();
        requestList.add(downloadRequest);
        if (requestList.size() <= 0) {
            return;
        }
        downloadQueue.b(1);
        downloadQueue.a(requestList);
        downloadQueue.c();
        // The map and status change only after the queue call has run.
        downloadingMap.put(recordInfo.RecordingUrl, recordInfo);
        recordInfo.download_status.set(2);
    }

    public h_2 createDownloadListener() {
        return new h_2() {
            // Holds the first request path seen for progress. Completion and the throwable
            // callback reset it to null.
            private String path;

            // Renames temp to complete, drops the URL from the map, sets status 3 and stores the
            // size. Any exception silently skips the remaining steps.
            @Override
            protected void b(a_2 request) {
                RecordInfo recordInfo = (RecordInfo) request.getTag();
                path = null;
                if (recordInfo == null || context == null) return;
                try {
                    File tmp_record = new File(recordInfo.generateRecordTmpPath(context));
                    File complete_record = new File(recordInfo.generateRecordCompletePath(context));
                    if (tmp_record.exists()) {
                        tmp_record.renameTo(complete_record);
                    }
                    downloadingMap.remove(recordInfo.RecordingUrl);
                    recordInfo.download_status.set(3);
                    recordInfo.file_size.set(FileUtils.getFileSize(recordInfo.generateRecordCompletePath(context), 2));
                } catch (Exception e) {

                }
            }

            @Override
            protected void h(a_2 request, int done, int error) {
                // The first progress call fixes the path. Later calls for a different path are
                // ignored.
                if (TextUtils.isEmpty(path)) {
                    path = request.getPath();
                }
                // The nonzero check keeps the division below from dividing by zero.
                if (error != 0) {
                    RecordInfo downloadInfo = (RecordInfo) request.getTag();
                    if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.RecordingUrl)) {
                        if (!TextUtils.equals(request.getPath(), path)) return;
                        downloadInfo.download_progress.set((done * 100) / error);
                    }
                }
            }

            @Override
            protected void d(a_2 request, Throwable throwable) {
                path = null;
            }

            @Override
            protected void g(a_2 request, int max, int progress) {
            }

            @Override
            protected void k(a_2 request) {
            }

            @Override
            protected void f(a_2 request, int spped, int max) {

            }
        };
    }


}
