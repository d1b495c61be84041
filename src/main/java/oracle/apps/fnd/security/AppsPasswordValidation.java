package oracle.apps.fnd.security;

/**
 * The "hard to guess" rule, applied when the profile SIGNON_PASSWORD_HARD_TO_GUESS is Y: the
 * password holds at least one letter and one digit, no character three times in a row, and
 * not the user name (case ignored).
 */
public class AppsPasswordValidation implements PasswordValidation
{
    public AppsPasswordValidation()
    {
    }

    public boolean validate(String pUser, String pPassword)
    {
        if (pPassword == null)
            return false;
        boolean letter = false;
        boolean digit = false;
        for (int i = 0; i < pPassword.length(); i++)
        {
            char c = pPassword.charAt(i);
            if (Character.isLetter(c))
                letter = true;
            else if (Character.isDigit(c))
                digit = true;
            if (i >= 2 && c == pPassword.charAt(i - 1) && c == pPassword.charAt(i - 2))
                return false;
        }
        if (!letter || !digit)
            return false;
        if (pUser != null && pUser.length() > 0 &&
            pPassword.toUpperCase().indexOf(pUser.toUpperCase()) >= 0)
            return false;
        return true;
    }

    public String getErrorStackApplicationName()
    {
        return "FND";
    }

    public String getErrorStackMessageName()
    {
        return "PASSWORD-INVALID-HARD-TO-GUESS";
    }
}
