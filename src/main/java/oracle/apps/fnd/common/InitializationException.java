package oracle.apps.fnd.common;

/**
 * A part of a context (such as its connection manager) could not be set up.
 */
public class InitializationException extends RuntimeException
{
    public InitializationException(Throwable pCause)
    {
        super(pCause);
    }
}
