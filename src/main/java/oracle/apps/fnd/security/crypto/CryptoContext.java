package oracle.apps.fnd.security.crypto;

/**
 * The encryption and MAC keys of a session.
 */
public class CryptoContext
{
    private final byte[] mEncKey;
    private final byte[] mMacKey;

    public CryptoContext(byte[] encKey, byte[] macKey)
    {
        mEncKey = encKey == null ? null : encKey.clone();
        mMacKey = macKey == null ? null : macKey.clone();
    }

}
