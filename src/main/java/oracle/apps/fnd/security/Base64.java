package oracle.apps.fnd.security;

/**
 * Base64 in the standard alphabet, without line breaks; decode accepts missing '=' padding.
 */
public class Base64
{
    public static byte[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data)
    {
        return java.util.Base64.getDecoder().decode(data);
    }
}
