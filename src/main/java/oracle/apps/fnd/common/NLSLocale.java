package oracle.apps.fnd.common;

/**
 * The NLS settings of a context: language, date format and language, numeric characters,
 * sort, territory and character set.
 */
public interface NLSLocale extends ILocale
{
    public String getNLSLanguage();

    public String getNLSDateFormat();

    public String getNLSDateLanguage();

    public String getNLSNumericCharacters();

    public String getNLSSort();

    public String getNLSTerritory();

    /**
     * @return LANGUAGE_TERRITORY.CHARACTERSET, without the parts that are not set
     */
    public String getNLSLang();

    /**
     * Sets the six values; a null or blank value leaves that value as it was.
     */
    public void setNLSContext(String pLanguage, String pDateFormat, String pDateLanguage,
                              String pNumericCharacters, String pSort, String pTerritory);

    public void setNLSNumericCharacters(String pNumericCharacters);

    public void setNLSDateLanguage(String pDateLanguage);

    public void setNLSCharacterSet(String pCharacterSet);

    /**
     * @return the date format in effect afterwards
     */
    public String setNLSDateFormat(String pDateFormat);
}
