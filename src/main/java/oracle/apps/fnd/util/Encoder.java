package oracle.apps.fnd.util;

/**
 * Turns bytes into their encoded form.
 */
public interface Encoder
{
    public byte[] encode(byte[] data);
}
