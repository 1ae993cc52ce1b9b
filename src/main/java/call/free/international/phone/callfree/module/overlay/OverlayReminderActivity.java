package call.free.international.phone.callfree.module.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import call.free.international.phone.call.R;

/**
 * A see-through hint shown over the system's overlay settings, telling the user to allow this
 * app to draw over other apps. A tap anywhere closes it.
 */
public class OverlayReminderActivity extends Activity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, OverlayReminderActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overlay_reminder_activity);
        findViewById(R.id.overlay_reminder_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
