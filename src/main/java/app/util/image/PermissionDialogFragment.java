package app.util.image;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import call.free.international.phone.call.R;

/**
 * Tells the user that notifications are off. Its positive button hands the refusal to the
 * callback, which asks for the permission again or opens the settings; the other button only
 * closes the dialog.
 */
public class PermissionDialogFragment extends DialogFragment {

    public interface Callback {
        void onPermissionDenied();
    }

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notification_permission_title)
                .setMessage(R.string.notification_permission_message)
                .setPositiveButton(R.string.notification_permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onPermissionDenied();
                        }
                    }
                })
                .setNegativeButton(R.string.notification_permission_later, null)
                .create();
    }
}
