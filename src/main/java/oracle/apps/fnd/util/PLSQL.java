package oracle.apps.fnd.util;

/**
 * PL/SQL helpers.
 */
public class PLSQL
{
    /** Longest identifier PL/SQL accepts. */
    private static final int MAX_IDENTIFIER_LENGTH = 30;

    private PLSQL()
    {
    }

    /**
     * Tells whether the text is a plain (unquoted) PL/SQL identifier: an ASCII letter followed by
     * up to 29 ASCII letters, digits, '_', '$' or '#'. Only such a name is safe to splice into a
     * statement.
     */
    public static boolean isIdentifier(String pName)
    {
        if (pName == null || pName.length() == 0 || pName.length() > MAX_IDENTIFIER_LENGTH)
            return false;
        if (!isLetter(pName.charAt(0)))
            return false;
        for (int i = 1; i < pName.length(); i++)
        {
            char c = pName.charAt(i);
            if (!isLetter(c) && !(c >= '0' && c <= '9') && c != '_' && c != '$' && c != '#')
                return false;
        }
        return true;
    }

    private static boolean isLetter(char c)
    {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
}
