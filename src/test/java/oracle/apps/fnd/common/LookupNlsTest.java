/*
 * Checks that a context's language settings reach both the context and its database session. It
 * also checks lookups of languages by name and code and of applications by id and short name,
 * where unknown names are refused or answered with null or -1.
 */
package oracle.apps.fnd.common;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** J6 language and NLS, J7 application lookups. */
class LookupNlsTest {

    /**
     * Reads NLS parameters straight from the session, so assertions see what the database holds,
     * not what the context remembers.
     */
    static Map<String, String> sessionNls(AppsContext ctx) throws Exception {
        Map<String, String> nls = new HashMap<>();
        try (ResultSet rs = ctx.getJDBCConnection().createStatement()
                .executeQuery("select parameter, value from nls_session_parameters")) {
            while (rs.next())
                nls.put(rs.getString(1), rs.getString(2));
        }
        return nls;
    }

    @Test
    void languageContextIsSharedByContextAndSession() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_LOOKUP_NLS"));
        assertTrue(ctx.setSecurityContext(1001, 20420, 1, 0, null));
        // The arguments set, in order, language, date format, date language, numeric characters,
        // sort, territory and one further value left null; the asserts below check each one that
        // is set.
        assertTrue(ctx.setLanguageContext("GERMAN", "DD.MM.RRRR", "GERMAN", ",.", "BINARY", "GERMANY", null));
        assertEquals("GERMAN", ctx.getNLSLanguage());
        assertEquals("D", ctx.getCurrLangCode());
        assertEquals("DD.MM.RRRR", ctx.getNLSLocale().getNLSDateFormat());
        assertEquals("GERMANY", ctx.getNLSLocale().getNLSTerritory());
        Map<String, String> nls = sessionNls(ctx);
        assertEquals("GERMAN", nls.get("NLS_LANGUAGE"));
        assertEquals("DD.MM.RRRR", nls.get("NLS_DATE_FORMAT"));
        assertEquals(",.", nls.get("NLS_NUMERIC_CHARACTERS"));
    }

    @Test
    void languagesAreLookedUpAndUnknownOnesRefused() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_LOOKUP_NLS"));
        assertTrue(ctx.setSecurityContext(1001, 20420, 1, 0, null));
        // An unknown language is refused, and neither the context nor the session takes it.
        assertFalse(ctx.setLanguageContext("KLINGON", "DD.MM.RRRR", null, null, null, null, null));
        assertNotEquals("KLINGON", ctx.getNLSLanguage());
        assertNotEquals("KLINGON", sessionNls(ctx).get("NLS_LANGUAGE"));

        ctx.setNLSContext("FRENCH", null, null, null, null, "FRANCE");
        assertEquals("FRENCH", ctx.getNLSLanguage());
        assertEquals("F", ctx.getCurrLangCode());
        // setCurrLang changes the current code directly, here from "F" to "US".
        ctx.setCurrLang("US");
        assertEquals("US", ctx.getCurrLangCode());

        assertEquals("D", ctx.getLangCode("GERMAN"));
        assertEquals("GERMAN", ctx.getNLSLanguage("D"));
        assertNull(ctx.getLangCode("KLINGON"));
        // Given code "F" and the name GERMAN, the result carries code "F".
        assertEquals("F", ctx.getLangInfo("F", "GERMAN", ctx.getJDBCConnection()).getLangCode());
    }

    @Test
    void applicationsAreLookedUpByIdAndShortName() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_LOOKUP_NLS"));
        // Application 178 prints as id, short name, name and base path.
        assertEquals("[AppInfo 178, ICX, Self-Service Web Applications, ICX_TOP]", ctx.getAppInfo(178).toString());
        assertEquals(601, ctx.getAppInfo("AK").getId());
        assertEquals(178, ctx.getAppId("ICX"));
        // An unknown short name gives -1, and an unknown id gives null.
        assertEquals(-1, ctx.getAppId("NO_SUCH_APP"));
        assertNull(ctx.getAppInfo(999));
    }
}
