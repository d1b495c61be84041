package oracle.apps.fnd.common;

/**
 * Failure to lend, create or manage pooled objects.
 */
public class PoolException extends Exception
{
    public PoolException(String pMessage)
    {
        super(pMessage);
    }

    public PoolException(String pMessage, Throwable pWrapped)
    {
        super(pMessage, pWrapped);
    }

    /**
     * @return the exception that caused this one, or this exception itself when it was made
     *   without a cause, so callers can always read a message from it
     */
    public Throwable getWrappedException()
    {
        Throwable cause = getCause();
        return (cause != null) ? cause : this;
    }
}
