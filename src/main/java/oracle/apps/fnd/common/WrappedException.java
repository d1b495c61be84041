/*
 * Wraps any Throwable as an AppsException whose toString and printStackTrace overloads all defer
 * to the wrapped cause, so output shows the original failure.
 */
package oracle.apps.fnd.common;

import java.io.PrintStream;
import java.io.PrintWriter;

public class WrappedException extends AppsException{
    public static final String RCS_ID = VersionInfo.recordVersion("$Header: WrappedException.java 115.0 2003/11/26 14:46:29 bjones noship $",WrappedException.class);
    public WrappedException(final Throwable cause){
        super(cause);
    }    
    /**
     * The wrapper's own class name never appears in this string.
     */
    public String toString(){
        return getCause().toString();
    }    
    public void printStackTrace(){
        getCause().printStackTrace();
    }
    public void printStackTrace(final PrintStream s){
        getCause().printStackTrace(s);
    }    

    public void printStackTrace(final PrintWriter s){
        getCause().printStackTrace(s);
    }    

}
