/*
 * Starts a background scan in onCreate. The scan first looks through every other installed app's
 * "fonts" asset folder, then walks the external storage, building one DraftData per font.
 * onPostExecute hands the list to showFonts, which fills mFonts and the adapter in the same order,
 * so a list position picks the matching DraftData to return. onDestroy cancels the scan, which
 * checks for that between apps and folders and returns early.
 */
package call.free.international.phone.callfree.module.mine.fontpicker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.messaging.DraftData;
import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the fonts the message bubbles can use: .ttf/.otf assets under "fonts" of the installed
 * apps, and .ttf/.otf files on the storage. The chosen one goes back to FontSettingFragment as
 * the Serializable "font_item", a DraftData with threadId 4 (font of an app: body = package,
 * recipients = asset path) or 5 (font file: recipients = file path), and subject = its name.
 */
public class FontPickerActivity extends PermissionActivity {

    private static final int TYPE_FONT_FROM_APP = 4;
    private static final int TYPE_FONT_FROM_FILE = 5;
    /** How deep the storage is searched for font files. */
    private static final int MAX_DEPTH = 4;

    /**
     * Parallel to the adapter's rows: list position i is mFonts.get(i), which the click handler
     * relies on; the adapter itself holds only display names.
     */
    private final List<DraftData> mFonts = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mEmptyView;
    private FontScanTask mScanTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.font_picker_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.font_picker_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = findViewById(R.id.font_picker_list);
        mEmptyView = findViewById(R.id.font_picker_empty);
        listView.setEmptyView(mEmptyView);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("font_item", mFonts.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        mScanTask = new FontScanTask(getApplicationContext());
        // Runs on the thread pool, so the scan does not wait behind other AsyncTasks on the serial
        // executor.
        mScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScanTask != null) {
            // cancel(true) also interrupts the worker; after a cancel, onPostExecute is not
            // called, so showFonts never runs on a destroyed activity.
            mScanTask.cancel(true);
        }
    }

    private void showFonts(List<DraftData> fonts) {
        mFonts.clear();
        mFonts.addAll(fonts);
        mAdapter.clear();
        for (DraftData font : fonts) {
            mAdapter.add(font.subject);
        }
        mAdapter.notifyDataSetChanged();
        // The empty-view text is set only once a scan has finished, so it stands for a real empty
        // result rather than a scan still running.
        mEmptyView.setText(R.string.font_picker_empty);
    }

    private static boolean isFontName(String name) {
        String lower = name.toLowerCase(Locale.US);
        // Case is ignored, so "Font.TTF" counts; Locale.US keeps the lowering independent of the
        // device language.
        return lower.endsWith(".ttf") || lower.endsWith(".otf");
    }

    private static DraftData fontItem(int type, String name, String path, String packageName) {
        DraftData font = new DraftData();
        font.threadId = type;
        // Every caller passes a name that passed isFontName, so a dot exists; "Roboto-Bold.ttf"
        // becomes the display name "Roboto-Bold".
        font.subject = name.substring(0, name.lastIndexOf('.'));
        font.recipients = path;
        font.body = packageName;
        font.locked = false;
        return font;
    }

    private class FontScanTask extends AsyncTask<Void, Void, List<DraftData>> {
        private final Context mContext;

        FontScanTask(Context context) {
            mContext = context;
        }

        @Override
        protected List<DraftData> doInBackground(Void... params) {
            List<DraftData> fonts = new ArrayList<>();
            for (ApplicationInfo app : mContext.getPackageManager().getInstalledApplications(0)) {
                if (isCancelled()) {
                    return fonts;
                }
                // This app's own package is skipped, so its bundled fonts are not listed.
                if (app.packageName.equals(mContext.getPackageName())) {
                    continue;
                }
                try {
                    // CONTEXT_IGNORE_SECURITY lets another app's context be created so its asset
                    // manager can be read.
                    Context appContext = mContext.createPackageContext(app.packageName, Context.CONTEXT_IGNORE_SECURITY);
                    String[] assets = appContext.getAssets().list("fonts");
                    if (assets == null) {
                        continue;
                    }
                    for (String asset : assets) {
                        if (isFontName(asset)) {
                            // The stored path is relative to that app's assets, e.g.
                            // "fonts/Roboto-Bold.ttf", with the package kept in body.
                            fonts.add(fontItem(TYPE_FONT_FROM_APP, asset, "fonts/" + asset, app.packageName));
                        }
                    }
                } catch (Exception e) {
                    // An app that cannot be opened has no fonts to offer.
                }
            }
            // External storage is scanned after all apps, even when no app had fonts; a cancel
            // makes scanDir stop at its first check.
            scanDir(Environment.getExternalStorageDirectory(), 0, fonts);
            return fonts;
        }

        private void scanDir(File dir, int depth, List<DraftData> fonts) {
            // listFiles returns null for an unreadable path or a non-directory, which ends that
            // branch.
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null || isCancelled()) {
                return;
            }
            for (File file : files) {
                // Hidden entries, such as dot-folders, are skipped together with everything under
                // them.
                if (file.isHidden()) {
                    continue;
                }
                if (file.isDirectory()) {
                    // The root is depth 0, so folders down to depth 4 are listed: a font at
                    // root/a/b/c/d/x.ttf is found, one a level deeper is not.
                    if (depth < MAX_DEPTH) {
                        scanDir(file, depth + 1, fonts);
                    }
                } else if (isFontName(file.getName())) {
                    fonts.add(fontItem(TYPE_FONT_FROM_FILE, file.getName(), file.getAbsolutePath(), null));
                }
            }
        }

        @Override
        protected void onPostExecute(List<DraftData> fonts) {
            showFonts(fonts);
        }
    }
}
