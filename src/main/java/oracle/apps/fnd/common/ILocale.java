package oracle.apps.fnd.common;

/**
 * The locale of a context. NLSLocale is the kind the contexts use.
 */
public interface ILocale
{
}
