package oracle.apps.fnd.common;

/**
 * Codes of the events a Pool records. Each code is an index into the array that
 * <CODE>Statistics.get()</CODE> returns. Subclasses add codes numbered from
 * <CODE>NUMBER_OF_CODES</CODE> on and override <CODE>getNumberOfCodes()</CODE>.
 */
public class PoolEventCodes
{
    public static final int MAXIMUM_LOCKED = 0;
    public static final int BEING_CREATED = 1;
    public static final int CREATED = 2;
    public static final int REQUEST = 3;
    public static final int CREATE_FAILED = 4;
    public static final int DESTROYED = 5;
    public static final int DESTROYED_BY_THREAD = 6;
    public static final int AVAILABLE_REMOVED = 7;
    public static final int ABANDONED = 8;
    public static final int REQUEST_SUCCESSFUL = 9;
    public static final int REQUEST_TIMED_OUT = 10;
    public static final int CREATE_FAILED_BY_THREAD = 11;
    public static final int CREATED_BY_THREAD = 12;
    public static final int NUMBER_AVAILABLE = 13;
    public static final int NUMBER_LOCKED = 14;
    public static final int POOL_SIZE = 15;
    public static final int CLIENT_WAITING = 16;
    public static final int BUFFER_EMPTY = 17;
    public static final int RESTART = 18;

    /** Number of codes defined by this class. */
    protected static final int NUMBER_OF_CODES = 19;

    public PoolEventCodes()
    {
    }

    /**
     * @return the number of codes, which is the size of the statistics array
     */
    public int getNumberOfCodes()
    {
        return NUMBER_OF_CODES;
    }
}
