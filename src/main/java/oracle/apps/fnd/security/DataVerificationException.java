package oracle.apps.fnd.security;

/**
 * Data that fails its check (CRC, decoding) on the way back.
 */
public class DataVerificationException extends RuntimeException
{
    public DataVerificationException(String message)
    {
        super(message);
    }

    public DataVerificationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
