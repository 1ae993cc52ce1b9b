/*
 * File and asset helpers: reading a text asset, measuring a file or directory in a chosen unit,
 * and sharing a call recording through a chooser. getFileSize walks directories recursively and
 * rounds the total through formatFileSize. shareRecord picks a content URI or a file URI by API
 * level and starts the chooser through safeStartActivity. The public methods readAssetText,
 * getFileSize and shareRecord catch their own exceptions, so failures end as partial or empty
 * text, a size of 0, or no chooser.
 */
package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.dial.record.bean.RecordInfo;

import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class FileUtils {
    // Unit: 1 = B, 2 = KB, 3 = MB, 4 = GB; any other value yields 0.
    private static double formatFileSize(long bytes, int unit) {
        // A fixed '.' separator keeps the result parseable by Double.valueOf in every locale.
        NumberFormat decimalFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        // Units are binary: 1536 bytes with unit 2 is 1.5, formatted as "1.50" and parsed back as
        // 1.5.
        if (unit != 1) {
            if (unit != 2) {
                if (unit != 3) {
                    if (unit != 4) {
                        return 0.0d;
                    }
                    return Double.valueOf(decimalFormat.format(((double) bytes) / 1.073741824E9d)).doubleValue();
                }
                return Double.valueOf(decimalFormat.format(((double) bytes) / 1048576.0d)).doubleValue();
            }
            return Double.valueOf(decimalFormat.format(((double) bytes) / 1024.0d)).doubleValue();
        }
        return Double.valueOf(decimalFormat.format((double) bytes)).doubleValue();
    }

    /**
     * Each line is followed by a newline, the last one included; on failure the text read so far
     * is returned, and bytes decode with the platform default charset.
     */
    public static String readAssetText(Context context, String fileName) {
        String result = "";
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
            bufferedReader = new BufferedReader(inputStreamReader);
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                result = result + line + "\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static double getFileSize(String path, int unit) {
        File file = new File(path);
        long size = 0;
        try {
            if (file.isDirectory()) {
                // listFiles returns null for an unreadable directory; the resulting exception is
                // caught here and the size stays 0.
                size = getDirectorySize(file);
            } else {
                size = getSingleFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // LogUtils methods have empty bodies, so these warnings are never recorded.
            LogUtils.logWarning("获取文件大小", "获取失败!");
        }
        return formatFileSize(size, unit);
    }

    /**
     * A missing file counts as 0 bytes instead of failing.
     */
    private static long getSingleFileSize(File file) {
        if (file.exists()) {
            return file.length();
        }
        LogUtils.logWarning("获取文件大小", "文件不存在!");
        return 0;
    }

    private static long getDirectorySize(File file) {
        long size = 0;
        for (File child : file.listFiles()) {
            // Recursion follows subdirectories to any depth and sums their file lengths.
            size += child.isDirectory() ? getDirectorySize(child) : getSingleFileSize(child);
        }
        return size;
    }

    public static void shareRecord(RecordInfo recordInfo, Context context) {
        try {
            File file = new File(recordInfo.generateRecordCompletePath(context));
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            // On API 24 and later a file URI shared with another app can raise
            // FileUriExposedException, so a FileProvider content URI with a read grant is used;
            // the authority must match the provider declared in the manifest.
            if (Build.VERSION.SDK_INT >= 24) {
                // FLAG_GRANT_READ_URI_PERMISSION
                intent.setFlags(1);
                intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(context, "call.free.international.phone.call.fileProvider", file));
            } else {
                // FLAG_ACTIVITY_NEW_TASK
                intent.setFlags(268435456);
                intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
            }
            intent.setType("audio/*");
            safeStartActivity(context, Intent.createChooser(intent, context.getResources().getString(R.string.action_share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void safeStartActivity(Context context, Intent intent) {
        // Logs a fixed marker before starting; a null intent does nothing.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
