/*
 * Stand-in for the web session routines of the application database (see stubs/ in the README):
 * FND_SESSION_MANAGEMENT, FND_SESSION_UTILITIES and FND_AOLJ_UTIL.is_Valid_ICX, on ICX_SESSIONS.
 * Texts (WebAppsContext):
 *   the createSession block: declare ... sid := fnd_session_management.createSession(p_user_id => :1,
 *     c_mode_code => :2, p_server_id => :3); ... :4 := sid; :5 := l_enc_key; :6 := l_mac_key; end;
 *     a new ICX_SESSIONS row for an active user: next id, random XSID, random 32-byte keys, mode,
 *     server, security group 0, NLS values from the user's ICX_* profiles, first/last connect now,
 *     counter 1; :4 its id and :5/:6 its keys, or -1 (and NULL keys) for an unknown user.
 *   begin :1 := fnd_session_utilities.SessionID_to_XSID(:2);end;   the XSID of that id (NULL if none)
 *   begin :1 := fnd_session_utilities.XSID_to_SessionID(:2);end;   the id of that XSID (-1 if none)
 *   begin :1 := FND_SESSION_MANAGEMENT.CHECK_SESSION(:2); end;
 *     VALID; INVALID when there is no such session or it is disabled; EXPIRED when idle longer
 *     than ICX_PARAMETERS.SESSION_TIMEOUT minutes since LAST_CONNECT.
 *   BEGIN :1 := FND_AOLJ_UTIL.is_Valid_ICX(:2,NULL,'Y',TRUE,TRUE,NULL,NULL,NULL,NULL,:3,:4,:5,...,:18,
 *         TRUE|FALSE); :19 := fnd_session_management.g_enc_key; :20 := fnd_session_management.g_mac_key; END;
 *     :2 the XSID (last argument TRUE) or the id (FALSE); :3 'Y' to check the expiry and count the
 *     access (LAST_CONNECT now, COUNTER + 1) when valid, otherwise an idle session counts as VALID;
 *     :4 a transaction id that must be the session's (NULL: none).
 *     :1 the CHECK_SESSION verdict (INVALID also for a wrong transaction); unless INVALID: OUT :5
 *     session id, :6 transaction, :7 user, :8 resp, :9 resp appl, :10 security group, :11 language
 *     code, :12 NLS language, :13 territory, :14 date format, :15 date language, :16 numeric
 *     characters, :17 sort, :18 login id; the session's keys become g_enc_key/g_mac_key (:19, :20).
 *   the disableUserSession block (retbol := fnd_session_management.DISABLEUSERSESSION(:1) ...
 *     :2 := retstr): the session disabled; :2 'Y' when a row changed, else 'N'.
 *   the convertSession block: the session of XSID :2 moves to the active user named upper(:1)
 *     (first/last connect now, counter 1); an unknown user fails with ORA-01403.
 *   begin :1 := FND_SESSION_MANAGEMENT.getsessioncookiename; end;   ICX_PARAMETERS.SESSION_COOKIE_NAME
 */
package standin.blocks;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.List;

import standin.Binds;
import standin.Block;
import standin.Plsql;
import standin.StandInSession;

public class WebSessions implements Block
{
    private static final SecureRandom RANDOM = new SecureRandom();

    static final String CREATE = "declare  sid number;  l_enc_key icx_sessions.enc_key%type := null;"
        + "  l_mac_key icx_sessions.mac_key%type := null;begin  sid := fnd_session_management.createSession("
        + "          p_user_id   => :1,          c_mode_code => :2,          p_server_id => :3);"
        + "  if sid > -1 then    select enc_key, mac_key      into l_enc_key, l_mac_key      from icx_sessions"
        + "     where session_id = sid;  end if;  :4 := sid;  :5 := l_enc_key;  :6 := l_mac_key;end;";
    static final String DISABLE = "declare   retbol boolean;  retstr varchar2(1);begin "
        + "  retbol:=fnd_session_management.DISABLEUSERSESSION(:1);  if (retbol=true)   then retstr:='Y'; "
        + "  else retstr:='N';   end if;   :2:=retstr;end;";
    static final String CONVERT = "declare   l_userid number; begin   select user_id into l_userid "
        + "    from fnd_user    where user_name = upper(:1)      and (end_date is null or end_date > sysdate); "
        + "  update icx_sessions      set user_id = l_userid,          last_connect = sysdate, "
        + "         first_connect = sysdate,          counter = 1 "
        + "   where session_id = fnd_session_utilities.XSID_to_SessionID(:2); end;";

