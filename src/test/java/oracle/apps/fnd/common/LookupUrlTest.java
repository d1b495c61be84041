/*
 * Checks how AppsContext and its URLUtils build web agent and help URLs from profile values and
 * database rows. The context helper logs in as user 1001 under a given responsibility with
 * language US, since both choose which agent profiles and help paths apply. Help viewer URLs map
 * an application short name to a help path, for example sqlgl to GL, pay to PER and CST to BOM.
 * The tests also show a help agent profile taking over for one responsibility, and null plus an
 * error-stack message when an agent profile is missing or malformed.
 */
package oracle.apps.fnd.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** J10: help and agent URLs. */
class LookupUrlTest {

    static final String SERVER = "http://standin.invalid:8000/";
    static final String HELP_AGENT = "http://help.standin.invalid:8000/OA_HTML/help?site=STANDIN";

    static AppsContext context(int respId, int respApplId) throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_LOOKUP_URL"));
        assertTrue(ctx.setSecurityContext(1001, respId, respApplId, 0, null));
        ctx.setCurrLang("US");
        return ctx;
    }

    @Test
    void helpUrlsAreBuiltFromProfilesAndTables() throws Exception {
        AppsContext ctx = context(20420, 1);
        URLUtils u = ctx.getURLUtils();
        assertEquals(SERVER + "OA_HTML/", u.jspAgent());
        assertEquals(SERVER + "pls/STANDIN/", u.plsqlAgent("APPS"));
        assertEquals(SERVER, u.webServer("FND"));
        String viewer = SERVER + "OA_HTML/jsp/fnd/fndhelp.jsp?dbc=" + ctx.getEnvStore().getEnv("DBC_FILE_PATH")
            + "&lang=US&root=FND:LIBRARY&path=US/";
        // In the viewer form the topic 'topic#sec' is written as @topic%23sec. With target TOC in
        // the next case the topic gets no leading @. Passing false and null in the third case
        // routes through the PL/SQL agent and fndgfm, and the raw '#' is kept.
        assertEquals(viewer + "GL/@topic%23sec", ctx.getURL("sqlgl", "topic#sec"));
        assertEquals(viewer + "PER/topic", ctx.getURL("pay", "topic", true, "TOC"));
        assertEquals(SERVER + "pls/STANDIN/fndgfm/fnd_help.get/US/BOM/@topic#sec", ctx.getURL("CST", "topic#sec", false, null));

        assertEquals(viewer + "FND/@FND_USER_PREFS", u.getHelpURL("FND", "FND_USER_PREFS"));
        // A form function's help target can differ from its name: ICX_HOME_AK resolves to
        // ICX_HOME_HELP, while ICX_HOME finds no help and gives null.
        assertEquals(viewer + "ICX/@ICX_HOME_HELP", u.getHelpURL("ICX", "ICX_HOME_AK"));
        assertNull(u.getHelpURL("ICX", "ICX_HOME"));
        try (java.sql.Statement st = ctx.getJDBCConnection().createStatement()) {
            // The inserted function carries the same region code as ICX_HOME_AK but has a bare
            // retainAM parameter in its call text, so the lookup must still reach the region.
            st.execute("INSERT INTO FND_FORM_FUNCTIONS VALUES (1009, 'ICX_HOME_AK_RETAIN', 178, 'JSP', "
                + "'OA.jsp?retainAM&akRegionCode=ICX_HOME_REGION&akRegionApplicationId=178', NULL, 'x', 'x')");
        }
        assertEquals(viewer + "ICX/@ICX_HOME_HELP", u.getHelpURL("ICX", "ICX_HOME_AK_RETAIN")); // a parameter without "="
    }

    @Test
    void theHelpAgentProfileIsReadForHelp() throws Exception {
        AppsContext ctx = context(20872, 178);
        URLUtils u = ctx.getURLUtils();
        // For responsibility 20872 the HELP agent comes from its own profile with a '/' appended,
        // while APPS still gives the shared PL/SQL agent. Help URLs then start from that agent,
        // and target TARGET adds mode=document.
        assertEquals(HELP_AGENT + "/", u.plsqlAgent("HELP"));
        assertEquals(SERVER + "pls/STANDIN/", u.plsqlAgent("APPS"));
        String help = HELP_AGENT + "&lang=US&root=FND:LIBRARY&path=US/AP/@x";
        assertEquals(help, ctx.getURL("SQLAP", "x"));
        assertEquals(help + "&mode=document", ctx.getURL("SQLAP", "x", false, "TARGET"));
    }

    @Test
    void missingOrMalformedAgentsGiveNull() throws Exception {
        AppsContext ctx = context(20420, 1);
        URLUtils u = ctx.getURLUtils();
        AppsProfileStore ps = (AppsProfileStore) ctx.getProfileStore();
        // An agent URL with no host is rejected: jspAgent gives null and puts
        // FND:AF_WCFG_BAD_AGENT_URL_FORMAT first on the error stack.
        ps.setProfile("APPS_SERVLET_AGENT", "http:///OA_HTML", null);
        assertNull(u.jspAgent());
        assertTrue(ctx.getErrorStack().toString().startsWith("FND:AF_WCFG_BAD_AGENT_URL_FORMAT"));
        // Clearing APPS_WEB_AGENT makes both webServer and getURL give null, and the failed
        // profile read is recorded on the error stack.
        ps.setProfile("APPS_WEB_AGENT", null, null);
        assertNull(u.webServer("FND"));
        assertNull(ctx.getURL("FND", "x"));
        assertTrue(ctx.getErrorStack().toString().contains("FND:PROFILES-CANNOT READ OPTION=APPS_WEB_AGENT"));
    }
}
