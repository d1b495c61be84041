/*
 * Stand-in for one server-side PL/SQL routine (or a family of them) of the application
 * database (see stubs/ in the README). Each implementation recognises the block texts of its
 * area by pattern and carries out their effect in Java against the tables and the session's
 * package state. Register a new implementation in Blocks.ALL.
 */
package standin;

import java.sql.SQLException;

public interface Block
{
    /**
     * Carries out the block if sql is one of this area's texts and returns true; returns false,
     * changing nothing, when it is not. A routine that fails throws s.fail(app, messageName),
     * which leaves the message pending in the session.
     */
    boolean run(StandInSession s, String sql, Binds b) throws SQLException;
}
