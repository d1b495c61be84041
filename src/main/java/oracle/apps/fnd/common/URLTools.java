package oracle.apps.fnd.common;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;

import oracle.apps.fnd.security.HMAC;
import oracle.apps.fnd.security.Utils;

public class URLTools{
    public static final String RCS_ID = "$Header: URLTools.java 115.8 2004/06/29 19:37:35 jdoe ship $";
    public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.common");
    
    private static final boolean 		    DEBUG = false;
    private static PrintStream 			    dbg 	= System.out;
    /**
     * Prepares a secure URL.
     * @param request the HttpServletRequest that will get this URL.
     * @param ctx a given context.
     * @return a String representing the url with MAC added.
     */
    public static String generateSecureURL(final HttpServletRequest request, 
                                           final WebAppsContext ctx) {
        return generateSecureURL(getPath(request),ctx);
    }
    /**
     * Prepares a secure URL.
     * @param input a URL with/out a query string.
     * @param ctx a given context.
     * @return a URL representing the url with MAC added.
     * @exception MalformedURLException <code>input</code> cannot be parsed as a URL.
     */
    public static URL generateSecureURL(final URL input, 
                                        final WebAppsContext ctx) throws MalformedURLException {
        
        return new URL(input, generateSecureURL(input.toString(),ctx));     
    }
    
    /**
     * Prepares a secure URL.
     * @param input a String representing the URL to secure.
     * @param ctx a given context.
     * @return a String representing a secure version of <code>input</code>
     */
    public static String generateSecureURL(final String input, final WebAppsContext ctx){
        return generateSecureURL(input ,getHMAC(ctx), ctx);
    }
    
    /**
     * Replaces any oamac parameter with one computed over the last path segment and the query, in
     * decoded form. A null input or a null hmac returns the input unchanged. For example,
     * "/OA_HTML/p.jsp?a=1" becomes "/OA_HTML/p.jsp?a=1&oamac=" followed by the MAC, and "/x/p.jsp"
     * becomes "/x/p.jsp?oamac=" followed by the MAC.
     */
    private static String generateSecureURL(final String input, final HMAC hmac, final WebAppsContext ctx){
        if( (input==null) ||  (hmac==null) )
            return input;

        final int beforeQMark = input.indexOf("?");
        final int queryIdx = (beforeQMark==-1)? input.length() : beforeQMark;
        // Only a slash before the "?" counts, so slashes inside parameter values stay in the
        // signed part. With no slash at all, start is -1 and the whole input is signed.
        final int start = input.substring(0,queryIdx).lastIndexOf("/");

        final String query = input.substring(start+1);
        final int macIdx = query.lastIndexOf("&oamac=");
        // The last "&oamac=" wins over any "?oamac=", the same order verifySecureURL uses to find
        // the MAC.
        final int realMACIdx = (macIdx==-1)? query.lastIndexOf("?oamac=") : macIdx;

        String strippedQuery ;
        
        // strip any existing oamac parameter, keeping the parameters that follow it
        if(realMACIdx==-1)
            strippedQuery=query;
        else{
            // The separator before oamac is kept so that a following parameter takes its place:
            // "p.jsp?oamac=X&b=2" becomes "p.jsp?b=2", while "p.jsp?a=1&oamac=X" becomes
            // "p.jsp?a=1".
            final char qc = query.charAt(realMACIdx);
            // 7 is the length of both "&oamac=" and "?oamac=".
            final String oamacSubStr = query.substring(realMACIdx + 7);
            strippedQuery = query.substring(0, realMACIdx);
            final int ampIndex = oamacSubStr.indexOf("&");
            if(ampIndex != -1)
               strippedQuery += qc + oamacSubStr.substring(ampIndex + 1);
        }
        
        // This is only a capacity hint; the buffer grows if the result is longer.
        final int len = start+strippedQuery.length()+32;

        final StringBuffer buf = new StringBuffer(len);

        // verifySecureURL decodes the received query the same way, so both sides must keep using
        // decode, the same context encoding and the same second argument to getHMAC. If decoding
        // fails, the raw text is signed instead.
        String decodeQuery = decode(ctx, strippedQuery);
        if(decodeQuery==null)
            decodeQuery = strippedQuery;

        return buf.append(input.substring(0,start+1))
                .append(strippedQuery)
                .append( (strippedQuery.indexOf('?')==-1)? '?':'&')
                .append("oamac=")
                .append(hmac.getHMAC(decodeQuery, Utils.BASE64))
                .toString();

    }   

