package oracle.apps.fnd.common;

/**
 * A log with a level: a message is written when its level is at or above the log's level.
 * Levels run from STATEMENT (1, the most detail) to UNEXPECTED (6). Messages go to standard
 * error.
 */
public class Log
{
    public static final int STATEMENT = 1;
    public static final int PROCEDURE = 2;
    public static final int EVENT = 3;
    public static final int EXCEPTION = 4;
    public static final int ERROR = 5;
    public static final int UNEXPECTED = 6;

    /** No message is written at this level. */
    public static final int OFF = 7;

    private static final String[] LEVEL_NAMES = {
        "STATEMENT", "PROCEDURE", "EVENT", "EXCEPTION", "ERROR", "UNEXPECTED"
    };

    private volatile int mLevel = OFF;

    public Log()
    {
    }

    protected void setLevel(int pLevel)
    {
        mLevel = (pLevel >= STATEMENT && pLevel <= UNEXPECTED) ? pLevel : OFF;
    }

    /**
     * Reads a level: a number 1 to 6 or a level name in any case; anything else is OFF.
     */
    protected static int parseLevel(String pLevel)
    {
        if (pLevel == null)
            return OFF;
        String level = pLevel.trim();
        for (int i = 0; i < LEVEL_NAMES.length; i++)
            if (LEVEL_NAMES[i].equalsIgnoreCase(level))
                return i + 1;
        try {
            int n = Integer.parseInt(level);
            return (n >= STATEMENT && n <= UNEXPECTED) ? n : OFF;
        }
        catch (NumberFormatException e) {
            return OFF;
        }
    }

    /**
     * @return true when a message of this level from pSource would be written
     */
    public boolean test(Object pSource, int pLevel)
    {
        return pLevel >= mLevel && pLevel <= UNEXPECTED;
    }

    /**
     * Writes the message when its level is enabled.
     */
    public void write(Object pSource, String pMessage, int pLevel)
    {
        if (!test(pSource, pLevel))
            return;
        StringBuffer line = new StringBuffer("[")
            .append(LEVEL_NAMES[pLevel - 1])
            .append("] ");
        if (pSource != null)
            line.append(pSource.getClass().getName()).append(": ");
        line.append(pMessage);
        System.err.println(line.toString());
    }
}
