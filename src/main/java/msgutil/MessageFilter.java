package msgutil;

import android.text.TextUtils;
import android.util.Patterns;

import app.messaging.Contact;

/**
 * Which message senders may be added to the contacts: phone numbers and e-mail addresses, but not
 * automated senders whose number or name starts with a service mark such as '*', '%' or '$'.
 */
public final class MessageFilter {
    private MessageFilter() {
    }

    public static boolean canAddToContacts(Contact contact) {
        String number = contact.getNumber();
        if (TextUtils.isEmpty(number) || isSpecialChar(number.charAt(0))) {
            return false;
        }
        String name = contact.getName();
        if (!TextUtils.isEmpty(name) && isSpecialChar(name.charAt(0))) {
            return false;
        }
        return Patterns.PHONE.matcher(number).matches() || Patterns.EMAIL_ADDRESS.matcher(number).matches();
    }

    private static boolean isSpecialChar(char c) {
        return c == '*' || c == '%' || c == '$';
    }
}