    /**
	 * Creates a secure URL using the given HMAC object.
	 */
    public static String appendMAC(final String input, final HMAC hmac) {
        // With no context, decode falls back to the file.encoding system property.
        return generateSecureURL(input,hmac,null);
    }
        
    /**
	 * Returns the session HMAC of the given context.
	 */ 
    public static HMAC getHMAC( final WebAppsContext ctx) {
        // A null context is refused with IllegalArgumentException; a context without a session MAC
        // instead leaves URLs unsigned.
        if(ctx == null)
            throw new IllegalArgumentException("ctx must not be null.");  

        return ctx.getSessionMAC();
    }
    
    /**
	 * Verifies if the given secure URL is valid and matches the HMAC stored in the <code>request</code>.
     * The result is cached before returning. 
	 */    
    public static boolean verifySecureURL( final HttpServletRequest request, final WebAppsContext ctx ){
        return verifySecureURL(request, getHMAC( ctx), ctx );
    }

    /**
     * The first result for a request is stored in the URL_MAC_CHECK attribute and returned on
     * later calls, even when a different hmac is passed. A null request or a null hmac gives
     * false; the attribute is set only when the request is non-null.
     */
    private static boolean verifySecureURL( final HttpServletRequest request, final HMAC hmac, final WebAppsContext ctx ){
        if( request==null ||  (hmac==null) ) {
            setURLMACCheck( request, false);
            return false;
        }
        
        /* check whether this http request has already been verified */
        Boolean bool = (Boolean) request.getAttribute(URL_MAC_CHECK);
        if( bool !=null )
            return bool.booleanValue();
        else {
            bool = Boolean.valueOf( verifySecureURL( getPath(request), hmac, ctx) );
            setURLMACCheck( request, bool.booleanValue() );
        }
        return bool.booleanValue();
    }
    
    /**
	 * Verifies if a given URL is secure.
	 */
    public static boolean verifySecureURL(final URL input, final WebAppsContext ctx) {
        return verifySecureURL(input.toString(), ctx);
    }
    
    /**
	 * Verifies if a given URL is secure.
	 */
    public static boolean verifySecureURL(final String input, final WebAppsContext ctx) {
        return verifySecureURL(input, getHMAC(ctx), ctx);
    }
	
    /**
     * Everything after "oamac=" is compared as the MAC, so that parameter must come last, which is
     * where generateSecureURL puts it. For example, "/a/p.jsp?x=1&oamac=ABC" signs "p.jsp?x=1" and
     * compares against "ABC".
     */
    private static boolean verifySecureURL(final String input, final HMAC hmac, final WebAppsContext ctx) {
        if( (input==null) || (hmac==null) )
            return false;
        
        final int beforeQMark = input.indexOf("?");
        final int queryIdx = (beforeQMark==-1)? input.length() : beforeQMark;     
        
        final int macIdxA = input.lastIndexOf("&oamac=");
        final int macIdxB = input.lastIndexOf("?oamac=");
        final int macIdx = (macIdxA==-1)? macIdxB : macIdxA;
        
        // An oamac marker before the "?" belongs to the path, not the query, and is refused.
        if(macIdx==-1 || macIdx < queryIdx)
            return false;
        
        // This covers the same span that generateSecureURL signs: from after the last slash before
        // "?" up to the marker.
        final int afterLastSlash = input.substring(0,queryIdx).lastIndexOf("/")+1;
        
        final String query = input.substring( afterLastSlash, macIdx);
        final String mac   = input.substring(macIdx+7);
        
        String decodedQuery = decode(ctx, query);
        if(decodedQuery == null)
            decodedQuery=query;
        
        return MessageDigest.isEqual(mac.getBytes(), hmac.getHMAC(decodedQuery, Utils.BASE64).getBytes());
    }
    
    /**
	 * Computes the HMAC of the given request and compares with the value stored in the <code>request</code>
     */	
    public static boolean validateMAC( final HttpServletRequest request, final HMAC hmac ){
        return verifySecureURL(request, hmac, null);
    }
    /**
	 * Computes the HMAC of the given URL and compares the value contained in the URL
     * @param input the url to be checked.
     * @param hmac the HMAC to compare the URL with.
     * @return <code>true</code> if the given <code>input</code> contains the same HMAC computed by hmac.getHMAC( q )
	 */
    public static boolean validateMAC( final String input, final HMAC hmac){
        return verifySecureURL(input, hmac ,null);		
    }
    
