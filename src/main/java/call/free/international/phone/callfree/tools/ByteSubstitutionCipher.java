/*
 * Decodes hex-encoded strings whose first 256 bytes form a permutation table. decodeString turns
 * the hex into bytes and checks the header with isPermutation. It inverts that header through
 * buildTable into the static substitutionTable, then maps each remaining byte through
 * applySubstitution. The table is static, so every caller, including the singleton from
 * getInstance, shares whichever table was built last.
 */
package call.free.international.phone.callfree.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ByteSubstitutionCipher {
    private static ByteSubstitutionCipher instance = null;
    static byte[] substitutionTable = new byte[256];
    static byte[] defaultTable = new byte[256];

    public static ByteSubstitutionCipher getInstance() {
        if (instance == null) {
            instance = new ByteSubstitutionCipher();
        }
        return instance;
    }

    /**
     * Accepts only digits and uppercase A to F, so callers must uppercase first; any other
     * character throws, and decodeString turns that into an empty result.
     */
    private static int hexDigitValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - 48;
        }
        if (c >= 'A' && c <= 'F') {
            return 10 + (c - 65);
        }
        throw new IllegalArgumentException();
    }

    /**
     * An odd-length string gets a leading zero, so "ABC" becomes "0ABC" and decodes to the two
     * bytes 0x0A and 0xBC; blank input yields null.
     */
    private static byte[] hexStringToBytes(String str) {
        if (isBlank(str)) {
            return null;
        }
        int length = str.length();
        if (length % 2 != 0) {
            str = "0" + str;
            length++;
        }
        char[] toCharArray = str.toUpperCase().toCharArray();
        byte[] bArr = new byte[(length >> 1)];
        for (int i2 = 0; i2 < length; i2 += 2) {
            bArr[i2 >> 1] = (byte) ((hexDigitValue(toCharArray[i2]) << 4) | hexDigitValue(toCharArray[i2 + 1]));
        }
        return bArr;
    }

    private static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        int length = str.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public byte[] applySubstitution(byte[] bArr) {
        // Indexes the table by the byte value plus 128, so byte -128 reads slot 0 and byte 127
        // reads slot 255.
        byte[] bArr2 = new byte[bArr.length];
        for (int i = 0; i < bArr.length; i++) {
            if (bArr[i] >= (byte) -128 && bArr[i] <= (byte) 127) {
                bArr2[i] = substitutionTable[bArr[i] + 128];
            }
        }
        return bArr2;
    }

    // The first 256 decoded bytes hold the permutation table; the rest is the payload.
    public String decodeString(String str) {
        try {
            // A null array from blank input makes this constructor throw, so blank input ends in
            // the empty-string return.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(hexStringToBytes(str));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            byteArrayInputStream.read(buffer, 0, 256);
            // If the header is not a permutation, the table built by an earlier call stays in use.
            if (isPermutation(buffer)) {
                buildTable(buffer);
            }
            while (true) {
                int read = byteArrayInputStream.read(buffer, 0, 1024);
                if (read != -1) {
                    // The whole buffer is substituted, but only the first read bytes are written,
                    // so stale bytes from an earlier pass never reach the output.
                    byteArrayOutputStream.write(applySubstitution(buffer), 0, read);
                } else {
                    // Bytes become text with the platform default charset.
                    String str3 = new String(byteArrayOutputStream.toByteArray());
                    byteArrayInputStream.close();
                    byteArrayOutputStream.close();
                    return str3;
                }
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Marks each value it sees, and any repeat returns false; 256 distinct values mean every byte
     * value appears exactly once. The array must hold at least 256 bytes.
     */
    public boolean isPermutation(byte[] bArr) {
        int[] iArr = new int[256];
        for (int i = 0; i < 256; i++) {
            if (iArr[bArr[i] + 128] == 500) {
                return false;
            }
            iArr[bArr[i] + 128] = 500;
        }
        return true;
    }

    /**
     * Inverts the permutation: if bArr[0] is 5, slot 133 gets -128, so applySubstitution later
     * maps byte 5 back to -128.
     */
    public void buildTable(byte[] bArr) {
        byte[] bArr2 = new byte[256];
        for (int i = 0; i < 256; i++) {
            if (bArr[i] >= (byte) -128 && bArr[i] <= (byte) 127) {
                bArr2[128 + bArr[i]] = (byte) (i - 128);
            }
        }
        substitutionTable = bArr2;
    }
}
