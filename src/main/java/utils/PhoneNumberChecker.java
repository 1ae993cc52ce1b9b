package utils;

/**
 * Tells SIP-style addresses ("user@host") from phone numbers.
 */
public final class PhoneNumberChecker {
    private PhoneNumberChecker() {
    }

    public static boolean isUriNumber(String number) {
        return number != null && (number.contains("@") || number.contains("%40"));
    }
}
