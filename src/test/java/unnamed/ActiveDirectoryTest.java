/*
 * Checks the directory lookups of ModeratorDirectory and UserDirectory against an in-memory LDAP
 * server that holds Active Directory-shaped users and groups. The setup builds the tree, starts
 * listening on the loopback address and points the ims and ums ADManager default instances at it.
 * The tests then switch directory use on, bind as test users and read back the rows copied into
 * the stims and stums MySQL databases. The static switches are set back to false after all tests,
 * and the last test deletes and rewrites both admgr.ini files through ADManager.main.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixberel.ims.Moderator;
import com.ixberel.ums.User;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Active Directory lookups of ModeratorDirectory (ims) and UserDirectory (ums), against an
 * in-memory LDAP directory on this machine filled with AD-shaped users and groups.
 */
class ActiveDirectoryTest {
    /**
     * Every DN below is built from BASE. GROUP holds the meeting users and MODERATORS the
     * moderators, both under the Users container.
     */
    static final String BASE = "dc=company,dc=com";
    static final String USERS = "CN=Users," + BASE;
    static final String GROUP = "CN=CIMeeting," + USERS;
    static final String MODERATORS = "CN=CIMeetingModerator," + USERS;
    static InMemoryDirectoryServer directory;

    @BeforeAll
    static void directory() throws Exception {
        TestServer.start();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checking in the UnboundID server, so AD attributes such
        // as sAMAccountName and memberOf are accepted without being defined.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 389, null));
        // This bind DN and password must agree with the adAdminPass value set on both managers
        // below.
        config.addAdditionalBindCredentials("cn=Administrator," + USERS, "adminpw");
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: " + BASE, "objectClass: domain", "dc: company");
        directory.add("dn: " + USERS, "objectClass: container", "cn: Users");
        // Ann is in both groups, Bob and Dan are users only, and Carl's memberOf points at a
        // different group, so he stands for someone outside the group. A group's member values and
        // a user's memberOf values are written separately. Dan appears only through his own
        // memberOf.
        group(GROUP, "CIMeeting", "CN=Ann Lee," + USERS, "CN=Bob Ray," + USERS);
        group(MODERATORS, "CIMeetingModerator", "CN=Ann Lee," + USERS);
        user("Ann Lee", "ann", "Ann", "Lee", GROUP, MODERATORS);
        user("Bob Ray", "bob", "Bob", "Ray", GROUP);
        user("Carl Out", "carl", "Carl", "Out", "CN=CIMeetingOld," + USERS);
        user("Dan Ng", "dan", "Dan", "Ng", GROUP);
        directory.startListening();
        // The two ADManager classes are separate types, so the loop reaches the same public field
        // and method names through reflection. updateValues is called only after all three fields
        // are set.
        for (Object ad : new Object[] {com.ixberel.ims.ADManager.getDefaultInstance(), com.ixberel.ums.ADManager.getDefaultInstance()}) {
            ad.getClass().getField("adServer").set(ad, "127.0.0.1");
            ad.getClass().getField("adAdminPass").set(ad, "adminpw");
            ad.getClass().getField("adUseUPN").set(ad, false);
            ad.getClass().getMethod("updateValues").invoke(ad);
        }
    }

    static void group(String dn, String name, String... members) throws Exception {
        // Five fixed lines plus one per member, so two members give seven lines.
        String[] lines = new String[5 + members.length];
        lines[0] = "dn: " + dn;
        lines[1] = "objectClass: group";
        lines[2] = "name: " + name;
        lines[3] = "cn: " + name;
        lines[4] = "distinguishedName: " + dn;
        for (int i = 0; i < members.length; i++) {
            lines[5 + i] = "member: " + members[i];
        }
        directory.add(lines);
    }

    static void user(String cn, String login, String given, String sn, String... groups) throws Exception {
        String dn = "CN=" + cn + "," + USERS;
        // Eleven fixed attribute lines. The password is the login plus "pw", so ann binds with
        // annpw, as the tests expect.
        String[] lines = new String[11 + groups.length];
        String[] fixed = {"dn: " + dn, "objectClass: user", "cn: " + cn, "name: " + cn, "sAMAccountName: " + login,
            "userPrincipalName: " + login + "@company.com", "displayName: " + cn, "givenName: " + given, "sn: " + sn,
            "distinguishedName: " + dn, "userPassword: " + login + "pw"};
        System.arraycopy(fixed, 0, lines, 0, fixed.length);
        for (int i = 0; i < groups.length; i++) {
            lines[11 + i] = "memberOf: " + groups[i];
        }
        directory.add(lines);
    }

    @AfterAll
    static void stop() {
        // Resets the static switches so later tests in the same JVM do not reach the directory.
        ModeratorDirectory.setUseActiveDirectory(false);
        UserDirectory.setUseAd(false);
        directory.shutDown(true);
    }

