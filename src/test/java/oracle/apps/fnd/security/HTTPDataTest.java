/*
 * Checks that HTTPData encryption round-trips under a string key and under a SessionKey, and that
 * altered cipher bytes are detected. It also checks that no static CRC32 field is shared between
 * callers, that the URL and base64 codecs, including the translated base64 alphabet, round-trip,
 * and that a codec set on one instance wins over the named one.
 */
package oracle.apps.fnd.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HTTPDataTest {

    private static final SessionKey KEY = new PrivateKey("0123456789abcdef".getBytes(), true);

    @Test
    void encryptDecryptRoundTrips() throws Exception {
        String c = HTTPData.encrypt("key", "caf\u00e9 & co");
        // The string form of the cipher text holds none of the standard base64 characters '+', '/'
        // or '='.
        assertFalse(c.contains("+") || c.contains("/") || c.contains("="));
        assertEquals("caf\u00e9 & co", HTTPData.decrypt("key", c));
        assertEquals("x", HTTPData.decrypt(KEY, HTTPData.encrypt(KEY, "x")));
        byte[] raw = new HTTPData("data").encrypt(KEY).getBytes();
        assertEquals("data", new String(HTTPData.decrypt(KEY, raw), "UTF-8"));
        assertEquals("data", new HTTPData(raw).decrypt(KEY).toString());
    }

    @Test
    void tamperedCipherTextFailsItsCheck() throws Exception {
        byte[] raw = new HTTPData("a text longer than one block of the cipher").encrypt("key").getBytes();
        // Flipping one bit in a text longer than one cipher block must fail verification rather
        // than decode to altered text.
        raw[3] ^= 1;
        assertThrows(DataVerificationException.class, () -> HTTPData.decrypt("key", raw));
    }

    @Test
    void concurrentCallsShareNoChecksum() {
        // A static CRC32 field would be shared by concurrent calls, so any such field fails the
        // check and is named in the message.
        for (java.lang.reflect.Field f : HTTPData.class.getDeclaredFields())
            assertFalse(f.getType() == java.util.zip.CRC32.class
                        && java.lang.reflect.Modifier.isStatic(f.getModifiers()), f.getName());
    }

    @Test
    void urlAndBase64CodecsRoundTrip() throws Exception {
        HTTPData d = new HTTPData("\u00e9t\u00e9 a+b/c", null);
        // A null character set falls back to UTF-8.
        assertEquals("UTF-8", d.getCharacterSet());
        // Each é becomes its two UTF-8 bytes escaped, the space becomes '+', and a literal '+' or
        // '/' is escaped as %2b or %2f.
        assertEquals("%c3%a9t%c3%a9+a%2bb%2fc", d.encodeURL().toString());
        assertEquals("\u00e9t\u00e9 a+b/c", d.decode(HTTPData.URL).toString());
        assertEquals("Pz8-YQ~~", new HTTPData("???a").encode("base64").translateBase64().toString());
        assertEquals("???a", new HTTPData("Pz8-YQ~~").untranslateBase64().decodeBase64().toString());
        assertEquals("YQ", new HTTPData("a").encodeBase64().translateBase64(true).toString());
        assertEquals("a", new HTTPData("YQ").decode("BASE64").toString());
        // A bad hex escape and a trailing lone '%' both throw DataVerificationException.
        assertThrows(DataVerificationException.class, () -> new HTTPData("%zz").decodeURL());
        assertThrows(DataVerificationException.class, () -> new HTTPData("ab%").decodeURL());
    }

    @Test
    void instanceCodecOverridesTheRegistry() throws Exception {
        // The instance encoder is registered as "url" and still chosen for "URL", so codec names
        // match regardless of case.
        HTTPData d = new HTTPData("abc").setEncoder("url", data -> new byte[] {'x'});
        assertEquals("x", d.encode("URL").toString());
        // remove drops every occurrence of the given character from the data.
        assertEquals("ac", new HTTPData("abc").remove('b').toString());
    }
}
