/*
 * Covers three small helpers. WrappedException presents itself only as its cause.
 * EnvironmentStoreWrapper is reached through the Settings subclass, which exposes its get, set and
 * remove. Const supplies constants read with defaults.
 */
package oracle.apps.fnd.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class SmallPartsTest {

    @Test
    void wrappedExceptionReportsOnlyItsCause() {
        IllegalStateException cause = new IllegalStateException("inner");
        WrappedException w = new WrappedException(cause);
        assertEquals(cause.toString(), w.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        w.printStackTrace(new PrintStream(out, true));
        // The printed trace begins with the cause's text and never names the wrapper class.
        assertTrue(out.toString().startsWith(cause.toString()));
        assertFalse(out.toString().contains("WrappedException"));
        assertNotNull(WrappedException.RCS_ID);
    }

    static class Settings extends EnvironmentStoreWrapper {
        Settings(EnvironmentStore store) { super(store); }
        String put(String n, String v) { return set(n, v); }
        String take(String n) { return remove(n); }
        String read(String n) { return get(n); }
    }

    @Test
    void environmentStoreWrapperGetsSetsAndRemoves() {
        GenericEnvironmentStore store = new GenericEnvironmentStore();
        Settings s = new Settings(store);
        // Both set and remove give back the value concerned, and the value lands in the wrapped
        // store itself. Null names give null rather than throwing, while a null store is refused
        // at construction.
        assertEquals("v", s.put("K", "v"));
        assertEquals("v", store.getEnv("K"));
        assertEquals("v", s.take("K"));
        assertNull(s.read("K"));
        assertNull(s.read(null));
        assertNull(s.take(null));
        assertThrows(NullPointerException.class, () -> new Settings(null));
    }

    @Test
    void constReadsPropertiesWithDefaults() {
        assertEquals("8", Const.S_OCI_LEVEL);
        assertEquals("DD-MON-RR", Const.S_DEFAULT_NLS_DATE_FORMAT);
        assertFalse(Const.S_LONG_RUNNING_JVM);
        assertEquals("FND_JDBC_IDLE_THRESHOLD.HIGH", Const.FND_JDBC_IDLE_THRESHOLD_HIGH);
        // The two NLS numeric character constants are the same object, not just equal strings.
        assertSame(Const.NLS_NUMERIC_CHARACTERS, Const.NLS_NUM_CHAR);
        assertTrue(Const.RCS_ID_RECORDED);
    }
}
