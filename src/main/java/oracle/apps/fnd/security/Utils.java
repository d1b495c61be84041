package oracle.apps.fnd.security;

/**
 * Turns bytes into text for transmission.
 */
public class Utils
{
    /** Text in the platform's default charset. */
    public static final int NATIVE = 1;

    /** Base64 text. */
    public static final int BASE64 = 2;

    public static String encode(int encoding, byte[] data)
    {
        if (encoding == NATIVE)
            return new String(data);
        if (encoding != BASE64)
            throw new IllegalArgumentException("unsupported encoding " + encoding);
        return new String(Base64.encode(data), java.nio.charset.StandardCharsets.US_ASCII);
    }
}
