package oracle.apps.fnd.common;

/**
 * Event counters of a pool, one for each code of its PoolEventCodes.
 */
public class Statistics
{
    private final int[] mCounts;

    public Statistics(PoolEventCodes pEventCodes)
    {
        mCounts = new int[pEventCodes.getNumberOfCodes()];
    }

    /** Counts one more event. */
    public synchronized void record(int pEvent)
    {
        record(pEvent, true);
    }

    /**
     * Counts an event that starts (<CODE>pTrack</CODE> true) or takes back one that has ended
     * (<CODE>pTrack</CODE> false), so the counter holds the number still in progress.
     */
    public synchronized void record(int pEvent, boolean pTrack)
    {
        mCounts[pEvent] += pTrack ? 1 : -1;
    }

    /**
     * @return a copy of the counters indexed by event code
     */
    public synchronized int[] get()
    {
        return mCounts.clone();
    }

    /** Sets every counter back to zero. */
    public synchronized void reInitialize()
    {
        for (int i = 0; i < mCounts.length; i++)
            mCounts[i] = 0;
    }
}
