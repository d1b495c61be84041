/*
 * Holds a username and a password, both upper-cased, taken either from one "user/password" string
 * or from two separate arguments.
 */
package oracle.apps.fnd.security;

import oracle.apps.fnd.common.VersionInfo;

/**
 * Container for the user's credentials.
 */
public class UserPwd implements Cloneable {

    public static final String RCS_ID = VersionInfo.recordVersion
	("$Header: UserPwd.java 115.0 2003/08/08 18:55:35 dev1 noship $", UserPwd.class);

    private String mUsername = null;
    private String mPassword = null;

    public UserPwd (String p_username) {
	this(p_username, null);
    }


    public UserPwd (String p_username, String p_password) {
	if (p_username == null) throw new IllegalArgumentException("Null Username");
	// Only the first slash splits the text: "ab/cd/ef" gives user "AB" and password "CD/EF", and
	// any p_password is then ignored.
	int index = p_username.indexOf("/");
	if (index != -1) {
	    mUsername = p_username.substring(0, index).toUpperCase();
	    mPassword = p_username.substring(index+1).toUpperCase();
	} else {
	    mUsername = p_username.toUpperCase();
	    // The one-argument constructor reaches this branch with no slash and so always throws
	    // here.
	    if (p_password != null)
		mPassword = p_password.toUpperCase();
	    else
		throw new IllegalArgumentException("Null Password");
	}
    }


    public String getUsername() {
	return this.mUsername;
    }


    public String getPassword() {
	return this.mPassword;
    }


    /**
     * The shallow copy shares the two immutable String fields.
     */
    public Object clone() {
	try {
	    UserPwd c = (UserPwd)super.clone();
	    return c;
	} catch (CloneNotSupportedException c) {
	    throw new InternalError();
	}
    }

    // The user name alone: the password is not to reach logs or messages.
    public String toString() {
	return this.getUsername();
    }
}
