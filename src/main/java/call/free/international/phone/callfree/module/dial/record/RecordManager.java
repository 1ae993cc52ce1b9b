/*
 * Downloads call recordings to local files with FileDownloader and reports state through
 * observable fields on each RecordInfo. download queues one task tagged with its RecordInfo,
 * writes to a temporary path, and adds the entry to downloadingMap. The listener built for each
 * download turns library callbacks into a progress percentage. On completion it moves the
 * temporary file to the complete path and sets the file size; on failure it only resets the
 * status. The singleton keeps the application context that path generation needs.
 */
package call.free.international.phone.callfree.module.dial.record;

import android.content.Context;
import android.text.TextUtils;

import call.free.international.phone.callfree.module.dial.record.bean.RecordInfo;
import call.free.international.phone.callfree.tools.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import permission.PermissionUtils;

public class RecordManager {
    private static RecordManager instance;
    private Context context;
    /**
     * Static map keyed by recording URL. An entry is added when a download is queued and removed
     * on completion or failure.
     */
    public static HashMap downloadingMap = new HashMap();

    private RecordManager(Context context) {
        // Keeps the application context, so the singleton never holds an Activity passed in.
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
     * completion sets it to 3, failure back to 1.
     */
    public void download(RecordInfo recordInfo) {
        boolean hasStoragePermission = PermissionUtils.hasStoragePermission(context);
        if (!hasStoragePermission) {
            return;
        }
        // Each call builds a fresh list, listener and queue set, so the listener's path field
        // belongs to this download alone.
        List<BaseDownloadTask> requestList = new ArrayList<>();
        FileDownloadListener downloadListener = createDownloadListener();
        FileDownloadQueueSet downloadQueue = new FileDownloadQueueSet(downloadListener);
        File file = new File(recordInfo.generateRecordTmpPath(context));
        // Force re-download overwrites any earlier temporary file. Six progress callbacks are
        // requested over the transfer.
        BaseDownloadTask downloadRequest = FileDownloader.
                getImpl().
                create(recordInfo.RecordingUrl)
                .setPath(file.getAbsolutePath())
                .setCallbackProgressTimes(6)
                .setForceReDownload(true)
                .setSyncCallback(false)
                .setTag(recordInfo);
        // The tag carries the RecordInfo, which every listener callback reads back with getTag.
        downloadRequest.asInQueueTask().enqueue();
        requestList.add(downloadRequest);
        if (requestList.size() <= 0) {
            return;
        }
        // A failed task is retried once before the error callback runs.
        downloadQueue.setAutoRetryTimes(1);
        downloadQueue.downloadTogether(requestList);
        downloadQueue.start();
        downloadingMap.put(recordInfo.RecordingUrl, recordInfo);
        recordInfo.download_status.set(2);
    }

    public FileDownloadListener createDownloadListener() {
        return new FileDownloadListener() {
            // Holds the first path reported by progress; completed and error clear it.
            private String path;

            @Override
            protected void completed(BaseDownloadTask request) {
                RecordInfo recordInfo = (RecordInfo) request.getTag();
                path = null;
                // Without a tag or a context, nothing is moved or updated.
                if (recordInfo == null || context == null) return;
                try {
                    File tmp_record = new File(recordInfo.generateRecordTmpPath(context));
                    File complete_record = new File(recordInfo.generateRecordCompletePath(context));
                    // The rename happens only if the temporary file exists, but the status and
                    // size are set either way. An exception before the map removal leaves the
                    // entry in place, and the exception is swallowed.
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
            protected void progress(BaseDownloadTask request, int done, int error) {
                if (TextUtils.isEmpty(path)) {
                    path = request.getPath();
                }
                // done and error hold bytes so far and total bytes. A zero total would divide by
                // zero, so that case is skipped. For example, 300 of 1200 gives 300*100/1200 = 25.
                // The long cast keeps done*100 from overflowing int on large files.
                if (error != 0) {
                    RecordInfo downloadInfo = (RecordInfo) request.getTag();
                    if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.RecordingUrl)) {
                        // Ignores callbacks whose path differs from the first one seen.
                        if (!TextUtils.equals(request.getPath(), path)) return;
                        downloadInfo.download_progress.set((int) (((long) done * 100) / error));
                    }
                }
            }

            // A failed download leaves the map and goes back to status 1, so it can be tapped again.
            @Override
            protected void error(BaseDownloadTask request, Throwable throwable) {
                path = null;
                RecordInfo recordInfo = (RecordInfo) request.getTag();
                if (recordInfo == null) return;
                downloadingMap.remove(recordInfo.RecordingUrl);
                recordInfo.download_status.set(1);
            }

            @Override
            protected void pending(BaseDownloadTask request, int max, int progress) {
            }

            @Override
            protected void warn(BaseDownloadTask request) {
            }

            @Override
            protected void paused(BaseDownloadTask request, int spped, int max) {

            }
        };
    }


}
