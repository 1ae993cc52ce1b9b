/*
 * An ArrayList of Contact, with factories that build it from URIs, stored recipient text, number
 * lists or a semicolon-separated string, skipping empty entries. Equality ignores order: two lists
 * are equal when their sizes match and each holds every element of the other. The hash is taken
 * from a set of the elements so that it agrees with that. getNumbers and toSemicolonString give
 * normalized numbers without repeats, while join formats every entry for display.
 */
package app.messaging;

import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.image.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A list of message recipients.
 */
public class RecipientList extends ArrayList<Contact> {

	private static final long serialVersionUID = 1L;

	public static RecipientList fromUris(final Parcelable[] recipientsUris) {
		RecipientList recipients = new RecipientList();

		if (recipientsUris != null && recipientsUris.length > 0) {
			// first, process the recipients with the tel: directly
			for (Parcelable p : recipientsUris) {
				// Every element must be a Uri; any other Parcelable fails this cast with
				// ClassCastException.
				Uri uri = (Uri) p;
				String scheme = uri.getScheme();
				// tel URIs are directly converted to recipients
				if ("tel".equals(scheme)) {
					recipients.add(Contact.create(uri.getSchemeSpecificPart(), true));
				}
			}
			// ...then the rest
			List<Contact> c = Contact.createFromUris(recipientsUris);
			if (c != null) {
				recipients.addAll(c);
			}
		}
		return recipients;
	}

	public static RecipientList fromStoredRecipients(final String storedRecipients, final boolean normalize) {
		RecipientList recipients = new RecipientList();

		for (RecipientParser.ParsedRecipient parsedRecipient : RecipientParser.parse(storedRecipients)) {
			// Null entries and entries without a number are skipped, so a name with no number is
			// dropped.
			if (parsedRecipient != null && !TextUtils.isEmpty(parsedRecipient.number)) {
				Contact contact = Contact.create(parsedRecipient.number, normalize);
				contact.setName(parsedRecipient.name);
				recipients.add(contact);
			}
		}
		return recipients;
	}

	public static RecipientList fromNumbers(final Iterable<String> numbers, final boolean normalize) {
		RecipientList recipients = new RecipientList();

		for (String address : numbers) {
			if (!TextUtils.isEmpty(address)) {
				recipients.add(Contact.create(address, normalize));
			}
		}
		return recipients;
	}

	/**
	 * @param list
	 *            semicolon separated list of address (most likely SMS) to compose list of Contacts
	 */
	public static RecipientList fromSemicolonList(final String list,
			final boolean normalize, final boolean keepOriginalText) {
		RecipientList result = new RecipientList();
		// list must not be null. Empty pieces are skipped: "a;;b;" splits into "a", "" and "b",
		// giving two recipients.
		for (String address : list.split(";")) {
			if (!TextUtils.isEmpty(address)) {
				Contact recipient = Contact.create(address, normalize);
				if (keepOriginalText) {
					recipient.setOriginalText(address);
				}
				result.add(recipient);
			}
		}
		return result;
	}

	@Override
	public boolean equals(final Object object) {
		// Order does not matter. Lists are equal when their sizes match and each contact in either
		// list is contained in the other. Objects of any other type are not equal.
		try {
			RecipientList recipientList = (RecipientList) object;
			if (recipientList == null || this.size() != recipientList.size()) {
				return false;
			}
			for (Contact self : this) {
				if (!recipientList.contains(self)) {
					return false;
				}
			}
			for (Contact other : recipientList) {
				if (!this.contains(other)) {
					return false;
				}
			}
			return true;
		} catch (final ClassCastException e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Built from a HashSet, so lists holding the same contacts in a different order hash
		// alike, as equals requires.
		return new HashSet<Contact>(this).hashCode();
	}

	public boolean hasAnyFlagged() {
		for (Contact person : this) {
			if (person.isFlagged()) {
				return true;
			}
		}
		return false;
	}

	public String join(final String delimiter) {
		String[] numbers = new String[this.size()];
		int i = 0;
		for (Contact recipient : this) {
			numbers[i] = PhoneNumberHelper.formatForDisplay(recipient.getNumber());
			i++;
		}
		return TextUtils.join(delimiter, numbers);
	}

	public String[] getNumbers() {
		return getUniqueNumbers(false);
	}

	public String[] getUniqueNumbers(boolean includeEmails) {
		List<String> numbers = new ArrayList<String>();
		for (Contact recipient : this) {
			String number = recipient.getNormalizedNumber();
			// Empty normalized numbers are dropped and repeats are kept once, in first-seen order.
			// Contacts normalizing to A, B and A give [A, B].
			if (!TextUtils.isEmpty(number) && !numbers.contains(number)) {
				numbers.add(number);
			}
		}
		return numbers.toArray(new String[numbers.size()]);
	}

	/**
	 * @return semicolon separated list of the recipients' numbers
	 */
	public String toSemicolonString() {
		return TextUtils.join(";", getNumbers());
	}
}
