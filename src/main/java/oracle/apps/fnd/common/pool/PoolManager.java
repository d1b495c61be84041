package oracle.apps.fnd.common.pool;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

import oracle.apps.fnd.common.InitializationException;
import oracle.apps.fnd.common.Pool;

/**
 * Gives a manager the pool of the class named by <CODE>getPoolClass()</CODE>. There is one
 * pool for each pool class, shared by all managers. It is made on first use: by the public
 * static <CODE>getInstance()</CODE> the class declares, if any, else by its public
 * no-argument constructor. Nothing here depends on the subclass's fields, so
 * <CODE>getPool()</CODE> works from the subclass's constructor.
 */
public abstract class PoolManager
{
    private static final Hashtable sPools = new Hashtable(4);

    /**
     * @return the Pool subclass this manager lends from
     */
    protected abstract Class getPoolClass();

    /**
     * @return the pool of this manager's pool class
     * @throws InitializationException if the pool cannot be made
     */
    public Pool getPool()
    {
        Class poolClass = getPoolClass();
        synchronized (sPools)
        {
            Pool pool = (Pool)sPools.get(poolClass);
            if (pool == null)
            {
                pool = makePool(poolClass);
                sPools.put(poolClass, pool);
            }
            return pool;
        }
    }

    private static Pool makePool(Class pPoolClass)
    {
        try
        {
            Method getInstance = null;
            try
            {
                getInstance = pPoolClass.getDeclaredMethod("getInstance", new Class[0]);
            }
            catch (NoSuchMethodException e)
            {
                // no singleton accessor: use the constructor below
            }
            if (getInstance != null && Modifier.isStatic(getInstance.getModifiers()) &&
                Modifier.isPublic(getInstance.getModifiers()))
                return (Pool)getInstance.invoke(null, new Object[0]);
            return (Pool)pPoolClass.getConstructor(new Class[0]).newInstance(new Object[0]);
        }
        catch (Exception e)
        {
            throw new InitializationException(e);
        }
    }
}
