/*
 * Runs one web context end to end, from a DBC file named by the first argument: it checks one good
 * and one bad logon, creates a session and validates it by its cookie, reads a profile and a
 * message, round-trips a string through encryption, and checks a signed URL before and after its
 * query is altered. Each step prints its result, and the context is freed last.
 */
import oracle.apps.fnd.common.DBResourceStore;
import oracle.apps.fnd.common.URLTools;
import oracle.apps.fnd.common.WebAppsContext;
import oracle.apps.fnd.security.SessionManager;

/**
 * A caller's part: a web context from a DBC file, a logon, a web session, a profile and a
 * message, encryption under the session key and a signed URL.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // Without an argument the relative DBC path is resolved against the working directory.
        WebAppsContext ctx = new WebAppsContext(args.length > 0 ? args[0] : "example/standin.dbc");
        SessionManager sm = ctx.getSessionManager();
        System.out.println("SYSADMIN/WELCOME logs on: " + sm.validateLogin("SYSADMIN", "WELCOME"));
        System.out.println("SYSADMIN/WRONG logs on: " + sm.validateLogin("SYSADMIN", "WRONG"));

        // The cookie is read only after the session is created, and that cookie value is then
        // passed back to validateSession.
        System.out.println("session created: " + ctx.createSession("SYSADMIN"));
        String cookie = ctx.getSessionCookieValue();
        System.out.println("cookie " + ctx.getSessionCookieName() + "=" + cookie);
        System.out.println("session valid by its cookie: " + ctx.validateSession(cookie));

        System.out.println("profile ICX_LANGUAGE: " + ctx.getProfileStore().getProfile("ICX_LANGUAGE"));
        // The cast to DBResourceStore is needed to reach getResourceText; a context holding
        // another kind of resource store would throw ClassCastException here.
        System.out.println("message FND SQL_PLSQL_ERROR: "
            + ((DBResourceStore)ctx.getResourceStore()).getResourceText("FND", "SQL_PLSQL_ERROR"));

        String cipher = ctx.encrypt("a secret");
        System.out.println("encrypted: " + cipher + ", decrypted: " + ctx.decrypt(cipher));
        String url = URLTools.generateSecureURL("http://localhost/page?id=1", ctx);
        System.out.println("signed URL: " + url + ", verifies: " + URLTools.verifySecureURL(url, ctx));
        // The URL is altered after signing, so this checks the signature against a query it was
        // not made for.
        System.out.println("changed URL verifies: "
            + URLTools.verifySecureURL(url.replace("id=1", "id=2"), ctx));
        ctx.freeWebAppsContext();
    }
}
