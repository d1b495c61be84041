package oracle.apps.fnd.security;

/**
 * A session key held in memory; the bytes are copied in, and copied out again when a
 * copy is asked for.
 */
public class PrivateKey extends SessionKey
{
    private final byte[] mKey;
    private final boolean mCopyOut;

    public PrivateKey(byte[] key, boolean copyOut)
    {
        if (key == null) throw new IllegalArgumentException("null key");
        mKey = key.clone();
        mCopyOut = copyOut;
    }

    public byte[] getBytes()
    {
        return mCopyOut ? mKey.clone() : mKey;
    }
}
