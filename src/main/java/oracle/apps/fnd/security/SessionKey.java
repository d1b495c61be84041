package oracle.apps.fnd.security;

/**
 * A key that belongs to a session (encryption or MAC key).
 */
public abstract class SessionKey extends CryptoKey
{
}
