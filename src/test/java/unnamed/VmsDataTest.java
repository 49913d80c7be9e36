/*
 * Runs the vms data classes against a freshly recreated stvms database, covering conferences,
 * moderators and the administrator record. Each is exercised through its create, find, update and
 * delete calls, checking the boolean, count or null each returns. The database is dropped and
 * rebuilt once before all tests. The administrator test hides two tables by renaming them so the
 * calls fail, then counts the server's connections to see that the failed calls released theirs.
 * Its finally block renames the tables back.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixberel.vms.Administrator;
import com.ixberel.vms.Moderator;
import com.ixberel.vms.WPConference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The vms data layer over stvms, called as its public calls. */
class VmsDataTest {

    @BeforeAll
    static void tables() throws Exception {
        // Dropping and recreating gives empty tables, which the exact counts of 1 below rely on.
        MembershipTest.sql("stvms", "drop database stvms", "create database stvms");
        DatabaseInitializer.initDatabase();
    }

    @Test
    void conferences() {
        VmsConferenceDao dao = new VmsConferenceDao();
        WPConference c = WPConference.newInstance();
        c.name = "weekly";
        c.password = "pw";
        c.topic = "Weekly";
        assertTrue(dao.createConference("vera", c));
        // A second create with the same name returns false rather than throwing.
        assertFalse(dao.createConference("vera", c), "a name is taken once");
        assertEquals(1, dao.countConferences());
        assertEquals(1, dao.countByModerator("vera"));
        // The listing takes 0 and 10 after the moderator's name; the single conference comes back
        // first.
        assertEquals("weekly", ((WPConference) dao.listByModerator("vera", 0, 10).elementAt(0)).name);
        c.topic = "Renamed";
        assertTrue(dao.updateConference(c));
        assertEquals("Renamed", dao.findConference("weekly").topic);
        // The call returns true, and a fresh find reads adminState back as 0.
        assertTrue(dao.setAdminState("weekly", 0));
        assertEquals(0, dao.findConference("weekly").adminState);
        assertTrue(dao.deleteConference("weekly"));
        assertNull(dao.findConference("weekly"));
    }

    @Test
    void moderators() {
        ModeratorDao dao = new ModeratorDao();
        Moderator m = new Moderator();
        m.name = "vera";
        m.password = "secret";
        m.seatLimit = 5;
        m.diskQuota = 100;
        assertTrue(dao.addModerator(m));
        assertFalse(dao.addModerator(m));
        assertEquals(1, dao.countModerators());
        assertEquals(5, dao.findModerator("vera").seatLimit);
        // The stored password is compared with the bean's. After the local change it fails until
        // updatePassword writes the new one.
        assertTrue(dao.authenticate(m));
        m.password = "changed";
        assertFalse(dao.authenticate(m));
        assertTrue(dao.updatePassword(m));
        assertTrue(dao.authenticate(m));
        m.seatLimit = 9;
        assertTrue(dao.updateModerator(m));
        // Listing shows 9, so updateModerator wrote the new seat limit and not just the password.
        assertEquals(9, ((Moderator) dao.listModerators(0, 10).elementAt(0)).seatLimit);
        assertTrue(dao.deleteModerator("vera"));
        assertNull(dao.findModerator("vera"));
    }

    @Test
    void administrator() throws Exception {
        AdminDao dao = new AdminDao();
        Administrator admin = new Administrator();
        // Emptying the table makes the first check start with no stored administrator, so even
        // admin/admin is refused.
        MembershipTest.sql("stvms", "delete from ADMINISTRATOR");
        admin.setName("admin");
        admin.setPassword("admin");
        assertFalse(dao.checkCredentials(admin), "no password is known before one is saved");
        admin.setName("root");
        admin.setPassword("pw");
        assertTrue(dao.saveAdministrator(admin));
        assertEquals("root", dao.getAdministrator().getName());
        assertTrue(dao.checkCredentials(admin));
        admin.setPassword("bad");
        assertFalse(dao.checkCredentials(admin));

        admin.setPassword("pw");
        // This is the baseline number of stvms connections before any call is made to fail.
        int open = connections();
        // Renaming keeps the data but makes every read of these two tables fail inside the data
        // classes.
        MembershipTest.sql("stvms", "rename table ADMINISTRATOR to AWAY1, CONFERENCE to AWAY2");
        try {
            assertFalse(dao.checkCredentials(admin), "no stored administrator can be read");
            assertNull(dao.getAdministrator(), "a failed read is no default administrator");
            // A failed count is reported as -1 rather than thrown.
            assertEquals(-1, new VmsConferenceDao().countConferences());
            // This polls at most 40 times at 50 ms, about two seconds, until the count drops back
            // to the baseline.
            for (int i = 0; i < 40 && connections() > open; i++) {
                Thread.sleep(50); // the server drops a closed connection from its list a moment later
            }
            assertEquals(open, connections(), "the failed calls close their connections");
        } finally {
            // The restore runs even when an assertion fails, so the tables keep their names for
            // later use.
            MembershipTest.sql("stvms", "rename table AWAY1 to ADMINISTRATOR, AWAY2 to CONFERENCE");
        }
    }

    /**
     * This connects as root with an empty password to the local server. It counts process-list
     * rows whose user is stvms, one row per open connection of that user.
     */
    static int connections() throws Exception {
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             java.sql.ResultSet rs = c.createStatement().executeQuery("select count(*) from information_schema.PROCESSLIST where USER='stvms'")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
