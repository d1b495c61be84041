package oracle.apps.fnd.common;

/**
 * Turns resource (message) names into text.
 */
public interface ResourceStore
{
    /**
     * @return the text of the resource in the current language, or the resource name when it
     *   is not found
     */
    public String getResourceText(String pAppShortName, String pResourceName);
}
