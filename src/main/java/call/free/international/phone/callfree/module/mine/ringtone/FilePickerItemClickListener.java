package call.free.international.phone.callfree.module.mine.ringtone;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/**
 * Row clicks of FilePickerActivity: a folder is opened in the list, a file is returned to the
 * caller under "file_path".
 */
class FilePickerItemClickListener implements AdapterView.OnItemClickListener {

    private final FilePickerActivity activity;

    FilePickerItemClickListener(FilePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = (File) parent.getItemAtPosition(position);
        if (file.isDirectory()) {
            activity.currentDir = file;
            activity.refreshFileList();
        } else {
            Intent result = new Intent();
            result.putExtra("file_path", file.getAbsolutePath());
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }
    }
}
