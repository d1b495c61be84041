package oracle.apps.fnd.common;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import oracle.apps.fnd.security.ConnectionManager;

/**
 * The messages of the errors a context met, oldest first. Tokens and stack traces go to the
 * message added last.
 */
public class ErrorStack implements AOLCloneable
{
    /**
     * Reads and clears the message pending in the database session: OUT :1 its application
     * short name, OUT :2 its name, both null when none is pending.
     */
    static final String SQL_PENDING_MESSAGE =
        "BEGIN FND_MESSAGE.PARSE_ENCODED(FND_MESSAGE.GET_ENCODED, :1, :2); END;";

    /** Set while this thread renders a stack, so that rendering never starts again inside. */
    private static final ThreadLocal sRendering = new ThreadLocal();

    private final Context mCtx;
    private final Vector mMessages = new Vector();

    public ErrorStack(Context pCtx)
    {
        mCtx = pCtx;
    }

    public synchronized void addMessage(String pAppShortName, String pName)
    {
        mMessages.addElement(new Message(pAppShortName, pName));
    }

    /**
     * Adds a copy of the message, so tokens added afterwards do not change the given one.
     */
    public synchronized void addMessage(Message pMessage)
    {
        if (pMessage != null)
            mMessages.addElement(pMessage.copy());
    }

    /**
     * Sets a token of the message added last; ignored while the stack is empty.
     */
    public synchronized void addToken(String pName, String pValue)
    {
        if (!mMessages.isEmpty())
            ((Message)mMessages.lastElement()).setToken(pName, pValue);
    }

    public void addToken(String pName, int pValue)
    {
        addToken(pName, String.valueOf(pValue));
    }

    /**
     * Keeps the exception with the message added last.
     */
    public synchronized void addStackTrace(Throwable pException)
    {
        if (!mMessages.isEmpty())
            ((Message)mMessages.lastElement()).setException(pException);
    }

    public synchronized void clear()
    {
        mMessages.removeAllElements();
    }

    /**
     * @return the oldest message, or null when the stack is empty
     */
    public synchronized Message peekRootMessageObject()
    {
        return mMessages.isEmpty() ? null : (Message)mMessages.firstElement();
    }

    /**
     * Adds the message pending in the database session of the context's current connection,
     * if there is one.
     */
    public void retrievePLSQLError()
    {
        Connection conn = (mCtx == null) ? null : mCtx.getConn();
        String[] pending = readPendingMessage(conn);
        if (pending != null)
            addMessage((pending[0] != null) ? pending[0] : "FND", pending[1]);
    }

    /**
     * Reads the message pending in the database session of pConn; the stack is not changed.
     *
     * @return its name, or null when none is pending or it cannot be read
     */
    public String retrievePLSQLError(Connection pConn)
    {
        String[] pending = readPendingMessage(pConn);
        return (pending != null) ? pending[1] : null;
    }

    // {application short name, message name}, or null
    private static String[] readPendingMessage(Connection pConn)
    {
        if (pConn == null)
            return null;
        CallableStatement cs = null;
        try {
            cs = pConn.prepareCall(SQL_PENDING_MESSAGE);
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.execute();
            String name = cs.getString(2);
            return (name != null) ? new String[] {cs.getString(1), name} : null;
        }
        catch (SQLException e) {
            return null;
        }
        finally {
            ConnectionManager.close(cs);
        }
    }

    /**
     * The messages, oldest first, one a line, with their tokens; the text comes from the
     * context's resource store when it has one.
     */
    public String toString()
    {
        Object[] messages = mMessages.toArray();
        boolean outermost = (sRendering.get() == null);
        ResourceStore store = (mCtx == null || !outermost) ? null : mCtx.mResStore;
        StringBuffer text = new StringBuffer();
        sRendering.set(Boolean.TRUE);
        try {
            for (int i = 0; i < messages.length; i++)
            {
                if (i > 0)
                    text.append('\n');
                text.append(((Message)messages[i]).getMessageText(store));
            }
        }
        finally {
            if (outermost)
                sRendering.remove();
        }
        return text.toString();
    }

    /**
     * @return a stack of pNewOwner with copies of these messages; null for no owner or the
     *   same owner
     */
    public synchronized Object clone(Context pNewOwner)
    {
        if (pNewOwner == null || pNewOwner == mCtx)
            return null;
        ErrorStack copy = new ErrorStack(pNewOwner);
        for (int i = 0; i < mMessages.size(); i++)
            copy.mMessages.addElement(((Message)mMessages.elementAt(i)).copy());
        return copy;
    }
}
