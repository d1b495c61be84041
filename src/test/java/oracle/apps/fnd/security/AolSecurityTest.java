/*
 * Checks AolSecurity's string encryption forms, which decrypt under the key given first, along
 * with its failure markers and its hash comparison. The three encrypt overloads differ in argument
 * order and in how they treat a length. decrypt accepts cipher text in either letter case.
 */
package oracle.apps.fnd.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AolSecurityTest {

    @Test
    void encryptFormsRoundTripUnderTheKeyGivenFirst() throws Exception {
        AolSecurity sec = new AolSecurity();
        String c1 = sec.encrypt("GUEST/ORACLE", "APPS");
        String c2 = sec.encrypt("key", "secret", 100);
        String c3 = sec.encrypt("key", 10, "secret");
        // Cipher text comes back in upper case, yet decrypt also reads it lower-cased; a wrong key
        // gives null.
        assertEquals(c1, c1.toUpperCase());
        assertEquals("APPS", sec.decrypt("GUEST/ORACLE", c1));
        assertEquals("secret", sec.decrypt("key", c2));
        assertEquals("secret", sec.decrypt("key", c3.toLowerCase()));
        assertEquals("secret", sec.URLDecrypt("key", sec.URLEncrypt("key", "secret")));
        assertNull(sec.decrypt("other", c2));
    }

    @Test
    void clipOrPadFormClipsLongText() {
        AolSecurity sec = new AolSecurity();
        // With length 3 the six-character input is clipped, so only abc comes back.
        assertEquals("abc", sec.decrypt("k", sec.encrypt("k", 3, "abcdef")));
    }

    @Test
    void badInputTooLongAndReusedKeyGiveMarkers() {
        AolSecurity sec = new AolSecurity();
        assertEquals("ZG_ENCRYPT_FAILED_BADINPUT", sec.encrypt(null, "x", 10));
        assertEquals("ZG_ENCRYPT_FAILED_BADINPUT", sec.encrypt("k", 10, null));
        // Text longer than the limit gives null rather than a marker, while a null key or null
        // text gives the BADINPUT marker.
        assertNull(sec.encrypt("k", "far too long", 4));
        String c = sec.encrypt("k", "data", 100);
        // Encrypting text that is already this form's cipher output is refused with the DOUBLE_ENC
        // marker, even under another key.
        assertEquals("ZG_ENCRYPT_FAILED_DOUBLE_ENC", sec.encrypt("x", c, 100));
        assertNull(sec.decryptAolUser("k", "ABC"));
        assertNull(sec.decrypt("k", "not hex!"));
    }

    @Test
    void hashAndCompareHash() {
        AolSecurity sec = new AolSecurity();
        String h = sec.hash("welcome");
        // compareHash answers with the strings T or F, and a change in letter case alone gives F.
        assertEquals("T", sec.compareHash("welcome", h));
        assertEquals("F", sec.compareHash("Welcome", h));
    }
}
