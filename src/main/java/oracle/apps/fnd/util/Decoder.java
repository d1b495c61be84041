package oracle.apps.fnd.util;

/**
 * Turns encoded bytes back into the original bytes.
 */
public interface Decoder
{
    public byte[] decode(byte[] data) throws Exception;
}
