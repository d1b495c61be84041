package oracle.apps.fnd.common;

import java.util.Vector;

/**
 * One message of an error stack: its application and name, its tokens in the order they were
 * added, and the exception behind it, if any.
 *
 * <p>The text comes from a resource store. A reference &amp;NAME in the text is replaced with
 * the value of token NAME; references to tokens that are not set stay as they are. Without a
 * text (no store, or the message is not found) the message reads APP:NAME followed by its
 * tokens as NAME=value.</p>
 */
public class Message
{
    private final String mAppShortName;
    private final String mName;
    /** Pairs of name and value. */
    private final Vector mTokens = new Vector();
    private Throwable mException;

    public Message(String pAppShortName, String pName)
    {
        mAppShortName = pAppShortName;
        mName = pName;
    }

    /**
     * @return a copy with its own token list
     */
    Message copy()
    {
        Message copy = new Message(mAppShortName, mName);
        copy.mTokens.addAll(mTokens);
        copy.mException = mException;
        return copy;
    }

    /**
     * Sets a token; a token set again takes the new value.
     */
    void setToken(String pName, String pValue)
    {
        if (pName == null)
            return;
        for (int i = 0; i < mTokens.size(); i++)
        {
            String[] token = (String[])mTokens.elementAt(i);
            if (token[0].equals(pName))
            {
                mTokens.setElementAt(new String[] {pName, pValue}, i);
                return;
            }
        }
        mTokens.addElement(new String[] {pName, pValue});
    }

    void setException(Throwable pException)
    {
        mException = pException;
    }

    public Throwable getException()
    {
        return mException;
    }

    /**
     * @param pStore the store that gives the text, or null for the untranslated form
     */
    public String getMessageText(ResourceStore pStore)
    {
        String text = (pStore == null) ? null : pStore.getResourceText(mAppShortName, mName);
        if (text == null || text.equals(mName))
            return untranslated();
        return substitute(text);
    }

    private String untranslated()
    {
        StringBuffer text = new StringBuffer()
            .append(mAppShortName).append(':').append(mName);
        for (int i = 0; i < mTokens.size(); i++)
        {
            String[] token = (String[])mTokens.elementAt(i);
            text.append(' ').append(token[0]).append('=').append(token[1]);
        }
        return text.toString();
    }

    private String substitute(String pText)
    {
        StringBuffer text = new StringBuffer(pText.length());
        int i = 0;
        while (i < pText.length())
        {
            char c = pText.charAt(i);
            int end = i + 1;
            if (c == '&')
                while (end < pText.length() && isNameChar(pText.charAt(end)))
                    end++;
            String[] token = (end > i + 1) ? token(pText.substring(i + 1, end)) : null;
            if (token != null)
                text.append(token[1]);
            else
                text.append(pText, i, end);
            i = end;
        }
        return text.toString();
    }

    private static boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private String[] token(String pName)
    {
        for (int i = 0; i < mTokens.size(); i++)
        {
            String[] token = (String[])mTokens.elementAt(i);
            if (token[0].equalsIgnoreCase(pName))
                return token;
        }
        return null;
    }

    public String toString()
    {
        return getMessageText(null);
    }
}
