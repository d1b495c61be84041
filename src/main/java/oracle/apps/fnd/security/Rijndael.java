package oracle.apps.fnd.security;

import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (Rijndael) under a key made from a text or a session key: the AES key is the
 * SHA-256 digest of the key bytes. The JDK's cipher does the work.
 */
public class Rijndael
{
    private final SecretKeySpec mKey;

    private Rijndael(byte[] keyBytes) throws Exception
    {
        mKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyBytes), "AES");
    }

    public static Rijndael getInstance(String key) throws Exception
    {
        return new Rijndael(key.getBytes("UTF-8"));
    }

    public static Rijndael getInstance(SessionKey key) throws Exception
    {
        return new Rijndael(key.getBytes());
    }

    public byte[] encryptB(byte[] data) throws Exception
    {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
    }

    public byte[] decrypt(byte[] data) throws Exception
    {
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    private Cipher cipher(int mode) throws Exception
    {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, mKey);
        return c;
    }
}
