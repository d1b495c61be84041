package oracle.apps.fnd.security;

/**
 * A rule a new password must meet. An implementation named by the profile
 * SIGNON_PASSWORD_CUSTOM is made through its public no-argument constructor.
 */
public interface PasswordValidation
{
    /**
     * @return true if the password is acceptable for this user
     */
    public boolean validate(String pUser, String pPassword);

    /** @return application short name of the message to report after a refusal */
    public String getErrorStackApplicationName();

    /** @return name of the message to report after a refusal */
    public String getErrorStackMessageName();
}
