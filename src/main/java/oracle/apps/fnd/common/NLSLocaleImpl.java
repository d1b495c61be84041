/*
 * Reads and writes a context's NLS settings as named values in the environment store given at
 * construction, so any other holder of that store sees the same values. Every setter goes through
 * set, which ignores null or blank values, so no value can be cleared through this class.
 * getNLSDateFormat falls back to a default when no format is stored, and getNLSLang joins
 * language, territory and character set into one string.
 */
package oracle.apps.fnd.common;

/**
 * An NLSLocale that keeps its values in an environment store, under the NLS_* names of Const.
 */
public class NLSLocaleImpl implements NLSLocale
{
    private final EnvironmentStore mStore;

    public NLSLocaleImpl(EnvironmentStore pStore)
    {
        // Requiring the store up front lets every getter and setter use it without a null check.
        if (pStore == null) throw new NullPointerException("null EnvironmentStore parameter");
        mStore = pStore;
    }

    public String getNLSLanguage()
    {
        return mStore.getEnv(Const.NLS_LANGUAGE);
    }

    /**
     * @return the date format, or the default (APPS_DEFAULT_NLS_DATE_FORMAT) when none is set
     */
    public String getNLSDateFormat()
    {
        String format = mStore.getEnv(Const.NLS_DATE_FORMAT);
        // Only a missing value falls back to the default; an empty string put into the store
        // directly by another holder is returned as is.
        return (format != null) ? format : Const.S_DEFAULT_NLS_DATE_FORMAT;
    }

    public String getNLSDateLanguage()
    {
        return mStore.getEnv(Const.NLS_DATE_LANGUAGE);
    }

    public String getNLSNumericCharacters()
    {
        return mStore.getEnv(Const.NLS_NUMERIC_CHARACTERS);
    }

    public String getNLSSort()
    {
        return mStore.getEnv(Const.NLS_SORT);
    }

    public String getNLSTerritory()
    {
        return mStore.getEnv(Const.NLS_TERRITORY);
    }

    public String getNLSLang()
    {
        String language = getNLSLanguage();
        // Without a language the result is null, even when territory or character set are set.
        if (language == null)
            return null;
        StringBuffer lang = new StringBuffer(language);
        String territory = getNLSTerritory();
        // Example: language AMERICAN, territory AMERICA and character set UTF8 give
        // AMERICAN_AMERICA.UTF8; without a territory the result is AMERICAN.UTF8.
        if (territory != null)
            lang.append('_').append(territory);
        String charset = mStore.getEnv(Const.NLS_CHARACTERSET);
        if (charset != null)
            lang.append('.').append(charset);
        return lang.toString();
    }

    public void setNLSContext(String pLanguage, String pDateFormat, String pDateLanguage,
                              String pNumericCharacters, String pSort, String pTerritory)
    {
        set(Const.NLS_LANGUAGE, pLanguage);
        set(Const.NLS_DATE_FORMAT, pDateFormat);
        set(Const.NLS_DATE_LANGUAGE, pDateLanguage);
        set(Const.NLS_NUMERIC_CHARACTERS, pNumericCharacters);
        set(Const.NLS_SORT, pSort);
        set(Const.NLS_TERRITORY, pTerritory);
    }

    public void setNLSNumericCharacters(String pNumericCharacters)
    {
        set(Const.NLS_NUMERIC_CHARACTERS, pNumericCharacters);
    }

    public void setNLSDateLanguage(String pDateLanguage)
    {
        set(Const.NLS_DATE_LANGUAGE, pDateLanguage);
    }

    public void setNLSCharacterSet(String pCharacterSet)
    {
        set(Const.NLS_CHARACTERSET, pCharacterSet);
    }

    public String setNLSDateFormat(String pDateFormat)
    {
        set(Const.NLS_DATE_FORMAT, pDateFormat);
        // Reports the format in effect after the call: a blank argument leaves the old format, or
        // the default when none was stored.
        return getNLSDateFormat();
    }

    // A null or blank value changes nothing
    private void set(String pName, String pValue)
    {
        // The trim is used only for the check; the stored value keeps any surrounding spaces.
        if (pValue != null && pValue.trim().length() > 0)
            mStore.setEnv(pName, pValue);
    }

    public String toString()
    {
        // Territory and character set appear only inside getNLSLang, so both drop out of this text
        // when no language is set.
        return new StringBuffer("[NLSLocale ")
            .append(getNLSLang())
            .append(", ").append(getNLSDateFormat())
            .append(", ").append(getNLSDateLanguage())
            .append(", ").append(getNLSNumericCharacters())
            .append(", ").append(getNLSSort())
            .append("]").toString();
    }
}
