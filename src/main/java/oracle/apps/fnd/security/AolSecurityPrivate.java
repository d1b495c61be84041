package oracle.apps.fnd.security;

import java.security.MessageDigest;

/**
 * The encryption under AolSecurity. Every caller passes the key first and the data second.
 * Cipher text is upper-case hex of AES under the key text (Rijndael); failures give
 * strings that start with ZG_ENCRYPT_FAILED or DECRYPT_FAILED.
 */
class AolSecurityPrivate
{
    private static final String ZG_ENCRYPT_FAILED = "ZG_ENCRYPT_FAILED";
    private static final String DECRYPT_FAILED = "DECRYPT_FAILED";
    private static final char PAD = '\0';
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Encrypts data for a buffer of len bytes; data longer than the buffer fails. */
    static String encrypt(String key, String data, int len)
    {
        try {
            if (data.getBytes("UTF-8").length > len)
                return ZG_ENCRYPT_FAILED + "_TOO_LONG";
            return cipher(key, data);
        }
        catch (Exception e) {
            return ZG_ENCRYPT_FAILED;
        }
    }

    /** Clips or pads data to len characters, then encrypts it; decrypt drops the padding. */
    static String encrypt(String key, int len, String data)
    {
        try {
            StringBuffer buf = new StringBuffer(data.length() > len ? data.substring(0, len) : data);
            while (buf.length() < len)
                buf.append(PAD);
            return cipher(key, buf.toString());
        }
        catch (Exception e) {
            return ZG_ENCRYPT_FAILED;
        }
    }

    /** The clear text of either encrypt form; on failure null for aolUser, else a DECRYPT_FAILED marker. */
    static String decrypt(String key, String cipherText, boolean aolUser)
    {
        if (key == null || cipherText == null || cipherText.length() % 2 != 0)
            return aolUser ? null : DECRYPT_FAILED + "_BADINPUT";
        try {
            byte[] raw = new byte[cipherText.length() / 2];
            for (int i = 0; i < raw.length; i++)
                raw[i] = (byte)Integer.parseInt(cipherText.substring(2 * i, 2 * i + 2), 16);
            String clear = new String(Rijndael.getInstance(key).decrypt(raw), "UTF-8");
            int end = clear.length();
            while (end > 0 && clear.charAt(end - 1) == PAD)
                end--;
            return clear.substring(0, end);
        }
        catch (Exception e) {
            return aolUser ? null : DECRYPT_FAILED;
        }
    }

    /** Upper-case hex SHA-256 digest of the text. */
    static String hash(String text)
    {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
        }
        catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static String cipher(String key, String data) throws Exception
    {
        return hex(Rijndael.getInstance(key).encryptB(data.getBytes("UTF-8")));
    }

    private static String hex(byte[] b)
    {
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            out[2 * i] = HEX[(b[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[b[i] & 0xF];
        }
        return new String(out);
    }
}