    private static final String[][] PROFILE_NLS = {
        { "ICX_LANGUAGE", "NLS_LANGUAGE" }, { "ICX_TERRITORY", "NLS_TERRITORY" },
        { "ICX_DATE_FORMAT_MASK", "DATE_FORMAT_MASK" }, { "ICX_DATE_LANGUAGE", "NLS_DATE_LANGUAGE" },
        { "ICX_NUMERIC_CHARACTERS", "NLS_NUMERIC_CHARACTERS" }, { "ICX_NLS_SORT", "NLS_SORT" } };

    public boolean run(StandInSession s, String sql, Binds b) throws SQLException
    {
        String text = Plsql.normalize(sql);
        if (text.equals(Plsql.normalize(CREATE))) {
            Integer id = create(s, b.integer(1), b.string(2), b.string(3));
            Object[] keys = s.row("SELECT ENC_KEY, MAC_KEY FROM ICX_SESSIONS WHERE SESSION_ID = ?", id);
            b.out(4, id);
            b.out(5, keys == null ? null : keys[0]);
            b.out(6, keys == null ? null : keys[1]);
            return true;
        }
        if (text.equals(Plsql.normalize(DISABLE))) {
            b.out(2, s.update("UPDATE ICX_SESSIONS SET DISABLED_FLAG = 'Y', LAST_UPDATE_DATE = SYSDATE "
                              + "WHERE SESSION_ID = ?", b.integer(1)) > 0 ? "Y" : "N");
            return true;
        }
        if (text.equals(Plsql.normalize(CONVERT))) {
            Object[] user = s.row("SELECT USER_ID FROM FND_USER WHERE USER_NAME = UPPER(?) "
                                  + "AND (END_DATE IS NULL OR END_DATE > SYSDATE)", b.string(1));
            if (user == null)
                throw new SQLException("ORA-01403: no data found", "02000", 1403);
            s.update("UPDATE ICX_SESSIONS SET USER_ID = ?, LAST_CONNECT = SYSDATE, FIRST_CONNECT = SYSDATE, "
                     + "COUNTER = 1 WHERE SESSION_ID = ?", user[0], sessionOf(s, b.string(2)));
            return true;
        }
        List<String> st = Plsql.statements(sql);
        if (st == null || st.isEmpty())
            return false;
        String[] assign = Plsql.assignment(st.get(0));
        if (assign == null)
            return false;
        int out = Integer.parseInt(assign[0]);
        String[] a;
        if (st.size() == 3 && (a = Plsql.call(assign[1], "fnd_aolj_util.is_valid_icx")) != null) {
            validate(s, b, out, a, st);
            return true;
        }
        if (st.size() != 1)
            return false;
        if ((a = Plsql.call(assign[1], "fnd_session_utilities.sessionid_to_xsid")) != null) {
            Object[] r = s.row("SELECT XSID FROM ICX_SESSIONS WHERE SESSION_ID = ?", b.integerValue(a[0]));
            b.out(out, r == null ? null : r[0]);
        }
        else if ((a = Plsql.call(assign[1], "fnd_session_utilities.xsid_to_sessionid")) != null) {
            b.out(out, sessionOf(s, b.stringValue(a[0])));
        }
        else if ((a = Plsql.call(assign[1], "fnd_session_management.check_session")) != null) {
            b.out(out, verdict(s, b.integerValue(a[0])));
        }
        else if ((a = Plsql.call(assign[1], "fnd_session_management.getsessioncookiename")) != null) {
            Object[] r = s.row("SELECT SESSION_COOKIE_NAME FROM ICX_PARAMETERS");
            b.out(out, r == null ? null : r[0]);
        }
        else {
            return false;
        }
        return true;
    }

