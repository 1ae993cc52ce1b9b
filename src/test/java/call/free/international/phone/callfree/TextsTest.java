package call.free.international.phone.callfree;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.transaction.SmsReceiverService;
import call.free.international.phone.callfree.module.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;
import server.Backend;

import static org.junit.Assert.assertEquals;

/** Texts: a message typed in the compose screen goes out through the server. */
@RunWith(AppRunner.class)
public class TextsTest extends AppSession {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aComposedTextIsSentThroughTheServerFromTheAccount() {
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
    }
}
