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

    /**
     * Class.forName for static initializers: a missing class becomes a NoClassDefFoundError.
     */
    public static Class class$(String name)
    {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
