package oracle.apps.fnd.common;

/**
 * Checked exception of the library; WrappedException carries another exception as its cause.
 */
public class AppsException extends Exception
{
    public AppsException(Throwable cause)
    {
        super(cause);
    }
}
