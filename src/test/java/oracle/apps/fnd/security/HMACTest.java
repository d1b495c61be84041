/*
 * Checks HMAC digests for fixed key and message pairs in raw, base64 and native string form,
 * including the truncated 80-bit variant and a key longer than the hash block. It also checks that
 * keys shorter than 16 bytes, use before setKey or after destroy, and an unknown algorithm code
 * are refused.
 */
package oracle.apps.fnd.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class HMACTest {

    /**
     * Two lower-case hex digits per byte; a negative byte such as -1 prints as ff, not as a
     * sign-extended int.
     */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test
    void givesTheRfc2104Values() {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte)0x0b);
        HMAC h = new HMAC(HMAC.HMAC_MD5);
        h.setKey(key);
        assertEquals("9294727a3638bb1c13f48ef8158bfc9d", hex(h.getHMAC("Hi There")));
        assertEquals("kpRyejY4uxwT9I74FYv8nQ==", h.getHMAC("Hi There", Utils.BASE64));
        assertEquals(new String(h.getHMAC("Hi There")), h.getHMAC("Hi There", Utils.NATIVE));
        // The 80-bit variant gives the first 10 bytes of the full MD5 digest, as the shared prefix
        // shows.
        assertEquals("9294727a3638bb1c13f4", hex(HMAC.getHMAC(HMAC.HMAC_MD5_80, "Hi There", key)));
        byte[] longKey = new byte[80];
        Arrays.fill(longKey, (byte)0xaa);
        assertEquals("6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd", hex(HMAC.getHMAC(HMAC.HMAC_MD5,
            "Test Using Larger Than Block-Size Key - Hash Key First", longKey)));
    }

    @Test
    void refusesShortKeysAndUseAfterDestroy() {
        HMAC h = new HMAC(HMAC.HMAC_MD5_64);
        assertThrows(IllegalArgumentException.class, () -> h.setKey(new byte[15]));
        assertThrows(IllegalStateException.class, () -> h.getHMAC("x"));
        h.setKey(new byte[16]);
        // The 64-bit variant gives 8 bytes, and a 16-byte all-zero key passes the length check.
        assertEquals(8, h.getHMAC("x").length);
        h.destroy();
        assertThrows(IllegalStateException.class, () -> h.getHMAC("x"));
        assertThrows(IllegalArgumentException.class, () -> new HMAC(3));
    }
}
