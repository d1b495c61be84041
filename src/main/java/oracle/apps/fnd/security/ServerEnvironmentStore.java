/*
 * Reads, once at construction, the FND global ids and the NLS session parameters of a database
 * session into a Properties map, and then serves them through the EnvironmentStore get, set and
 * clear methods. The constructor runs one PL/SQL block that returns five globals as integers, then
 * queries nls_session_parameters and stores each row under its parameter name. All later reads and
 * changes work on the map only, not on the database. Every statement and result set is closed in
 * the finally block, and close errors are ignored.
 */
package oracle.apps.fnd.security;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;

import oracle.apps.fnd.common.EnvironmentStore;
import oracle.apps.fnd.common.VersionInfo;

/**
 * Server side environment store filled from the FND globals and the
 * NLS parameters of the database session.
 */
public class ServerEnvironmentStore implements EnvironmentStore {

    public static final String RCS_ID = "$Header: ServerEnvironmentStore.java 115.10 2001/11/23 12:28:04 dev2 ship  $";
    public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.security");

    private Properties  mServerEnvVars = new Properties();


    /**
     * conn must be open; an SQLException from the call or the query propagates once the cleanup
     * has run.
     */
    public ServerEnvironmentStore(Connection conn) throws SQLException {
	CallableStatement cstmt 	= null;
	Statement 		  stmt 		= null;
	ResultSet 		  rs 		= null;

	try {
	    //object to execute call statement
	    cstmt = conn.prepareCall(
		"BEGIN :1:=FND_GLOBAL.USER_ID; "	             + 
		":2:=FND_GLOBAL.RESP_ID; "			     + 
                ":3:=FND_GLOBAL.RESP_APPL_ID; "                  + 
		":4:=FND_GLOBAL.SECURITY_GROUP_ID; " 		     + 
		":5:=FND_GLOBAL.LOGIN_ID; "	          	     +
		"END;");	

	    //register all 5 out parameters to retrieve user info
   	    cstmt.registerOutParameter(1, java.sql.Types.INTEGER);
	    cstmt.registerOutParameter(2, java.sql.Types.INTEGER); 
   	    cstmt.registerOutParameter(3, java.sql.Types.INTEGER);
	    cstmt.registerOutParameter(4, java.sql.Types.INTEGER);
	    cstmt.registerOutParameter(5, java.sql.Types.INTEGER);

	    //execute the call statement
	    cstmt.execute();
 
	    //set USER_ID env variable
	    mServerEnvVars.put("USER_ID"         , String.valueOf(cstmt.getInt(1)));
	    //set RESP_ID env variable
	    mServerEnvVars.put("RESP_ID"         , String.valueOf(cstmt.getInt(2)));
	    //set RESP_APPL_ID env variable
            mServerEnvVars.put("RESP_APPL_ID"    , String.valueOf(cstmt.getInt(3)));
 	    //set SECURITY_GROUP_ID env variable
	    mServerEnvVars.put("SECURITY_GROUP_ID", String.valueOf(cstmt.getInt(4)));
	    //set LOGIN_ID env variable
            mServerEnvVars.put("LOGIN_ID"        , String.valueOf(cstmt.getInt(5)));

	    String nlsQuery = "select parameter, value from nls_session_parameters";

	    //object to execute sql select statement 
	    stmt = conn.createStatement();
	    rs   = stmt.executeQuery(nlsQuery);
	
	    //set all NLS_* variables
	    while(rs.next()) {
		// The columns are looked up by name, so the query's select list must keep the aliases
		// PARAMETER and VALUE.
		String parameter = rs.getString("PARAMETER");
	    	String value 	 = rs.getString("VALUE");
		if (value != null )
		{
	    	    setEnv(parameter, value);
		}
		else 
		{
		    // setEnv drops null values, so a parameter with no value is recorded as "ERROR[name]"
		    // holding the text "null" instead of vanishing silently.
		    setEnv("ERROR[" + parameter + "]", "null");
		}
	    } // while
	} //try
     finally {
	// Each close has its own try, so a failure closing cstmt still lets rs and then stmt be
	// closed.
	try {
	    if (cstmt != null)
		cstmt.close();
	}
	catch (SQLException e2) {
	}
	try {      
	    if (rs != null)
		rs.close();
	}
	catch (SQLException e3) {
	}
	try {   
	    if (stmt != null)
		stmt.close();
	}
	catch (SQLException e4) {
	}
     } //finally
   }


    /**
     * Properties is a Hashtable and rejects null keys and values, so a pair with a null is skipped
     * here instead of throwing.
     */
    public void setEnv(String p_key, String p_value) {
	if (p_key != null && p_value != null)
	  this.mServerEnvVars.put(p_key, p_value);
    }


    /**
     * Returns null for a key that was never set or was removed.
     */
    public String getEnv(String p_key) {
         return this.mServerEnvVars.getProperty(p_key);
    }


    public Enumeration getEnvNames() {
	return this.mServerEnvVars.keys();
    }


    public void clear() {
	this.mServerEnvVars.clear();
    }

    /**
     * Drops every key beginning with "NLS", such as NLS_LANGUAGE, while entries like
     * "ERROR[NLS_X]" stay because they begin with "ERROR".
     */
    public void clearNLSSetting() {
	Enumeration keys = this.mServerEnvVars.keys();
	while (keys.hasMoreElements())
	{
	    String key = (String)keys.nextElement();
	    if (key.startsWith("NLS"))
		this.mServerEnvVars.remove(key);
	}
    }

    public void reset(String p_key) {
	this.mServerEnvVars.remove(p_key);
    }
}
