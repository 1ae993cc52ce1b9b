package call.free.international.phone.callfree;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.main.MainActivity;
import call.free.international.phone.callfree.module.message.activity.ComposeMessageActivity;
import call.free.international.phone.callfree.module.message.transaction.SmsReceiverService;
import call.free.international.phone.callfree.module.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.ApiServer;
import server.Backend;

import static call.free.international.phone.callfree.AppSession.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Texts: a message typed in the compose screen goes out through the server. */
@RunWith(AppRunner.class)
public class TextsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SmsReceiverService> smsService;

    @BeforeClass
    public static void key() {
        setKey();
    }

    @Before
    public void setUp() throws Exception {
        start();
    }

    @After
    public void tearDown() {
        stop();
    }

    /** Runs the message service as the system runs it when the app starts it. */
    private void serveSmsService() {
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            if (SmsReceiverService.class.getName().equals(start.getComponent().getClassName())) {
                if (smsService == null) {
                    smsService = Robolectric.buildService(SmsReceiverService.class, start).create();
                }
                smsService.withIntent(start).startCommand(0, 1);
            }
        }
    }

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
            serveSmsService();
            return !ApiServer.getSentMessages().isEmpty();
        });
        Backend.SentSms sent = ApiServer.getSentMessages().get(0);
        assertEquals(User.getInstance().getUid(), sent.from);
        assertEquals("+12025550143", sent.to);
        assertEquals("Hello there", sent.body);
    }
}
