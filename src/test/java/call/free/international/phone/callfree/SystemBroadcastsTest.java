package call.free.international.phone.callfree;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import call.free.international.phone.callfree.module.message.transaction.SmsReceiverService;
import call.free.international.phone.callfree.tools.AppPrefs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the system broadcasts to the app's manifest receivers: an incoming text, a package change. */
@RunWith(AppRunner.class)
public class SystemBroadcastsTest extends AppSession {
    private static final String COLOR_EMOJI = "com.emojifamily.emoji.keyboard.style.coloremoji";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A GSM SMS-DELIVER PDU as the radio hands it on: no SMSC, the sender's number, the text in UCS-2. */
    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.substring(1);
        pdu.write(0); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(digits.length());
        pdu.write(0x91); // international number, its digits in swapped pairs
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[]{0x12, 0x60, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7); // sent 2021-06-01 12:34:56 UTC
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /**
     * Hands the intent to each manifest receiver whose filter takes it, as the system does.
     * Robolectric's own broadcasts match manifest receivers on their actions alone, so an intent
     * with data (a package change) reaches none of them.
     */
    private void deliver(Intent intent) throws Exception {
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    @Test
    public void aTextDeliveredToTheAppLandsInItsInbox() {
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        deliver.putExtra("pdus", new Object[]{deliverPdu("+15550001111", "See you at eight")});
        deliver.putExtra("format", "3gpp");
        app.sendOrderedBroadcast(deliver, null);
        shadowOf(getMainLooper()).idle();

        Uri inbox = Uri.parse("content://com.prinono.callfree.sms/inbox");
        waitFor(() -> {
            serve(SmsReceiverService.class);
            try (Cursor rows = app.getContentResolver().query(inbox, null, null, null, null)) {
                return rows.getCount() > 0;
            }
        });
        try (Cursor rows = app.getContentResolver().query(inbox, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("+15550001111", rows.getString(rows.getColumnIndexOrThrow("address")));
            assertEquals("See you at eight", rows.getString(rows.getColumnIndexOrThrow("body")));
        }
    }

    @Test
    public void aStylePackageRemovedResetsTheEmojiStyleAndOneAddedRecordsItsVersion() throws Exception {
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putString2("kbd_emoji_style", "5");
        prefs.putInt2("emoji_one_style_version", 3);
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + COLOR_EMOJI)));
        assertEquals("0", prefs.getString("kbd_emoji_style", null));
        assertEquals(-1, prefs.getInt("emoji_one_style_version", -1));

        PackageInfo style = new PackageInfo();
        style.packageName = COLOR_EMOJI;
        style.versionCode = 7;
        shadowOf(app.getPackageManager()).installPackage(style);
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + COLOR_EMOJI)));
        assertEquals(7, prefs.getInt("emoji_one_style_version", 0));
    }

    @Test
    public void anUpdateOfTheChosenStylePackageKeepsTheEmojiStyle() throws Exception {
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putString2("kbd_emoji_style", "5");
        // An update: the system removes the old version, marked as replacing, then reports the new one.
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + COLOR_EMOJI))
                .putExtra(Intent.EXTRA_REPLACING, true));
        PackageInfo style = new PackageInfo();
        style.packageName = COLOR_EMOJI;
        style.versionCode = 8;
        shadowOf(app.getPackageManager()).installPackage(style);
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + COLOR_EMOJI)));
        assertEquals("5", prefs.getString("kbd_emoji_style", null));
        assertEquals(8, prefs.getInt("emoji_one_style_version", 0));
    }
}
