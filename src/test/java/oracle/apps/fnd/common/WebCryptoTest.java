/*
 * Checks encryption and MACs keyed from a WebAppsContext's session. Before a session exists no MAC
 * or crypto context is available. After createSession the encryption and MAC keys are also exposed
 * as session strings. A second context that validates the same cookie gets the same keys, so data
 * encrypted or signed by one is decrypted or verified by the other. Another session's keys,
 * altered data and malformed input are refused.
 */
package oracle.apps.fnd.common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Encryption and MACs under the web session's keys (J21). */
class WebCryptoTest {

    private static WebAppsContext context() throws Exception {
        return new WebAppsContext(StandIn.dbcFile("STANDIN_WEB_CRYPTO"));
    }

    @Test
    void roundTripsUnderTheSessionKeys() throws Exception {
        WebAppsContext ctx = context();
        assertNull(ctx.getSessionMAC());
        assertNull(ctx.getCryptoContext());
        assertTrue(ctx.createSession("SYSADMIN"));
        // The encryption key is 32 bytes, and the session's string form gives the same bytes back.
        assertEquals(32, ctx.getEncKey().length);
        assertArrayEquals(ctx.getEncKey(), ctx.getSessionEncKey().getBytes());
        assertArrayEquals(ctx.getMacKey(), ctx.getSessionMACKey().getBytes());
        assertNotNull(ctx.getCryptoContext());

        // a context validated on the same session gets the same keys
        WebAppsContext other = context();
        assertTrue(other.validateSession(ctx.getSessionCookieValue()));
        assertArrayEquals(ctx.getEncKey(), other.getEncKey());
        String cipher = ctx.encrypt("user=1001&resp=20420");
        assertNotEquals("user=1001&resp=20420", cipher);
        assertEquals("user=1001&resp=20420", other.decrypt(cipher));
        byte[] clear = "bytes".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(clear, other.decrypt(ctx.encrypt(clear)));
        String mac = ctx.computeMAC("data");
        assertEquals(24, mac.length());
        assertTrue(other.validateMAC("data", mac));
        // The in-line form carries the data together with its MAC, so validateMACInLine needs no
        // separate data argument.
        assertTrue(other.validateMACInLine(ctx.computeMACInLine("data")));
        // getSessionMAC gives the same object on repeated calls.
        assertSame(other.getSessionMAC(), other.getSessionMAC());
    }

    @Test
    void anotherSessionOrChangedDataFails() throws Exception {
        WebAppsContext ctx = context();
        assertTrue(ctx.createSession("SYSADMIN"));
        WebAppsContext stranger = context();
        assertTrue(stranger.createSession("SYSADMIN"));
        assertFalse(stranger.validateMAC("data", ctx.computeMAC("data")));
        assertFalse(ctx.validateMAC("date", ctx.computeMAC("data")));
        assertFalse(ctx.validateMAC("data", null));
        assertFalse(ctx.validateMACInLine("short"));
        assertFalse(ctx.validateMACInLine(ctx.computeMACInLine("data").replace("data", "dada")));
        String cipher = ctx.encrypt("secret");
        String other;
        // Decrypting under another session's key may throw or give other text. Either way it must
        // not give the plaintext, so an exception is counted as null.
        try {
            other = stranger.decrypt(cipher);
        } catch (Exception e) {
            other = null;
        }
        assertNotEquals("secret", other);
        // Null input gives null for both string encryption and byte decryption.
        assertNull(ctx.encrypt((String)null));
        assertNull(ctx.decrypt((byte[])null));
    }
}
