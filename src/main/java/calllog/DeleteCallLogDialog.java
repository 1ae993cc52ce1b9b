/*
 * Confirmation dialog for clearing the call log. Accepting it shows a non-cancelable progress
 * dialog and posts message 0 to a handler. Message 0 deletes every row under the call log URI and
 * then posts message 1. Message 1 dismisses the progress dialog and sends the
 * "pref_key_delete_calllog_broadcast" broadcast through the owner activity. If that activity is
 * gone or finishing, the dialog is only dismissed and no broadcast is sent.
 */
package calllog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.calllog.CallLogDao;
import app.calls.CallResult;
import app.calls.CallsInitializer;

import call.free.international.phone.call.R;

public class DeleteCallLogDialog extends DialogFragment {

    Context context;
    ContentResolver resolver;
    ProgressDialog progressDialog;

    static {
        // Runs once, when the class is first loaded, before any dialog instance exists.
        CallsInitializer.init();
    }

    static CallResult getCallResult() {
        return null;
    }

    /**
     * Built without a looper argument, so it binds to the looper of the thread that constructs the
     * fragment, and both messages run there in order.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    progressDialog.show();
                    // The owner activity is stored on the progress dialog so that message 1 can
                    // reach it later.
                    progressDialog.setOwnerActivity(getActivity());
                    // A null selection matches every row, so the whole log is cleared.
                    resolver.delete(CallLogDao.callLogUri, null, null);
                    getCallResult();
                    // The follow-up runs as a separate message, after any messages already queued.
                    sendEmptyMessage(1);
                    break;
                case 1:
                    Activity mainActivity = progressDialog.getOwnerActivity();
                    // A missing, destroyed or finishing activity gets no broadcast, only the
                    // dismissal.
                    if (mainActivity == null || mainActivity.isDestroyed() || mainActivity.isFinishing() ){
                        if (progressDialog != null && progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        return;
                    }


                    if (progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    Intent intent = new Intent("pref_key_delete_calllog_broadcast");
                    mainActivity.sendBroadcast(intent);
                    break;
            }
        }
    };
    /**
     * Adds the dialog under the tag "deleteCallLog".
     */
    public static void show(FragmentManager fm) {
        DeleteCallLogDialog dialog = new DeleteCallLogDialog();
        dialog.show(fm, "deleteCallLog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured here, so resolver is set before the OK button can post message 0.
        resolver = getActivity().getContentResolver();
        context = getActivity().getApplicationContext();

        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.clear_call_log_dialog, null);
        TextView titletextView = layout.findViewById(R.id.clear_call_log_title);
        TextView tvContent = layout.findViewById(R.id.clear_call_log_content);
        TextView tvClose = layout.findViewById(R.id.clear_call_log_close);
        TextView tvOk = layout.findViewById(R.id.clear_call_log_ok);
        titletextView.setText(R.string.clearCallLogConfirmation_title);
        tvContent.setText(R.string.clearCallLogConfirmation);

        final Dialog dialog = new Dialog(getActivity(), R.style.add_blocklist_dialog);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Indeterminate and not cancelable; assigned before message 0 so the handler finds
                // it.
                progressDialog = ProgressDialog.show(getActivity(),getString(R.string.clearCallLogProgress_title),"",true,false);
                handler.sendEmptyMessage(0);
            }
        });
        return dialog;
    }
}