    /**
	 * Returns the path of a given request, including the query string
     */
    public static String getPath(final HttpServletRequest request){
        String path = request.getRequestURI();

        final String query = request.getQueryString();

        if(query!=null)
            path = path + "?" + query;
            
        return path;
    }
        
    public static void setURLMACCheck(final HttpServletRequest request, final boolean value) {
        setRequestAttribute(request,  URL_MAC_CHECK, Boolean.valueOf(value));
    }
    
    /**
     * setAttribute is looked up once, on the class of the first request seen, and reused for all
     * later requests. Every exception is swallowed, so a failed call leaves the attribute unset
     * and the check is recomputed next time. A null request does nothing.
     */
    public static void setRequestAttribute(final HttpServletRequest request,
                                             final String key, 
                                             final Object value) {
        if( request == null )
            return;

        try{
            Method m = s_methodSetAttribute;
            if(m == null)
                s_methodSetAttribute = m = request.getClass().getMethod( "setAttribute", s_setAttributeParams);
            
            m.invoke(request, new Object[]{key, value});
        }
        catch(Exception e){}
    } 
    
     /**
	 * Return the decoded String.
     * It uses the 'getClientEncoding'.
     * If ctx is null or gives no client encoding, the 'file.encoding' system property is used.
     * @param ctx
     * @param encodedString the String to be decoded
     * @return the decoded String with the parameters in 'encodedString' unescaped e.g. ("+" is converted to space,"%24" to "$", etc...),
     *         or null if decoding fails
	 */
    private static String decode(final WebAppsContext ctx, final String encodedString){
        
        String encoding = null;
        AppsLog log = null;
        if(ctx != null){
            encoding=ctx.getClientEncoding();
            log =ctx.getAppsLog();
        }
        
        if(encoding==null) {
            encoding=System.getProperty("file.encoding");
            if(encoding==null){
                if(log!=null && log.isEnabled(Log.EXCEPTION))
                    log.write(ctx, "decode " + encodedString + " failed to obtain encoding", Log.EXCEPTION);
                return null;
            }
        }
  
        final int len = encodedString.length();
        final StringBuffer decodedChars =new StringBuffer(len);

        char c;
        for (int i = 0; i < len ; i++ ) {
            c = encodedString.charAt(i);
            switch(c) {
            case '+' :
                decodedChars.append(' ');
                break;
            case '%' :
                try {
                    // In "%uXXXX", the four hex digits give one char. That char is encoded in the
                    // target encoding and kept as one Latin-1 char per byte, so the final step can
                    // rebuild it.
                    if(encodedString.charAt(i+1)=='u') {
                        try{
                            byte[] b = String.valueOf(
                                (char)Integer.parseInt(encodedString.substring(i+2,i+6), 16)).getBytes(encoding);
                            String s=new String(b,"8859_1");   
                            decodedChars.append(s);
                            i += 5;
                        } catch (Exception exc) {
                            if(log!=null && log.isEnabled(Log.EXCEPTION)) 
                                log.write(ctx, "decode " + encodedString + " raised " + exc, Log.EXCEPTION);
                            return null;
                        }
                    } else {
                        // "%XX" adds one byte, held as a char from 0 to 255.
                        decodedChars.append((char)Integer.parseInt(encodedString.substring(i+1, i+3), 16));
                        i += 2;
                    }
                }
                catch (NumberFormatException | IndexOutOfBoundsException e) {
                    if(log!=null && log.isEnabled(Log.EXCEPTION)) 
                        log.write(ctx, "decode " + encodedString + " raised " + e, Log.EXCEPTION);
                    return null;
                }
                break;
            default :                
                decodedChars.append(c);
                break;
            }
        }
        
        // The buffer holds one char per byte. Converting through 8859_1 restores those bytes,
        // which are then read in the client encoding. For example, with UTF-8, "%C3%A9" gives
        // bytes C3 A9 and so "é".
        byte[] b;
        try{
            b = decodedChars.toString().getBytes("8859_1");
            return new String(b,encoding);
        } catch (Exception exc) {
            if(log!=null && log.isEnabled(Log.EXCEPTION)) 
                log.write(ctx, "decode " + encodedString + " raised " + exc, Log.EXCEPTION);
            return null;
        }         
    }
    
    private static final String URL_MAC_CHECK = "URL_MAC_CHECK";

    private static Method s_methodSetAttribute;
    private static Class[] s_setAttributeParams = { String.class, Object.class };
}
