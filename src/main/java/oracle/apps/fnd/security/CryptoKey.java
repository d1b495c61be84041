package oracle.apps.fnd.security;

/**
 * Raw key material.
 */
public abstract class CryptoKey
{
    public abstract byte[] getBytes();
}
