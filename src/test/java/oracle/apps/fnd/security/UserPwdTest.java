package oracle.apps.fnd.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UserPwdTest {

    @Test
    void splitsAndUpperCasesCredentials() {
        UserPwd up = new UserPwd("apps/secret");
        assertEquals("APPS", up.getUsername());
        assertEquals("SECRET", up.getPassword());
        assertEquals("GUEST", new UserPwd("guest", "oracle").toString()); // no password in the text
        assertEquals("SECRET", ((UserPwd)up.clone()).getPassword());
        assertThrows(IllegalArgumentException.class, () -> new UserPwd("apps"));
        assertThrows(IllegalArgumentException.class, () -> new UserPwd(null, "x"));
    }
}