    @Test
    void moderatorsComeFromTheDirectory() throws Exception {
        // Deleting these rows first means any MODERATOR2 row found later was written by this test.
        MembershipTest.sql("stims", "delete from MODERATOR2 where NAME in ('ann', 'bob', 'carl')");
        ModeratorDirectory.setUseActiveDirectory(true);
        ModeratorDirectory moderators = new ModeratorDirectory();
        assertTrue(moderators.authenticate("ann", "annpw"));
        assertFalse(moderators.authenticate("ann", "wrong"));
        assertFalse(moderators.authenticate("carl", "carlpw"), "carl is outside the group");
        assertFalse(moderators.authenticate("ann", ""), "an empty password is no bind as ann");
        com.ixberel.ims.ADManager ad = com.ixberel.ims.ADManager.getDefaultInstance();
        // Names the group by its full DN. The finally block restores the short name the other
        // checks rely on.
        ad.setAdUserGroup(GROUP);
        try {
            assertTrue(moderators.authenticate("bob", "bobpw"), "the group may be named by its whole DN");
        } finally {
            ad.setAdUserGroup("CIMeeting");
        }

        Vector list = moderators.listModerators(0, 100);
        // Two matches the two member values of GROUP, Ann and Bob. Dan is linked only by his own
        // memberOf.
        assertEquals(2, list.size());
        // The listed name is "Lee, Ann", built from sn and givenName. The copied row at the next
        // check stores the displayName "Ann Lee".
        assertEquals("Lee, Ann", ((Moderator) list.elementAt(0)).getDisplayName());

        Moderator ann = moderators.getModerator("ann");
        assertTrue(ann.isModerator());
        assertFalse(moderators.getModerator("bob").isModerator());
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/stims", "root", "");
             ResultSet rs = c.createStatement().executeQuery("select DISPLAYNAME, MODERATOR, SEATLIMIT from MODERATOR2 where NAME='ann'")) {
            assertTrue(rs.next(), "the moderator is copied into MODERATOR2");
            assertEquals("Ann Lee", rs.getString(1));
            assertEquals(1, rs.getInt(2));
            assertEquals(20, rs.getInt(3), "the copied moderator has seats to host");
        }
        assertNull(moderators.getModerator("carl"));
    }

    @Test
    void usersComeFromTheDirectory() throws Exception {
        // Removing bob and carl first proves that findUser writes the USER row itself.
        MembershipTest.sql("stums", "delete from USER where NAME in ('bob', 'carl')");
        UserDirectory.setUseAd(true);
        User bob = new UserDirectory().findUser("bob");
        assertEquals("Bob Ray", bob.getDisplayName());
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/stums", "root", "");
             ResultSet rs = c.createStatement().executeQuery("select DISPLAYNAME from USER where NAME='bob'")) {
            assertTrue(rs.next(), "the user is copied into USER");
            assertEquals("Bob Ray", rs.getString(1));
        }
        assertNull(new UserDirectory().findUser("carl"), "carl is outside the group");
        com.ixberel.ums.ADManager ad = com.ixberel.ums.ADManager.getDefaultInstance();
        // getCTX returns null for an empty password rather than binding as Bob.
        assertNull(ad.getCTX("CN=Bob Ray," + USERS, ""), "an empty password is no bind as bob");

        // Dan is deleted so that the lookup through the DN-named group copies him afresh, and
        // danColumn then reads that new row.
        MembershipTest.sql("stums", "delete from USER where NAME='dan'");
        ad.setAdUserGroup(GROUP);
        try {
            assertEquals("Dan Ng", new UserDirectory().findUser("dan").getDisplayName(), "the group may be named by its whole DN");
        } finally {
            ad.setAdUserGroup("CIMeeting");
        }
        assertNull(danColumn("PASSWORD"), "a directory user has no local password");
        assertNull(danColumn("EMAIL"));
    }

    /**
     * Reads one column of dan's USER row. The column name is concatenated into the SQL, and it is
     * only ever passed a constant.
     */
    static String danColumn(String column) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/stums", "root", "");
             ResultSet rs = c.createStatement().executeQuery("select " + column + " from USER where NAME='dan'")) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void mainWritesTheDefaultSettings() throws Exception {
        File ims = new File("wvhome/ims/admgr.ini");
        File ums = new File("wvhome/default/admgr.ini");
        // Both files are deleted first, so the content checks can only pass if main writes them
        // again with the default group name CIMeeting.
        ims.delete();
        ums.delete();
        com.ixberel.ims.ADManager.main(new String[0]);
        com.ixberel.ums.ADManager.main(new String[0]);
        for (File file : new File[] {ims, ums}) {
            assertTrue(java.nio.file.Files.readString(file.toPath()).contains("<adUserGroup>CIMeeting</adUserGroup>"), file.getPath());
        }
    }
}
