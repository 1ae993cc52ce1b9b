/*
 * A list of ContactInfo recipients, built from several input shapes: strings, a
 * semicolon-delimited string, Parcelable URIs, or text tokenized by RecipientTokenizer. Every
 * factory skips empty addresses. getUniqueNumbers drops duplicate addresses in first-seen order,
 * and getAddresses and joinAddresses use it to produce a ";"-joined form. equals ignores order and
 * compares by size and containment, and hashCode uses only the size to stay consistent with that.
 */
package com.prinono.callfree.modules.msg.data;

import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.prinono.callfree.util.PhoneFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of ContactInfo objects.
 */
public class ContactList extends ArrayList<ContactInfo> {
    private static final long serialVersionUID = 1L;

    /**
     * Each non-empty recipient is looked up through ContactInfo.get with the same canBlock flag;
     * null entries are skipped by the isEmpty check.
     */
    public static ContactList fromIterable(Iterable<String> recipients, boolean canBlock) {
        ContactList list = new ContactList();
        for (String recipient : recipients) {
            if (!TextUtils.isEmpty(recipient)) {
                list.add(ContactInfo.get(recipient, canBlock));
            }
        }
        return list;
    }

    public String[] getAddresses() {
        return getUniqueNumbers(false);
    }

    public String joinAddresses() {
        return TextUtils.join(";", getAddresses());
    }

    /**
     * Order-insensitive. [a, b] equals [b, a], and a list of a different class returns false
     * through the caught ClassCastException.
     */
    @Override
    public boolean equals(Object o) {
        try {
            ContactList list = (ContactList) o;
            if (size() != list.size()) {
                return false;
            }
            for (ContactInfo info : this) {
                if (!list.contains(info)) {
                    return false;
                }
            }
        } catch (ClassCastException e) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // equals only guarantees matching sizes (e.g. [a, a] equals [a, b]), so the hash
        // depends on the size alone to stay consistent with it.
        return size();
    }

    // Builds a list from a semicolon separated string of numbers.
    public static ContactList fromDelimited(String delimited, boolean canBlock,
                                                 boolean handleUnknown) {
        ContactList list = new ContactList();
        // Empty pieces are skipped, so "111;;222;" gives two contacts.
        for (String number : delimited.split(";")) {
            if (!TextUtils.isEmpty(number)) {
                ContactInfo info = ContactInfo.get(number, canBlock);
                // With handleUnknown, the looked-up contact's number is overwritten with the raw
                // token from the string.
                if (handleUnknown)
                    info.setNumber(number);
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Every element is cast to Uri, and only "tel" URIs are added here by their scheme-specific
     * part. The result of ContactInfo.fromParcelables for the same array is then appended.
     */
    public static ContactList fromParcelables(Parcelable[] parcelables) {
        ContactList list = new ContactList();
        if (parcelables != null && parcelables.length > 0) {
            for (Parcelable p : parcelables) {
                Uri uri = (Uri) p;
                if ("tel".equals(uri.getScheme())) {
                    list.add(ContactInfo.get(uri.getSchemeSpecificPart(),
                            true /* canBlock */));
                }
            }
            List<ContactInfo> list1 = ContactInfo.fromParcelables(parcelables);
            if (list1 != null) {
                list.addAll(list1);
            }
        }
        return list;
    }

    /**
     * Builds a list from the name and address tokens found in the given text.
     */
    public static ContactList fromText(String vCard, boolean canBlock) {
        ContactList list = new ContactList();
        // Null tokens and tokens without an address are skipped. The token's name replaces the
        // name on the looked-up contact.
        for (RecipientTokenizer.Token maybe : RecipientTokenizer.tokenize(vCard)) {
            if (maybe != null && !TextUtils.isEmpty(maybe.address)) {
                ContactInfo info = ContactInfo.get(maybe.address, canBlock);
                info.setName(maybe.name);
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Unlike getAddresses, this keeps duplicates and order and formats each contact's number
     * through PhoneFormatter.
     */
    public String joinWith(String sp) {
        String[] formattedAddr = new String[size()];
        int i = 0;
        for (ContactInfo contact : this) {
            formattedAddr[i++] = PhoneFormatter.formatNumber(contact.getNumber());
        }
        return TextUtils.join(sp, formattedAddr);
    }

    /**
     * Stops at the first flagged contact; an empty list gives false.
     */
    public boolean hasAnyFlagged() {
        for (ContactInfo contact : this) {
            if (contact.isFlagged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty addresses are dropped, and repeats keep only their first position, so [a, b, a] yields
     * [a, b]. The contains check makes this quadratic in list size.
     */
    public String[] getUniqueNumbers(boolean cutNonDigits) {
        List<String> filteredNumbers = new ArrayList<String>();
        for (ContactInfo contact : this) {
            String dest = contact.getAddress();
            if (TextUtils.isEmpty(dest))
                continue;

            if (!filteredNumbers.contains(dest)) {
                filteredNumbers.add(dest);
            }
        }
        return filteredNumbers.toArray(new String[filteredNumbers.size()]);
    }
}
