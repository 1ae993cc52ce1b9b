/*
 * Lets the user browse the device's directory tree and see subfolders plus files filtered by
 * extension, with subfolders listed first. onCreate wires the list, an empty-state view and a
 * FileAdapter over the shared fileList, then reads the start directory, hidden-file flag and
 * extension list from intent extras. Each onResume rebuilds the list for currentDir.
 * refreshFileList fills fileList through ExtensionFilter, drops hidden entries unless they are
 * allowed, sorts with FileComparator and notifies the adapter, which renders that same list
 * object. Back navigation climbs one parent at a time and closes the activity once the starting
 * directory is reached.
 */
package call.free.international.phone.callfree.module.mine.ringtone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.internal.PermissionActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择文件的界面
 */
public class FilePickerActivity extends PermissionActivity {
    /**
     * Sets whether hidden files should be visible in the list or not
     */
    protected boolean showHiddenFiles = false;
    
    /**
     * The file extensions of files to display in the list
     */
    protected String[] acceptedExtensions;
    
    /**
     * The ArrayList of files which are displayed in the list
     */
    protected ArrayList<File> fileList;
    
    /**
     * The adapter for displaying the files
     */
    protected FileAdapter fileAdapter;
    
    /**
     * The directory which this list was opened to view
     */
    protected File initialDir;
    
    /**
     * The directory which is currently open
     */
    protected File currentDir;

    private ListView listView;

    /**
     * Built when the activity instance is constructed, but attached to the list only on the first
     * getListView call.
     */
    AdapterView.OnItemClickListener itemClickListener = new FilePickerItemClickListener(this);

    /**
     * Updates the list view to the current directory
     */
    protected void refreshFileList() {
        // Clears in place rather than replacing the list, because fileAdapter holds this same list
        // object and would otherwise keep showing stale entries.
        fileList.clear();
        ExtensionFilter filter = new ExtensionFilter(acceptedExtensions);
        // listFiles returns null when currentDir is not a readable directory; that case, like an
        // empty directory, leaves the list empty so the empty view shows.
        File[] files = currentDir.listFiles(filter);
        if (files != null && files.length > 0) {
            for (File f : files) {
                // Hidden entries are skipped unless showHiddenFiles was enabled through the intent
                // extra.
                if (f.isHidden() && !showHiddenFiles) {
                    // Do nothing
                } else {
                    fileList.add(f);
                }
            }
            // Sorting runs once after all entries are added; e.g. folder "Music" and files "b.mp3"
            // and "A.mp3" end up as Music, A.mp3, b.mp3.
            Collections.sort(fileList, new FileComparator());
        }
        // Runs even when nothing was found, so the cleared list is redrawn.
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Lazily finds the list view and registers the click listener only once; onCreate relies on
     * the first call here to assign listView before it sets the adapter on that field.
     */
    private ListView getListView() {
        if (listView == null) {
            listView = (ListView) findViewById(R.id.ringtone_file_picker_list);
            listView.setOnItemClickListener(itemClickListener);
        }
        return listView;
    }
    
    /**
     * If the current directory is the initial directory, the activity is finished.
     * Otherwise, the list moves to the parent directory.
     */
    @Override
    public void onBackPressed() {

        // Compares absolute path strings, not File identity; at the start directory back closes
        // the picker instead of climbing higher.
        if (initialDir.getAbsolutePath().equals(currentDir.getAbsolutePath())) {
            finish();
        } else if (currentDir.getParentFile() != null) {
            currentDir = currentDir.getParentFile();
            refreshFileList();
        } else {
            // Reached only at a directory with no parent that differs from the start directory.
            super.onBackPressed();
        }
    }

    /**
     * Accepts every directory so the user can keep navigating, and accepts files whose names end
     * with any listed suffix; a null or empty suffix array accepts all files. Matching is
     * case-sensitive: with {".mp3"}, "a.mp3" passes but "a.MP3" does not.
     */
    private class ExtensionFilter implements FilenameFilter {
        private String[] extensions;
        public ExtensionFilter(String[] extns) {
            extensions = extns;
        }
        public boolean accept(File dir, String name){
            if(new File(dir, name).isDirectory()){
                // Always accept directories
                return true;
            }
            if(extensions != null && extensions.length > 0){
                for(int i = 0; i < extensions.length; i++){
                    if(name.endsWith(extensions[i])){
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Orders directories before files and otherwise by name ignoring case; the same instance
     * compares as 0. An entry that is neither a file nor a directory is ordered only by its name.
     */
    private class FileComparator implements Comparator<File>{
        public int compare(File f1, File f2){


            if(f1 == f2){
                return 0;
            }
            if(f1.isDirectory() && f2.isFile()){
                // Show directories above files
                return -1;
            }
            if(f1.isFile() && f2.isDirectory()){
                // Show files below directories
                return 1;
            }

            return f1.getName().compareToIgnoreCase(
                    f2.getName());
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_file_picker_list_view);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added to the list's parent, since setEmptyView only
        // toggles visibility and needs the view to be in the hierarchy.
        View emptyView = inflater.inflate(R.layout.ringtone_file_picker_empty_view, null);

        ((ViewGroup) getListView().getParent()).addView(emptyView);
        getListView().setEmptyView(emptyView);

        // Defaults to the filesystem root when no start path is passed.
        currentDir = new File("/");
        initialDir = new File("/");
        fileList = new ArrayList<File>();
        fileAdapter = new FileAdapter(this, fileList);
        listView.setAdapter(fileAdapter);
        // An empty array makes ExtensionFilter accept every file unless the extension extra
        // replaces it.
        acceptedExtensions = new String[0];

        if(getIntent().hasExtra("file_path")){
            // Start and current directory come from the same path, so back navigation stops there.
            currentDir = new File(getIntent().getStringExtra("file_path"));
            initialDir = new File(getIntent().getStringExtra("file_path"));
        }
        if(getIntent().hasExtra("show_hidden_files")){
            showHiddenFiles = getIntent()
                    .getBooleanExtra("show_hidden_files", false);
        }
        if(getIntent().hasExtra("accepted_file_extensions")){
            ArrayList<String> collection = getIntent()
                    .getStringArrayListExtra("accepted_file_extensions");
            // The array is sized to the list, so toArray fills it instead of allocating another.
            acceptedExtensions = new String[collection.size()];
            acceptedExtensions = collection.toArray(acceptedExtensions);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Refreshing on each resume picks up changes made while the picker was in the background;
        // it depends on the fields set in onCreate.
        refreshFileList();
    }

    /**
     * Keeps the list object passed in, which is fileList, so edits made by refreshFileList appear
     * after notifyDataSetChanged.
     */
    private class FileAdapter extends ArrayAdapter<File>{
        private List<File> files;
        public FileAdapter(Context context, List<File> objects) {
            super(context, R.layout.ringtone_file_picker_list_item, android.R.id.text1, objects);
            files = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only its icon and text are reset below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.ringtone_file_picker_list_item, parent,
                        false);
            }
            File file = files.get(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.file_picker_image);
            TextView textView = (TextView) convertView.findViewById(R.id.file_picker_text);
            textView.setSingleLine(true);
            textView.setText(file.getName());
            // Anything that is not a plain file, including a directory, gets the folder icon.
            if (file.isFile()) {
                imageView.setImageResource(R.drawable.ic_file_gray);
            } else {
                imageView.setImageResource(R.drawable.ic_folder_gray);
            }
            return convertView;
        }
    }
}
