package oracle.apps.fnd.common;

import java.util.Hashtable;

/**
 * An object kept by a Pool. Pooled classes have a public constructor taking a
 * <CODE>Hashtable</CODE> of attributes, which the pool calls to make new objects.
 */
public interface Poolable
{
    /** Records the thread that borrowed the object; null detaches it. */
    public void setBorrowingThread(Thread pThread);

    public Thread getBorrowingThread();

    /**
     * Prepares an available object for a borrower with these attributes.
     * @return false if the object cannot serve them
     */
    public boolean initialize(Hashtable pAttributes);

    /**
     * @return the effort of initializing the object for these attributes: 0 for none,
     *   negative if it cannot be initialized for them
     */
    public int initializationCost(Hashtable pAttributes);

    /** @return true if the object can still be lent */
    public boolean isUsable();

    /** @return true if a returned object can go back to the available objects */
    public boolean isReusable();

    /** Releases what the object holds; the pool no longer uses it afterwards. */
    public void dispose();
}
