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
        assertTrue(out.toString().startsWith(cause.toString()));
        assertFalse(out.toString().contains("WrappedException"));
        assertNotNull(WrappedException.RCS_ID);
    }

    @Test
    void constReadsPropertiesWithDefaults() {
        assertEquals("8", Const.S_OCI_LEVEL);
        assertEquals("DD-MON-RR", Const.S_DEFAULT_NLS_DATE_FORMAT);
        assertFalse(Const.S_LONG_RUNNING_JVM);
        assertEquals("FND_JDBC_IDLE_THRESHOLD.HIGH", Const.FND_JDBC_IDLE_THRESHOLD_HIGH);
        assertSame(Const.NLS_NUMERIC_CHARACTERS, Const.NLS_NUM_CHAR);
        assertTrue(Const.RCS_ID_RECORDED);
    }
}
