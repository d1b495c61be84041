/*
 * Checks that AppsContext keeps its user, responsibility, application and security group in step
 * with the database session it owns. The sessionIds helper reads the four FND_GLOBAL values from
 * the context's own JDBC connection. Each test can then compare the Java getters with what the
 * session reports after setSecurityContext, setSecurityGroup or logOut. The tests also cover
 * values derived from the context, such as the ORG_ID environment entry and FND_GLOBAL names, and
 * the refusal of unknown groups and global names.
 */
package oracle.apps.fnd.common;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Types;
import org.junit.jupiter.api.Test;

/** J5: the security context of an AppsContext and of its database session. */
class LookupSecurityTest {

    /** USER_ID, RESP_ID, RESP_APPL_ID, SECURITY_GROUP_ID of the context's database session. */
    static String sessionIds(AppsContext ctx) throws Exception {
        // One anonymous PL/SQL block fills all four out binds in a single round trip. The result
        // is joined as user/resp/appl/group, for example 1001/20420/1/0, which is the same shape
        // the tests build from the getters.
        try (CallableStatement cs = ctx.getJDBCConnection().prepareCall("BEGIN :1:=FND_GLOBAL.USER_ID;"
                + " :2:=FND_GLOBAL.RESP_ID; :3:=FND_GLOBAL.RESP_APPL_ID; :4:=FND_GLOBAL.SECURITY_GROUP_ID; END;")) {
            for (int i = 1; i <= 4; i++)
                cs.registerOutParameter(i, Types.INTEGER);
            cs.execute();
            return cs.getInt(1) + "/" + cs.getInt(2) + "/" + cs.getInt(3) + "/" + cs.getInt(4);
        }
    }

    @Test
    void securityContextIsSharedByContextAndSession() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_LOOKUP_SEC"));
        assertTrue(ctx.setSecurityContext(1001, 20420, 1, 0, null));
        assertEquals("1001/20420/1/0", ctx.getUserId() + "/" + ctx.getRespId() + "/" + ctx.getRespApplId()
                     + "/" + ctx.getSecurityGroupID());
        assertEquals("1001/20420/1/0", sessionIds(ctx));
        assertEquals("101", ctx.getEnvStore().getEnv(Const.ORG_ID));
        assertEquals("System Administrator", ctx.getFNDGlobal("RESP_NAME"));

        assertTrue(ctx.setSecurityGroup("client_a"));
        assertEquals(1, ctx.getSecurityGroupID());
        // Only the group part changes here: switching to client_a moves group 0 to 1 on the
        // session as well as in the context, while user, responsibility and application stay the
        // same.
        assertEquals("1001/20420/1/1", sessionIds(ctx));
        assertArrayEquals(new int[] {0, 1}, ctx.getValidSecurityGroupIDs());

        ctx.logOut();
        // After logOut the ids read back as -1 and getConn gives null, so the context no longer
        // holds a connection.
        assertEquals(-1, ctx.getUserId());
        assertEquals(-1, ctx.getSecurityGroupID());
        assertNull(ctx.getConn());
    }

    @Test
    void aNewSecurityContextReplacesWhatDependedOnTheOld() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_LOOKUP_SEC"));
        assertTrue(ctx.setSecurityContext(1001, 20420, 1, 0, null));
        assertEquals("SYSADMIN", ctx.getFNDGlobal("USER_NAME"));
        // The existing connection is passed into the second setSecurityContext. The checks after
        // it show that the session globals, USER_NAME and ORG_ID all follow the new user and
        // responsibility rather than keeping the old ones.
        assertTrue(ctx.setSecurityContext(6, 20872, 178, 0, ctx.getJDBCConnection()));
        assertEquals("6/20872/178/0", sessionIds(ctx));
        assertEquals("GUEST", ctx.getFNDGlobal("USER_NAME"));
        assertEquals("458", ctx.getEnvStore().getEnv(Const.ORG_ID));
    }

    @Test
    void unknownGroupsAndNamesAreRefused() throws Exception {
        AppsContext ctx = new AppsContext(StandIn.dbcFile("STANDIN_LOOKUP_SEC"));
        assertTrue(ctx.setSecurityContext(1001, 20420, 1, 1, null));
        assertFalse(ctx.setSecurityGroup("NO_SUCH_GROUP"));
        assertFalse(ctx.setSecurityGroup(null));
        assertEquals(1, ctx.getSecurityGroupID());

        // A name that carries statement separators is refused with null and leaves no root message
        // on the error stack. An unknown plain name also gives null, but it is reported on the
        // error stack by name.
        assertNull(ctx.getFNDGlobal("USER_NAME; END; BEGIN NULL"));
        assertNull(ctx.getErrorStack().peekRootMessageObject());
        assertNull(ctx.getFNDGlobal("NO_SUCH_GLOBAL"));
        assertTrue(ctx.getErrorStack().toString().contains("NO_SUCH_GLOBAL"));
    }
}
