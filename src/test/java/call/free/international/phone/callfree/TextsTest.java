package call.free.international.phone.callfree;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.transaction.SmsReceiverService;
import call.free.international.phone.callfree.module.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import server.ApiServer;
import server.Backend;

import static org.junit.Assert.assertEquals;

/** Texts: a message typed in the compose screen goes out through the server and is filed as sent. */
@RunWith(AppRunner.class)
@Config(shadows = TextsTest.AndroidBroadcasts.class)
public class TextsTest extends AppSession {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Broadcasts with the result code Android gives them: its ContextImpl.sendBroadcast starts each
     * one with RESULT_OK, where Robolectric starts it with 0; an ordered broadcast takes the code
     * given. The app files a sent text by that code (SmsReceiverManager hands it to
     * SmsReceiverService).
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class AndroidBroadcasts extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            sendOrderedBroadcast(intent, null, null, null, Activity.RESULT_OK, null, null);
        }
    }

    /** The bodies of the texts in one folder of the app's message store. */
    private String folder(String name) {
        StringBuilder bodies = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.prinono.callfree.sms/" + name),
                new String[]{"body"}, null, null, null)) {
            while (c.moveToNext()) {
                bodies.append(c.getString(0)).append(';');
            }
        }
        return bodies.toString();
    }

    @Test
    public void aComposedTextIsSentThroughTheServerFromTheAccountAndFiledAsSent() {
        ApiServer.putSmsRate("US", "1", "United States", "", 0, 0);
        open(MainActivity.class, new Intent());
        waitForLogin();
        ComposeMessageActivity compose = open(ComposeMessageActivity.class,
                ComposeMessageActivity.createComposeIntent(app, 0)).get();
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("+12025550143");
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("Hello there");
        compose.findViewById(R.id.send_button).performClick();

        waitFor(() -> {
            serve(SmsReceiverService.class);
            return !ApiServer.getSentMessages().isEmpty();
        });
        Backend.SentSms sent = ApiServer.getSentMessages().get(0);
        assertEquals(User.getInstance().getUid(), sent.from);
        assertEquals("+12025550143", sent.to);
        assertEquals("Hello there", sent.body);

        // The server's answer reaches SmsReceiverManager as MESSAGE_SENT, which files the text.
        waitFor(() -> {
            serve(SmsReceiverService.class);
            return !(folder("sent") + folder("failed")).isEmpty();
        });
        assertEquals("Hello there;", folder("sent"));
        assertEquals("", folder("failed"));
    }
}
