/*
 * Checks how URLTools signs URLs with the session's HMAC and verifies them. A URL gets an oamac
 * parameter computed over its last path segment and query, and verification recomputes it. The
 * request helper builds an HttpServletRequest proxy that answers the URI, the query string and
 * attributes, and throws for anything else. Without a session URLs are left unsigned and never
 * verify.
 */
package oracle.apps.fnd.common;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.apps.fnd.security.HMAC;
import org.junit.jupiter.api.Test;

/** URLs signed with the web session's MAC (J22). */
class WebURLToolsTest {

    /** A request for that URI and query that keeps its attributes. */
    private static HttpServletRequest request(String uri, String query) {
        // Each proxy keeps its own attribute map, which lets URLTools store a verdict on the
        // request object.
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest)Proxy.newProxyInstance(WebURLToolsTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
                switch (m.getName()) {
                case "getRequestURI": return uri;
                case "getQueryString": return query;
                case "getAttribute": return attributes.get(a[0]);
                case "setAttribute": attributes.put((String)a[0], a[1]); return null;
                default: throw new UnsupportedOperationException(m.getName());
                }
            });
    }

    @Test
    void signedUrlVerifiesAndChangedOneDoesNot() throws Exception {
        WebAppsContext ctx = new WebAppsContext(StandIn.dbcFile("STANDIN_WEB_URL"));
        assertEquals("/OA_HTML/p.jsp?a=1", URLTools.generateSecureURL("/OA_HTML/p.jsp?a=1", ctx)); // no session: unsigned
        assertFalse(URLTools.verifySecureURL("/OA_HTML/p.jsp?a=1", ctx));
        assertTrue(ctx.createSession("SYSADMIN"));

        String signed = URLTools.generateSecureURL("/OA_HTML/p.jsp?a=1&b=x%20y", ctx);
        assertTrue(signed.startsWith("/OA_HTML/p.jsp?a=1&b=x%20y&oamac="));
        assertTrue(URLTools.verifySecureURL(signed, ctx));
        // Changing a parameter fails verification, and so does dropping the oamac parameter.
        assertFalse(URLTools.verifySecureURL(signed.replace("a=1", "a=2"), ctx));
        assertFalse(URLTools.verifySecureURL("/OA_HTML/p.jsp?a=1", ctx));
        assertTrue(URLTools.verifySecureURL(URLTools.generateSecureURL(signed, ctx), ctx)); // re-signing replaces the MAC
        String rawPercent = URLTools.generateSecureURL("/OA_HTML/p.jsp?a=50%", ctx);      // undecodable: signed as it stands
        assertTrue(URLTools.verifySecureURL(rawPercent, ctx));
        assertEquals(URLTools.generateSecureURL("/x/p.jsp", ctx), URLTools.generateSecureURL("/y/p.jsp", ctx)
            .replace("/y/", "/x/"));                                                   // only the last segment is signed

        URL url = URLTools.generateSecureURL(new URL("http://standin.invalid/OA_HTML/p.jsp?a=1"), ctx);
        assertTrue(URLTools.verifySecureURL(url, ctx));

        HttpServletRequest request = request("/OA_HTML/p.jsp", "a=1");
        assertEquals("/OA_HTML/p.jsp?a=1", URLTools.getPath(request));
        String fromRequest = URLTools.generateSecureURL(request, ctx);
        // The signed path is split at its first '?' into URI and query, building a request the way
        // a browser would send it.
        int q = fromRequest.indexOf('?');
        HttpServletRequest good = request(fromRequest.substring(0, q), fromRequest.substring(q + 1));
        assertTrue(URLTools.verifySecureURL(good, ctx));
        HMAC stranger = new HMAC(0);
        stranger.setKey(new byte[32]);
        assertTrue(URLTools.validateMAC(good, stranger));  // the first verdict for a request is kept
        // The changed query is a new request object with no stored verdict, so it is checked
        // afresh and fails.
        HttpServletRequest changed = request("/OA_HTML/p.jsp", fromRequest.substring(q + 1).replace("a=1", "a=9"));
        assertFalse(URLTools.verifySecureURL(changed, ctx));

        // appendMAC and validateMAC also work on a bare HMAC taken from getHMAC. One extra
        // character at the end breaks the match, and a null context is refused with
        // IllegalArgumentException.
        HMAC hmac = URLTools.getHMAC(ctx);
        String appended = URLTools.appendMAC("/OA_HTML/q.jsp?z=2", hmac);
        assertTrue(URLTools.validateMAC(appended, hmac));
        assertFalse(URLTools.validateMAC(appended + "0", hmac));
        assertThrows(IllegalArgumentException.class, () -> URLTools.getHMAC(null));
    }
}
