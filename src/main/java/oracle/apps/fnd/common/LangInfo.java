/*
 * Holds one language's code, NLS language, territory, codeset, description and installed flag, all
 * fixed at construction. Only the code and the NLS language have getters. toString lists all six
 * in constructor order inside brackets, printing null for any that are unset.
 */
package oracle.apps.fnd.common;

/**
 * A language (a row of FND_LANGUAGES_VL).
 */
public class LangInfo
{
    private final String mLangCode;
    private final String mNLSLanguage;
    private final String mNLSTerritory;
    private final String mNLSCodeset;
    private final String mDescription;
    /**
     * Kept as text rather than a boolean; it is only stored and printed.
     */
    private final String mInstalledFlag;

    public LangInfo(String pLangCode, String pNLSLanguage, String pNLSTerritory,
                    String pNLSCodeset, String pDescription, String pInstalledFlag)
    {
        mLangCode = pLangCode;
        mNLSLanguage = pNLSLanguage;
        mNLSTerritory = pNLSTerritory;
        mNLSCodeset = pNLSCodeset;
        mDescription = pDescription;
        mInstalledFlag = pInstalledFlag;
    }

    public String getLangCode()
    {
        return mLangCode;
    }

    public String getNLSLanguage()
    {
        return mNLSLanguage;
    }

    public String toString()
    {
        return "[LangInfo " + mLangCode + ", " + mNLSLanguage + ", " + mNLSTerritory + ", "
            + mNLSCodeset + ", " + mDescription + ", " + mInstalledFlag + "]";
    }
}
