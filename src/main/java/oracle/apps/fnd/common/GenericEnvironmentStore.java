package oracle.apps.fnd.common;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An environment store held in memory.
 */
public class GenericEnvironmentStore implements EnvironmentStore, Cloneable
{
    protected Hashtable mValues = new Hashtable();

    public GenericEnvironmentStore()
    {
    }

    /**
     * Sets a value; a null value removes the name, a null name is ignored.
     */
    public void setEnv(String pName, String pValue)
    {
        if (pName == null)
            return;
        if (pValue == null)
            mValues.remove(pName);
        else
            mValues.put(pName, pValue);
    }

    public String getEnv(String pName)
    {
        return (pName == null) ? null : (String)mValues.get(pName);
    }

    public Enumeration getEnvNames()
    {
        return mValues.keys();
    }

    public void clear()
    {
        mValues.clear();
    }

    /**
     * Removes every value whose name starts with "NLS_".
     */
    public void clearNLSSetting()
    {
        Object[] names = mValues.keySet().toArray();
        for (int i = 0; i < names.length; i++)
        {
            if (((String)names[i]).startsWith("NLS_"))
                mValues.remove(names[i]);
        }
    }

    public void reset(String pName)
    {
        if (pName != null)
            mValues.remove(pName);
    }

    /**
     * @return a store with a copy of these values
     */
    public Object clone()
    {
        try {
            GenericEnvironmentStore copy = (GenericEnvironmentStore)super.clone();
            copy.mValues = (Hashtable)mValues.clone();
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public String toString()
    {
        // Names only: values can hold passwords
        return new StringBuffer(getClass().getName())
            .append(mValues.keySet())
            .toString();
    }
}
