package oracle.apps.fnd.common;

import java.util.Hashtable;

/**
 * Named values handed to a pool; setters can be chained.
 */
public class Attributes extends Hashtable
{
    public Attributes()
    {
        super();
    }

    /**
     * Sets a value; a null value removes the name.
     *
     * @return these attributes
     */
    public Attributes set(String pName, Object pValue)
    {
        if (pValue == null)
            remove(pName);
        else
            put(pName, pValue);
        return this;
    }
}