    /** fnd_session_management.createSession: the new session's id, or -1 for an unknown user. */
    private static Integer create(StandInSession s, Integer userId, String mode, String serverId)
        throws SQLException
    {
        if (userId == null || s.row("SELECT USER_ID FROM FND_USER WHERE USER_ID = ? "
                                    + "AND (END_DATE IS NULL OR END_DATE > SYSDATE)", userId) == null)
            return -1;
        Integer id = StandInSession.toInteger(s.row("SELECT ICX_SESSIONS_S.NEXTVAL FROM DUAL")[0]);
        String[] nls = new String[PROFILE_NLS.length];
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < nls.length; i++) {
            nls[i] = ProfileValue.lookup(s, PROFILE_NLS[i][0], userId, null, null);
            cols.append(", ").append(PROFILE_NLS[i][1]);
        }
        Object[] lang = s.row("SELECT LANGUAGE_CODE FROM FND_LANGUAGES WHERE NLS_LANGUAGE = ?", nls[0]);
        s.update("INSERT INTO ICX_SESSIONS (SESSION_ID, XSID, USER_ID, MODE_CODE, SERVER_ID, SECURITY_GROUP_ID, "
                 + "LANGUAGE_CODE" + cols + ", ENC_KEY, MAC_KEY, FIRST_CONNECT, LAST_CONNECT, COUNTER, "
                 + "DISABLED_FLAG, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, LAST_UPDATED_BY) "
                 + "VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSDATE, SYSDATE, 1, 'N', SYSDATE, ?, "
                 + "SYSDATE, ?)",
                 id, xsid(), userId, mode, serverId, lang == null ? null : lang[0], nls[0], nls[1], nls[2],
                 nls[3], nls[4], nls[5], random(32), random(32), userId, userId);
        return id;
    }

    /** is_Valid_ICX with its two key reads. */
    private static void validate(StandInSession s, Binds b, int out, String[] a, List<String> st)
        throws SQLException
    {
        if (a.length != 26)
            throw new SQLException("ORA-06550: PLS-00306: wrong number or types of arguments in call "
                                   + "to 'IS_VALID_ICX'", "65000", 6550);
        String ticket = b.stringValue(a[0]);
        Integer id = Boolean.TRUE.equals(b.value(a[25])) ? sessionOf(s, ticket) : Integer.valueOf(ticket);
        boolean count = "Y".equals(b.stringValue(a[9]));
        String verdict = verdict(s, id);
        if (!count && verdict.equals("EXPIRED"))
            verdict = "VALID";
        String tranx = b.stringValue(a[10]);
        if (tranx != null && s.row("SELECT 1 FROM ICX_TRANSACTIONS WHERE TRANSACTION_ID = ? AND SESSION_ID = ? "
                                   + "AND (DISABLED_FLAG IS NULL OR DISABLED_FLAG <> 'Y')", tranx, id) == null)
            verdict = "INVALID";
        b.out(out, verdict);
        if (verdict.equals("INVALID"))
            return;
        if (verdict.equals("VALID") && count)
            s.update("UPDATE ICX_SESSIONS SET LAST_CONNECT = SYSDATE, COUNTER = COUNTER + 1 WHERE SESSION_ID = ?", id);
        Object[] r = s.row("SELECT SESSION_ID, TRANSACTION_ID, USER_ID, RESPONSIBILITY_ID, "
                           + "RESPONSIBILITY_APPLICATION_ID, SECURITY_GROUP_ID, LANGUAGE_CODE, NLS_LANGUAGE, "
                           + "NLS_TERRITORY, DATE_FORMAT_MASK, NLS_DATE_LANGUAGE, NLS_NUMERIC_CHARACTERS, NLS_SORT, "
                           + "LOGIN_ID, ENC_KEY, MAC_KEY FROM ICX_SESSIONS WHERE SESSION_ID = ?", id);
        if (tranx != null)
            r[1] = tranx;
        for (int i = 0; i < 14; i++)
            b.outTo(a[11 + i], r[i]);
        s.setKeys((byte[])r[14], (byte[])r[15]);
        for (int i = 1; i < 3; i++) {
            String[] k = Plsql.assignment(st.get(i));
            if (k == null || !k[1].matches("(?i)fnd_session_management\\.g_(enc|mac)_key"))
                throw new SQLException("ORA-06550: PLS-00201: " + st.get(i), "65000", 6550);
            b.out(Integer.parseInt(k[0]), k[1].toLowerCase().endsWith("enc_key") ? s.getEncKey() : s.getMacKey());
        }
    }

    /** The id of the session with that XSID, -1 when there is none. */
    static Integer sessionOf(StandInSession s, String xsid) throws SQLException
    {
        Object[] r = s.row("SELECT SESSION_ID FROM ICX_SESSIONS WHERE XSID = ?", xsid);
        return r == null ? -1 : StandInSession.toInteger(r[0]);
    }

    /** CHECK_SESSION: VALID, INVALID (none or disabled) or EXPIRED (idle past the timeout). */
    static String verdict(StandInSession s, Integer id) throws SQLException
    {
        Object[] r = s.row("SELECT LAST_CONNECT FROM ICX_SESSIONS WHERE SESSION_ID = ? "
                           + "AND (DISABLED_FLAG IS NULL OR DISABLED_FLAG <> 'Y')", id);
        if (r == null)
            return "INVALID";
        Object[] p = s.row("SELECT SESSION_TIMEOUT FROM ICX_PARAMETERS");
        Integer minutes = p == null ? null : StandInSession.toInteger(p[0]);
        java.util.Date last = (java.util.Date)r[0];
        if (minutes != null && last != null && last.getTime() + minutes * 60000L < System.currentTimeMillis())
            return "EXPIRED";
        return "VALID";
    }

    private static String xsid()
    {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder x = new StringBuilder();
        for (int i = 0; i < 26; i++)
            x.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return x.toString();
    }

    private static byte[] random(int n)
    {
        byte[] k = new byte[n];
        RANDOM.nextBytes(k);
        return k;
    }
}
