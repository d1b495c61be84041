package oracle.apps.fnd.common;

/**
 * A resource read from the database: a message's text and number and its other columns, in
 * the order FND_MESSAGE.GET_MESSAGE_INTERNAL gives them.
 */
public class ResObject
{
    final String mResText;
    /** The message number as text. */
    final String mResID;
    final String mResType;
    final int mResMaxLength;
    final String mResCategory;
    final String mResSeverity;

    public ResObject(String pText, String pId, String pType, int pMaxLength,
                     String pCategory, String pSeverity)
    {
        mResText = pText;
        mResID = pId;
        mResType = pType;
        mResMaxLength = pMaxLength;
        mResCategory = pCategory;
        mResSeverity = pSeverity;
    }

    public String toString()
    {
        return "[ResObject " + mResID + ", " + mResType + ", " + mResMaxLength + ", "
            + mResCategory + ", " + mResSeverity + ", " + mResText + "]";
    }
}
