package download;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

/**
 * Sets up the file downloader that fetches call recordings.
 */
public class Downloader {

    public static void init(Application application) {
        FileDownloader.setupOnApplicationOnCreate(application);
    }
}
