/*
 * Stand-in for the URL routines of the application database (see stubs/ in the README):
 * FND_RUN_FUNCTION.get_run_function_url and FND_SSO_MANAGER.getLoginUrl. Both start from the
 * APPS_FRAMEWORK_AGENT profile of the session's FND_GLOBAL user, responsibility and application.
 * Texts (WebAppsContext):
 *   begin :1 := FND_RUN_FUNCTION.get_run_function_url(p_function_id => :2, p_resp_appl_id => :3,
 *         p_resp_id => :4, p_security_group_id => :5);end;
 *     :1 agent + "/OA_HTML/RF.jsp?function_id=...&resp_id=...&resp_appl_id=...&security_group_id=..."
 *     for a function of FND_FORM_FUNCTIONS; NULL for an unknown function.
 *   the getRecreateURL block (username := fnd_session_management.getid(PV_USERNAME, null);
 *   :2 := fnd_sso_manager.getLoginUrl(:3)):
 *     :2 agent + "/OA_HTML/AppsLogin?requestUrl=" + :3 URL-encoded (just the login page for NULL).
 */
package standin.blocks;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Map;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class WebUrls implements Block
{
    private static final String RECREATE = "DECLARE   username varchar2(100);  session_id number; BEGIN "
        + "  session_id := :1;  username := fnd_session_management.getid(fnd_session_management.PV_USERNAME, null);"
        + "  :2 := fnd_sso_manager.getLoginUrl(:3);END; ";
    private static final String[] RUN_PARAMS = { "p_function_id", "p_resp_appl_id", "p_resp_id", "p_security_group_id" };

    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        if (Plsql.normalize(sql).equals(Plsql.normalize(RECREATE))) {
            String url = b.string(3);
            try {
                b.out(2, agent(s) + "/OA_HTML/AppsLogin" + (url == null ? "" : "?requestUrl="
                                                            + URLEncoder.encode(url, "UTF-8")));
            }
            catch (UnsupportedEncodingException e) {
                throw new SQLException(e);
            }
            return true;
        }
        String st = Plsql.single(sql);
        String[] assign = st == null ? null : Plsql.assignment(st);
        String[] a = assign == null ? null : Plsql.call(assign[1], "fnd_run_function.get_run_function_url");
        if (a == null)
            return false;
        Map<String, String> p = Plsql.args(a, RUN_PARAMS);
        Integer function = b.integerValue(p.get("p_function_id"));
        String url = null;
        if (s.row("SELECT 1 FROM FND_FORM_FUNCTIONS WHERE FUNCTION_ID = ?", function) != null)
            url = agent(s) + "/OA_HTML/RF.jsp?function_id=" + function
                + "&resp_id=" + b.integerValue(p.get("p_resp_id"))
                + "&resp_appl_id=" + b.integerValue(p.get("p_resp_appl_id"))
                + "&security_group_id=" + b.integerValue(p.get("p_security_group_id"));
        b.out(Integer.parseInt(assign[0]), url);
        return true;
    }

    private static String agent(StandInSession s) throws SQLException
    {
        return ProfileValue.lookup(s, "APPS_FRAMEWORK_AGENT", s.getGlobal("USER_ID"), s.getGlobal("RESP_ID"),
                                   s.getGlobal("RESP_APPL_ID"));
    }
}
