package oracle.apps.fnd.common;

/**
 * The log of a context. Its level is the context's APPS_LOG setting (a context property, else
 * the environment store's value, which a DBC file can set), else the system property APPS_LOG;
 * unset means off. The level is a number 1 to 6 or a level name (see Log).
 */
public class AppsLog extends Log
{
    private Context mCtx;

    /**
     * A log not bound to a context, at the level of the system property APPS_LOG.
     */
    public AppsLog()
    {
        reInitialize();
    }

    /**
     * @return true when any level is enabled
     */
    public boolean isEnabled()
    {
        return test(null, UNEXPECTED);
    }

    public boolean isEnabled(int pLevel)
    {
        return test(null, pLevel);
    }

    /**
     * Writes the message and the exception's stack trace at level EXCEPTION.
     */
    public void write(String pMessage, Throwable pException)
    {
        if (!isEnabled(EXCEPTION))
            return;
        write(null, pMessage + ": " + pException, EXCEPTION);
        if (pException != null)
            pException.printStackTrace(System.err);
    }

    /**
     * Binds the log to the context and reads its level from there.
     */
    public void reInitialize(Context pCtx)
    {
        mCtx = pCtx;
        reInitialize();
    }

    /**
     * Reads the level again from the bound context.
     */
    public void reInitialize()
    {
        String level = null;
        Context ctx = mCtx;
        if (ctx != null)
        {
            level = ctx.mProperties.getProperty(Const.APPS_LOG);
            EnvironmentStore store = ctx.mEnvStore;
            if (level == null && store != null)
                level = store.getEnv(Const.APPS_LOG);
        }
        if (level == null)
            level = Const.Property.getProperty(Const.APPS_LOG);
        setLevel(parseLevel(level));
    }
}
