/*
 * Looks up moderator accounts either in Active Directory through ADManager or in the MODERATOR2
 * SQL table, switched by the static useActiveDirectory flag. Each public method checks the flag on
 * every call. In directory mode, single-user lookups copy directory data into MODERATOR2 and
 * insert a row when the user is absent. Authentication locates the user's DN and then binds with
 * it. Listing is served from a static cache that a background thread refreshes once the two-hour
 * timeout passes. Static cache fields are shared by every instance.
 */
package unnamed;

import com.ixberel.ims.ADManager;
import com.ixberel.ims.Moderator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public final class ModeratorDirectory {
    /**
     * Read at the start of each public call, so changing it affects only the calls that follow.
     */
    public static boolean useActiveDirectory = true;

    public static void setUseActiveDirectory(boolean enabled) {
        useActiveDirectory = enabled;
    }

    /**
     * The login attribute drives both the user search filters and the name stored on each
     * Moderator; adUseUPN selects userPrincipalName, otherwise sAMAccountName.
     */
    private static String getLoginAttributeName(ADManager ldap) {
        return ldap.adUseUPN
                ? "userPrincipalName"
                : "sAMAccountName";
    }

    /**
     * Returns the attribute's first value as a String. defaultVal is returned when the attribute
     * is absent or when reading or casting it throws, because the cast sits inside the try.
     */
    private static String getAttributeValue(SearchResult sr,
                                             String attrName, String defaultVal) {
        Attribute attr = sr.getAttributes().get(attrName);
        if (attr != null) {
            try {
                return (String) attr.get();
            } catch (Exception e) {
                return defaultVal;
            }
        }
        return defaultVal;
    }

    // 转义 LDAP 过滤器中的特殊字符
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // Each special character becomes a backslash plus two hex digits, so "a*(b)" becomes
        // "a\2a\28b\29"; other characters are copied as they are.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Whether a memberOf DN is the configured group: the whole DN when the setting is one (it holds
     * '='), else the group whose CN the setting names.
     */
    static boolean isGroup(String dn, String group) {
        // In the CN case both sides are upper-cased and a comma must follow the name. So the
        // setting "Mods" matches "cn=mods,OU=Groups,DC=example,DC=org" but not
        // "CN=Moderators,...". A setting whose first '=' is at index 0 is treated as a CN.
        return group.indexOf('=') > 0 ? dn.equalsIgnoreCase(group)
                : dn.toUpperCase().startsWith("CN=" + group.toUpperCase() + ",");
    }

    // closes a directory context that was opened, on every path
    static void closeContext(DirContext ctx) {
        // Swallows a NamingException from close, so finally blocks can call it even after the
        // normal path has already closed ctx.
        try {
            if (ctx != null) ctx.close();
        } catch (NamingException e) {
        }
    }

    /**
     * Subtree search under baseDN for a group whose name equals groupName. Only the first hit is
     * used. The result is null when nothing matches, when the context is unavailable or when a
     * NamingException occurs; the trace is printed in the last two cases.
     */
    private static String findGroupDN(String groupName) {
        ADManager ldap = ADManager.getDefaultInstance();
        String groupDN = null;
        DirContext ctx = null;
        try {
            SearchControls sc = new SearchControls();
            sc.setReturningAttributes(new String[]{"name"});
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String filter = "(&(objectClass=group)(name="
                    + escapeFilterValue(groupName) + "))" + "";

            String base = ldap.baseDN;

            ctx = ldap.getCTX();
            // Turning an unavailable context into a NamingException sends that case through the
            // same catch and finally path as a failed search.
            if (ctx == null) throw new NamingException("the directory cannot be reached");

            NamingEnumeration results = ctx.search(base, filter, sc);

            if (results.hasMoreElements()) {
                SearchResult sr = (SearchResult) results.next();
                // getName is relative to the search base, hence baseDN is appended:
                // "CN=Mods,OU=Groups" with base "DC=example,DC=org" becomes
                // "CN=Mods,OU=Groups,DC=example,DC=org".
                groupDN = sr.getName() + "," + ldap.baseDN;
            }

            ctx.close();
        } catch (NamingException namEx) {
            namEx.printStackTrace();
        } finally {
            closeContext(ctx);
        }

        return groupDN;
    }

    /**
     * Returns the user's full DN only when the user exists and passes the user-group test.
     * Directory errors are silently swallowed and also yield null, so callers cannot tell an
     * outage from an unknown user.
     */
    private String findUserDN(String userName) {
        ADManager ldap = ADManager.getDefaultInstance();
        String loginAttr = getLoginAttributeName(ldap);
        String userDN = null;
        DirContext ctx = null;
        try {
            SearchControls sc = new SearchControls();
            sc.setReturningAttributes(new String[]{"name", "memberOf"});
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String filter = "(&(objectClass=user)(" + loginAttr
                    + "=" + escapeFilterValue(userName) + "))" + "";

            String base = ldap.baseDN;

            ctx = ldap.getCTX();
            if (ctx == null) throw new NamingException("the directory cannot be reached");

            NamingEnumeration results = ctx.search(base, filter, sc);

            if (results.hasMoreElements()) {
                SearchResult sr = (SearchResult) results.next();

                Attributes attrs = sr.getAttributes();
                Attribute grps = attrs.get("memberOf");
                boolean isMember = false;

                // An empty user-group setting admits every user found. Otherwise a user with no
                // memberOf values is never a member.
                if (ldap.getAdUserGroup().length() == 0) {
                    isMember = true;
                } else if (grps != null) {
                    for (NamingEnumeration memberDNs = grps.getAll();
                            memberDNs.hasMoreElements();) {
                        String dn = (String) memberDNs.next();
                        if (isGroup(dn, ldap.getAdUserGroup())) {
                            isMember = true;
                            break;
                        }
                    }
                }

                if (isMember) {
                    userDN = sr.getName() + "," + ldap.baseDN;
                }
            }

            ctx.close();
        } catch (NamingException namEx) {
            // ignore
        } finally {
            closeContext(ctx);
        }

        return userDN;
    }

    /**
     * Builds a Moderator from the directory, or returns null when the user is missing, fails the
     * user-group test or the search fails. The name stored is the userName argument as given, not
     * the directory value, and displayName defaults to "".
     */
    private Moderator loadModeratorFromAD(String userName) {
        ADManager ldap = ADManager.getDefaultInstance();
        String loginAttr = getLoginAttributeName(ldap);
        Moderator moderator = null;

        DirContext ctx = null;
        try {
            SearchControls sc = new SearchControls();
            sc.setReturningAttributes(
                    new String[]{"name", "displayName", "memberOf"});
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String filter = "(&(objectClass=user)(" + loginAttr
                    + "=" + escapeFilterValue(userName) + "))" + "";

            String base = ldap.baseDN;
            ctx = ldap.getCTX();
            if (ctx == null) throw new NamingException("the directory cannot be reached");

            NamingEnumeration results = ctx.search(base, filter, sc);

            if (results.hasMoreElements()) {
                SearchResult sr = (SearchResult) results.next();
                Attributes attrs = sr.getAttributes();
                Attribute grps = attrs.get("memberOf");
                boolean isMember = false;

                if (ldap.getAdUserGroup().length() == 0) {
                    isMember = true;
                } else if (grps != null) {
                    for (NamingEnumeration memberDNs = grps.getAll();
                            memberDNs.hasMoreElements(); ) {
                        String dn = (String) memberDNs.next();
                        if (isGroup(dn, ldap.getAdUserGroup())) {
                            isMember = true;
                            break;
                        }
                    }
                }

                if (isMember) {
                    String displayName = getAttributeValue(sr, "displayName", "");
                    moderator = new Moderator();
                    moderator.setName(userName);
                    moderator.setDisplayName(displayName);

                    // An empty moderator-group setting makes every admitted user a moderator.
                    // Otherwise setModerator is called only on a memberOf match; getAll is called
                    // again because the first enumeration was consumed by the membership loop.
                    if (ldap.getAdModeratorGroup().length() == 0) {
                        moderator.setModerator(true);
                    } else if (grps != null) {
                        for (NamingEnumeration memberDNs = grps.getAll();
                                memberDNs.hasMoreElements(); ) {
                            String dn = (String) memberDNs.next();
                            if (isGroup(dn, ldap.getAdModeratorGroup())) {
                                moderator.setModerator(true);
                                break;
                            }
                        }
                    }
                }
            }

            ctx.close();
        } catch (NamingException namEx) {
            namEx.printStackTrace();
        } finally {
            closeContext(ctx);
        }

        return moderator;
    }

    /**
     * Credentials count as valid when binding as userDN with the password returns a non-null
     * context. Any exception, including a rejected bind, gives false.
     */
    private static boolean checkCredentials(String userDN, String password) {
        ADManager ldap = ADManager.getDefaultInstance();
        boolean success = false;

        try {
            DirContext ctx = ldap.getCTX(userDN, password);
            if (ctx != null) {
                ctx.close();
                success = true;
            }
        } catch (Exception e) {
            // ignore
        }

        return success;
    }

    /**
     * Cache of the resolved user-group DN, filled on first use by getGroupDN and then reused.
     */
    public static String cachedGroupDN = null;
    /**
     * Last loaded moderator list; null until the first background load finishes, and replaced as a
     * whole by each refresh.
     */
    public static Vector cachedModerators = null;
    /**
     * Zero at start, so the first getCachedModerators call always finds the cache stale and starts
     * a load.
     */
    public static long lastCacheTime = 0;
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms.
     */
    public static long cacheTimeout = 2 * 60 * 60 * 1000; // two hours
    public static boolean cacheLoading = false;

    /**
     * The cacheLoading guard keeps this path from starting a second loader while one is running.
     * The thread swaps in the new list, stamps lastCacheTime and then clears the flag. Directory
     * language "tw" or "cn" selects the displayName loader; any other language selects the
     * surname-and-given-name loader.
     */
    private void refreshCacheAsync() {
        if (cacheLoading) {
            return;
        }
        cacheLoading = true;
        new Thread() {
            public void run() {
                ADManager ldap = ADManager.getDefaultInstance();
                String lang = ldap.getAdLanguage();
                if (lang.equalsIgnoreCase("tw")
                        || lang.equalsIgnoreCase("cn")) {
                    // 中文目录使用 displayName
                    cachedModerators = ModeratorDirectory.this.loadAdModerators();
                } else {
                    // 其他语言使用 "姓, 名"
                    cachedModerators = ModeratorDirectory.this.loadAdModeratorsFull();
                }

                lastCacheTime = System.currentTimeMillis();
                cacheLoading = false;
            }
        }.start();
    }

    /**
     * When the cache is stale and no load is running, this starts a refresh but still returns the
     * current list at once, even if it is stale. It blocks only while no list exists yet, polling
     * every 100 ms. At startup that means waiting for the first background load to finish.
     */
    private Vector getCachedModerators() {
        long now = System.currentTimeMillis();
        if (!cacheLoading && (now - lastCacheTime) > cacheTimeout) {
            refreshCacheAsync();
        }

        // 如果缓存还没完成，等待加载完成
        while (cachedModerators == null) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // ignore
            }
        }

        return cachedModerators;
    }

    /**
     * Uses the caller's context and leaves it open. It collects every member value of each group
     * whose distinguishedName equals groupDN. On a NamingException it prints the trace and returns
     * what was gathered so far.
     */
    private static Vector getGroupMembers(DirContext ctx, String groupDN) {
        ADManager ldap = ADManager.getDefaultInstance();
        Vector memberDNs = new Vector();
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String filter = "(&(objectClass=group)(distinguishedName="
                    + escapeFilterValue(groupDN) + "))" + "";

            String base = ldap.baseDN;

            sc.setReturningAttributes(new String[]{"member"});

            NamingEnumeration results = ctx.search(base, filter, sc);

            while (results.hasMoreElements()) {
                SearchResult sr = (SearchResult) results.next();

                Attributes attrs = sr.getAttributes();
                Attribute member = attrs.get("member");
                if (member != null) {
                    NamingEnumeration memberList = member.getAll();
                    while (memberList.hasMoreElements()) {
                        String dn = (String) memberList.next();
                        memberDNs.addElement(dn);
                    }
                }
            }
        } catch (NamingException namEx) {
            namEx.printStackTrace();
        }
        return memberDNs;
    }

    /**
     * With no user-group setting, it lists every user object under baseDN and keeps only those
     * with a non-empty displayName. With a group set, it resolves the group DN, reads its member
     * DNs and runs one search per member. Members that are not user objects add nothing, and empty
     * display names are kept. A failure midway returns the accounts collected before it.
     */
    private Vector loadAdModerators() {
        ADManager ldap = ADManager.getDefaultInstance();
        String loginAttr = getLoginAttributeName(ldap);
        Vector accounts = new Vector();
        DirContext ctx = null;
        try {
            ctx = ldap.getCTX();
            if (ctx == null) throw new NamingException("the directory cannot be reached");
            String group = ldap.getAdUserGroup();
            if (group.length() == 0) {
                SearchControls sc = new SearchControls();
                sc.setReturningAttributes(
                        new String[]{"name", loginAttr, "displayName"});
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

                String filter = "(&(objectClass=user))" + "";

                NamingEnumeration results = ctx.search(
                        ldap.baseDN, filter, sc);

                while (results.hasMoreElements()) {
                    SearchResult sr = (SearchResult) results.next();
                    String userName = getAttributeValue(sr, loginAttr, "");
                    String displayName = getAttributeValue(sr, "displayName", "");
                    if (displayName != null && displayName.length() != 0) {
                        Moderator moderator = new Moderator();
                        moderator.setName(userName);
                        moderator.setDisplayName(displayName);
                        accounts.addElement(moderator);
                    }
                }
            } else {
                String groupDN = getGroupDN();
                Vector memberDNs = getGroupMembers(ctx, groupDN);
                SearchControls sc = new SearchControls();
                sc.setReturningAttributes(
                        new String[]{"name", loginAttr, "displayName"});
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

                String base = ldap.baseDN;

                for (int i = 0; i < memberDNs.size(); i++) {
                    String dn = (String) memberDNs.elementAt(i);
                    String filter = "(&(objectClass=user)(distinguishedName="
                            + escapeFilterValue(dn) + "))" + "";
                    NamingEnumeration results = ctx.search(base, filter, sc);
                    if (results.hasMoreElements()) {
                        SearchResult sr = (SearchResult) results.next();
                        String userName = getAttributeValue(sr, loginAttr, "");
                        String displayName = getAttributeValue(sr, "displayName", "");
                        Moderator moderator = new Moderator();
                        moderator.setName(userName);
                        moderator.setDisplayName(displayName);
                        accounts.addElement(moderator);
                    }
                }
            }

            ctx.close();
        } catch (NamingException namEx) {
            namEx.printStackTrace();
        } finally {
            closeContext(ctx);
        }
        return accounts;
    }

    /**
     * Same two modes as loadAdModerators, but the display name is "sn, givenName": "Doe" and
     * "Jane" give "Doe, Jane", and a missing given name gives "Doe, ".
     */
    private Vector loadAdModeratorsFull() {
        ADManager ldap = ADManager.getDefaultInstance();
        String loginAttr = getLoginAttributeName(ldap);
        Vector accounts = new Vector();
        DirContext ctx = null;
        try {
            ctx = ldap.getCTX();
            if (ctx == null) throw new NamingException("the directory cannot be reached");
            String group = ldap.getAdUserGroup();
            if (group.length() == 0) {
                SearchControls sc = new SearchControls();
                sc.setReturningAttributes(
                        new String[]{"name", loginAttr, "sn", "givenName"});
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

                String filter = "(&(objectClass=user))" + "";

                NamingEnumeration results = ctx.search(
                        ldap.baseDN, filter, sc);

                while (results.hasMoreElements()) {
                    SearchResult sr = (SearchResult) results.next();
                    String userName = getAttributeValue(sr, loginAttr, "");
                    String sn = getAttributeValue(sr, "sn", "");
                    String gn = getAttributeValue(sr, "givenName", "");
                    // Only the all-users mode skips entries without a surname. In the group mode
                    // such a member is kept with a display name like ", Jane".
                    if (sn == null || sn.length() == 0) {
                        continue;
                    }
                    Moderator moderator = new Moderator();
                    moderator.setName(userName);
                    moderator.setDisplayName(sn + ", " + gn);
                    accounts.addElement(moderator);
                }
            } else {
                String groupDN = getGroupDN();
                Vector memberDNs = getGroupMembers(ctx, groupDN);
                SearchControls sc = new SearchControls();
                sc.setReturningAttributes(
                        new String[]{"name", loginAttr, "sn", "givenName"});
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

                String base = ldap.baseDN;

                for (int i = 0; i < memberDNs.size(); i++) {
                    String dn = (String) memberDNs.elementAt(i);
                    String filter = "(&(objectClass=user)(distinguishedName="
                            + escapeFilterValue(dn) + "))" + "";
                    NamingEnumeration results = ctx.search(base, filter, sc);
                    if (results.hasMoreElements()) {
                        SearchResult sr = (SearchResult) results.next();
                        String userName = getAttributeValue(sr, loginAttr, "");
                        String sn = getAttributeValue(sr, "sn", "");
                        String gn = getAttributeValue(sr, "givenName", "");
                        Moderator moderator = new Moderator();
                        moderator.setName(userName);
                        moderator.setDisplayName(sn + ", " + gn);
                        accounts.addElement(moderator);
                    }
                }
            }

            ctx.close();
        } catch (NamingException namEx) {
            namEx.printStackTrace();
        } finally {
            closeContext(ctx);
        }
        return accounts;
    }

    /**
     * A setting whose first '=' is past index 0 is taken as a full DN; otherwise the group is
     * looked up by name. If the lookup returns null, nothing is cached and the next call searches
     * again.
     */
    private String getGroupDN() {
        if (cachedGroupDN == null) {
            ADManager ldap = ADManager.getDefaultInstance();
            String group = ldap.getAdUserGroup();
            cachedGroupDN = (group.indexOf('=') > 0) ? group : findGroupDN(group);
        }
        return cachedGroupDN;
    }

    private Vector getAllModerators() {
        return getCachedModerators();
    }

    /**
     * Two steps: the DN lookup also enforces user-group membership, so a non-member is refused
     * before any bind is attempted.
     */
    private boolean authenticateAd(String userName, String password) {
        String userDN = findUserDN(userName);
        if (userDN == null) {
            return false;
        }

        return checkCredentials(userDN, password);
    }

    /**
     * If the user has no row, it is synced from the directory first; that sync inserts the row
     * over its own connection. The status update then runs on this connection. A user absent from
     * the directory or outside the group gives false. try-with-resources closes conn on the early
     * return as well.
     */
    private boolean setStatusAndSync(String userName, int status) {
        Connection conn = ImsDatabase.getConnection();
        if (conn == null) {
            return false;
        }
        boolean success = false;
        try (conn) {
            // 检查用户是否已存在数据库
            Moderator moderator = queryModerator(conn, userName);
            if (moderator == null) {
                moderator = syncModeratorFromAD(userName);
                if (moderator == null) {
                    return false;
                }
            }

            updateStatusInDb(conn, userName, status);
            conn.close();
            success = true;
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }
        return success;
    }

    /**
     * The directory view is loaded first, and a null there returns null without touching the
     * database. A new user is inserted with status 1 and the directory's display name and
     * moderator flag. For an existing row, the returned object carries the directory's display
     * name and flag, while its password, quotas and status come from the row.
     */
    private Moderator syncModeratorFromAD(String userName) {
        Moderator adModerator = loadModeratorFromAD(userName);
        if (adModerator == null) {
            return null;
        }

        Connection conn = ImsDatabase.getConnection();
        if (conn == null) {
            return null;
        }

        try (conn) {
            Moderator moderator = queryModerator(conn, userName);
            if (moderator == null) {
                // 用户不存在，插入到数据库
                moderator = new Moderator();
                moderator.setName(userName);
                moderator.setDisplayName(adModerator.getDisplayName());
                moderator.setModerator(adModerator.isModerator());
                moderator.setStatus(1);
                insertModerator(conn, moderator);
            } else {
                // 用户已存在，更新显示名称和权限
                moderator.setDisplayName(adModerator.getDisplayName());
                moderator.setModerator(adModerator.isModerator());
            }
            conn.close();
            return moderator;
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
            return null;
        }
    }

    /**
     * In directory mode the conn argument is ignored and a connection of its own is used.
     * Otherwise the caller's connection is used and left open.
     */
    public final Moderator findModerator(Connection conn,
                                                String userName)
            throws SQLException {
        if (useActiveDirectory) {
            return syncModeratorFromAD(userName);
        } else {
            return queryModerator(conn, userName);
        }
    }

    /**
     * In table mode the result is true whenever the update runs without SQLException, even if no
     * row has that name.
     */
    public final boolean setStatus(String userName, int status) {
        if (useActiveDirectory) {
            return setStatusAndSync(userName, status);
        }
        Connection conn = ImsDatabase.getConnection();
        if (conn == null) {
            return false;
        }
        boolean success = false;
        try (conn) {
            updateStatusInDb(conn, userName, status);
            conn.close();
            success = true;
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }
        return success;
    }

    /**
     * In table mode the password must equal the stored PASSWORD value exactly, case included; an
     * unknown user gives false.
     */
    public final boolean authenticate(String userName, String password) {
        if (useActiveDirectory) {
            return authenticateAd(userName, password);
        }

        Moderator moderator = getModerator(userName);
        if (moderator != null && moderator.getPassword().equals(password)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Directory mode ignores offset and len and returns the whole cached list, the same shared
     * Vector object. Table mode returns null when no connection is available.
     */
    public final Vector listModerators(int offset, int len) {
        if (useActiveDirectory) {
            return getAllModerators();
        }
        Connection conn = ImsDatabase.getConnection();
        if (conn == null) {
            return null;
        }
        Vector vec = null;
        try (conn) {
            vec = queryModerators(conn, offset, len);
            conn.close();
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
            return null;
        }
        return vec;
    }

    /**
     * In directory mode even a plain lookup may insert a MODERATOR2 row, through
     * syncModeratorFromAD.
     */
    public final Moderator getModerator(String userName) {
        if (useActiveDirectory) {
            return syncModeratorFromAD(userName);
        }
        Connection conn = ImsDatabase.getConnection();
        if (conn == null) {
            return null;
        }
        Moderator moderator = null;
        try (conn) {
            moderator = queryModerator(conn, userName);
            conn.close();
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
            return null;
        }
        return moderator;
    }

    /**
     * offset and len are concatenated into "LIMIT offset,len", so offset 20 with len 10 returns
     * the 21st to 30th rows. Every exception is swallowed, leaving an empty or partial Vector.
     */
    private static Vector queryModerators(Connection conn,
                                                     int offset, int len) {
        Vector vec = new Vector();
        try {
            Statement stmt = conn.createStatement();
            ResultSet rs = null;
            rs = stmt.executeQuery(
                    "select * from MODERATOR2 LIMIT " + offset + ","
                            + len + ";");
            while (rs.next()) {
                Moderator moderator = new Moderator();
                moderator.name = rs.getString("NAME");
                moderator.displayName = rs.getString("DISPLAYNAME");
                moderator.password = rs.getString("PASSWORD");
                moderator.seatLimit = rs.getInt("SEATLIMIT");
                moderator.diskQuota = rs.getInt("DISKQUOTA");
                moderator.moderator = rs.getInt("MODERATOR") == 1;
                moderator.status = rs.getInt("STATUS");
                vec.addElement(moderator);
            }
            stmt.close();
        } catch (Exception ex) {
        }
        return vec;
    }

    /**
     * Only the first matching row is read. A MODERATOR value of 1 sets the moderator flag, and any
     * other value clears it. The result is null when no row matches.
     */
    private static Moderator queryModerator(Connection conn,
                                                   String userName)
            throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(
                "select * from MODERATOR2 where NAME=?");
        stmt.setString(1, userName);
        ResultSet rs = null;
        Moderator moderator = null;

        rs = stmt.executeQuery();
        if (rs.next()) {
            moderator = new Moderator();
            moderator.name = rs.getString("NAME");
            moderator.displayName = rs.getString("DISPLAYNAME");
            moderator.password = rs.getString("PASSWORD");
            moderator.seatLimit = rs.getInt("SEATLIMIT");
            moderator.diskQuota = rs.getInt("DISKQUOTA");
            moderator.moderator = rs.getInt("MODERATOR") == 1;
            moderator.status = rs.getInt("STATUS");
        }
        stmt.close();
        return moderator;
    }

    private static void insertModerator(Connection conn,
                                              Moderator moderator)
            throws SQLException {
        // The insert gives no column list, so its seven values go into the table's columns in
        // order: name, display name, password, seat limit, disk quota, moderator flag as 1 or 0,
        // status.
        PreparedStatement stmt = conn.prepareStatement(
                "insert into MODERATOR2 values(?, ?, ?, ?, ?, ?, ?)");
        stmt.setString(1, String.valueOf(moderator.name));
        stmt.setString(2, String.valueOf(moderator.displayName));
        stmt.setString(3, String.valueOf(moderator.password));
        stmt.setInt(4, moderator.seatLimit);
        stmt.setInt(5, moderator.diskQuota);
        stmt.setInt(6, moderator.isModerator() ? 1 : 0);
        stmt.setInt(7, moderator.status);
        stmt.executeUpdate();
        stmt.close();
    }

    /**
     * The number of updated rows is not checked, so an unknown name passes without error.
     */
    private static void updateStatusInDb(Connection conn,
                                               String userName, int status)
            throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(
                "update MODERATOR2 set status=? where name=?");
        stmt.setInt(1, status);
        stmt.setString(2, userName);
        stmt.executeUpdate();
        stmt.close();
    }
}
