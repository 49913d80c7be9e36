/*
 * Checks how each module decides a join from rows in its database. Every test first rewrites the
 * rows with sql, then calls join. join routes a guest request to the context of the service named
 * by the group's first two letters and returns its holder. The holder carries either a conference
 * or a refusal reason. fullRooms pre-fills a room in a fresh registry to test seat limits, and the
 * last test drives a class scheduler that assigns users to numbered rooms.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixberel.wpcommon.MembershipRequest;
import com.ixberel.wpcommon.UserInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each module's context decides a join from the data in its database. */
class MembershipTest {

    /** The columns that the CONFERENCE tables of stims, stems and stemsm share, and their values. */
    static final String CONFERENCE_COLUMNS = "insert into CONFERENCE (NAME, TOPIC, DESCRIPTION, PASSWORD, PPASSWORD,"
            + " HOMEPAGE, ONLINEIMAGE, OFFLINEIMAGE, CONFTYPE, MSGOFDAY, AUDIOBUFFER, PUSHSPEED, SHARESPEED,"
            + " SHAREDFOLDERSIZE, TIMEZONE, STARTTIME, EXPIRETIME, USERMAX, ISREPEAT, REPEATINTERVAL, ALWAYSHAPPEN, DURATION, ";
    /**
     * Holds the 21 values for every column after NAME. Callers write the name first, then these
     * values, then their own module-specific values, matching the columns that each caller appends
     * after CONFERENCE_COLUMNS' trailing comma. The password is pw, which is why joins with pw
     * pass.
     */
    static final String CONFERENCE_VALUES = "'Topic', 'Description', 'pw', 'chair', 'http://home', '', '', "
            + "'MCONFERENCING', 'hello', 5, 384, 10000, 1000, 'GMT', '2026-01-01 10:00:00', '2099-01-01', 10, 0, 1, 1, 30";

    @BeforeAll
    static void modules() throws Exception {
        TestServer.start();
    }

    /**
     * Runs the statements in order as root over one connection, closing both statement and
     * connection even when a statement fails.
     */
    static void sql(String db, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + db, "root", "");
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * The first two letters pick the service, so imone goes to im. The tests show that group imone
     * yields the conference named one. The room is opened in the given registry, so occupants
     * added there count against limits.
     */
    static ConferenceHolder join(RoomRegistry rooms, String group, String password, String helpInfo) {
        UserInfo u = new UserInfo();
        u.username = "guest";
        MembershipRequest request = new MembershipRequest(group, password, u);
        request.helpInfo = helpInfo;
        ConferenceRoom room = rooms.openRoom(group);
        return ServiceRegistry.getInstance().lookup(group.substring(0, 2)).getContext()
                .createHandler(rooms, room, "guest", request);
    }

    /** Fills the moderator's other room with as many users as his seat limit allows. */
    static RoomRegistry fullRooms(String group, int users) {
        RoomRegistry rooms = new RoomRegistry();
        ConferenceRoom other = rooms.openRoom(group);
        for (int i = 0; i < users; i++) {
            UserInfo u = new UserInfo();
            u.username = "user" + i;
            other.addUser(new UserSlot(u, 0), (short) 0);
        }
        return rooms;
    }

    @Test
    void instantMessagingConferences() throws Exception {
        // Both rooms belong to mia, whose moderator row allows 2 seats. Two users in two leave no
        // seat for a join to one, while one user leaves a seat free. A wrong password gives an
        // empty reason and an unknown room gives no retry.
        sql("stims", "delete from CONFERENCE", "delete from CONF_MOD", "delete from MODERATOR2",
                CONFERENCE_COLUMNS + "ACCESSCODE, AUDIOSPEED, ADMINSTATE, TYPE, CAP) values ('one', " + CONFERENCE_VALUES
                + ", '', 'NGSM', 1, 'SCHEDULED', 4095), ('two', " + CONFERENCE_VALUES
                + ", '', 'NGSM', 1, 'SCHEDULED', 4095)",
                "insert into CONF_MOD values ('one', 'mia'), ('two', 'mia')",
                "insert into MODERATOR2 values ('mia', 'Mia', 'x', 2, 100, 1, 1)");
        assertEquals("one", join(new RoomRegistry(), "imone", "pw", null).conference.getName());
        assertEquals("", join(new RoomRegistry(), "imone", "bad", null).reason);
        assertEquals("no retry", join(new RoomRegistry(), "imnone", "pw", null).reason);
        assertEquals("seat limit exceeded", join(fullRooms("imtwo", 2), "imone", "pw", null).reason,
                "the moderator's seats are taken in his other room");
        assertNotNull(join(fullRooms("imtwo", 1), "imone", "pw", null).conference);
    }

    @Test
    void eMeetingConferences() throws Exception {
        // two has ADMINSTATE 0, so joining it is refused with no retry, while one has 1 and
        // admits. max's seats are shared across both rooms.
        sql("stems", "delete from CONFERENCE", "delete from CONF_MOD", "delete from MODERATOR2",
                CONFERENCE_COLUMNS + "AUDIOSPEED, ADMINSTATE, CAP)"
                + " values ('one', " + CONFERENCE_VALUES + ", 'NGSM', 1, 4095),"
                + " ('two', " + CONFERENCE_VALUES + ", 'NGSM', 0, 4095)",
                "insert into CONF_MOD values ('one', 'max'), ('two', 'max')",
                "insert into MODERATOR2 values ('max', 'x', 2, 100)");
        assertEquals("one", join(new RoomRegistry(), "emone", "pw", null).conference.getName());
        assertEquals("no retry", join(new RoomRegistry(), "emtwo", "pw", null).reason, "disabled by the administrator");
        assertEquals("seat limit exceeded", join(fullRooms("emtwo", 2), "emone", "pw", null).reason);
    }

    @Test
    void enterpriseConferences() throws Exception {
        // free has no CONF_MOD row, so it counts as unreserved. ned's single seat is filled by one
        // user already in one itself.
        sql("stemsm", "delete from CONFERENCE", "delete from CONF_MOD", "delete from MODERATOR2",
                CONFERENCE_COLUMNS + "AUDIOSPEED, ADMINSTATE, CAP)"
                + " values ('one', " + CONFERENCE_VALUES + ", 'NGSM', 1, 4095),"
                + " ('free', " + CONFERENCE_VALUES + ", 'NGSM', 1, 4095)",
                "insert into CONF_MOD values ('one', 'ned')",
                "insert into MODERATOR2 values ('ned', 'x', 'Ned', 'ned@example.org', 1, 100)");
        assertEquals("one", join(new RoomRegistry(), "enone", "pw", null).conference.getName());
        assertEquals("This room has not been reserved.", join(new RoomRegistry(), "enfree", "pw", null).reason);
        assertEquals("seat limit exceeded", join(fullRooms("enone", 1), "enone", "pw", null).reason);
    }

    @Test
    void eTeachingClasses() throws Exception {
        // helpInfo is the role followed by the user id. The password is checked against that
        // TEACHER or STUDENT row, and membership against RCT or RCS. s1 is enrolled only in math,
        // so joining art fails.
        sql("stets", "delete from VCLASS", "delete from TEACHER", "delete from STUDENT", "delete from RCT", "delete from RCS",
                "insert into VCLASS values ('math', 'Math', '', '', 'MCONFERENCING', '', 5, 384, 10000, 1000, 'GMT',"
                + " '2026-01-01 10:00:00', '2099-01-01', 10, 0, 1, 1, 30),"
                + " ('art', 'Art', '', '', 'MCONFERENCING', '', 5, 384, 10000, 1000, 'GMT',"
                + " '2026-01-01 10:00:00', '2099-01-01', 10, 0, 1, 1, 30)",
                "insert into TEACHER values ('t1', 'Tom', 'tom@example.org', 'tpw')",
                "insert into STUDENT values ('s1', 'Sue', 'sue@example.org', 'spw')",
                "insert into RCT values ('math', 't1')", "insert into RCS values ('math', 's1')");
        assertEquals("math", join(new RoomRegistry(), "etmath", "tpw", "Teachert1").conference.getName());
        assertEquals("math", join(new RoomRegistry(), "etmath", "spw", "Students1").conference.getName());
        assertNull(join(new RoomRegistry(), "etart", "spw", "Students1").conference, "not in the class");
        assertNull(join(new RoomRegistry(), "etmath", "bad", "Teachert1").conference);
        assertEquals("no retry", join(new RoomRegistry(), "etnone", "spw", "Students1").reason);
    }

    @Test
    void scheduledClassesPublishTheirSlots() throws Exception {
        sql("stums", "delete from USER",
                "insert into USER values ('t1', 'T1', 'p1', ''), ('t2', 'T2', 'p2', ''), ('s1', 'S1', 'q1', ''),"
                + " ('s2', 'S2', 'q2', ''), ('s3', 'S3', 'q3', ''), ('s4', 'S4', 'q4', '')");
        // The event starts 2 seconds after the insert, in UTC. The last column of EVENT_USER is 1
        // for teachers t1 and t2 and 0 for students; gone has no USER row.
        sql("sttss", "delete from EVENT", "delete from EVENT_USER",
                "insert into EVENT values ('e1', UTC_TIMESTAMP() + INTERVAL 2 SECOND, 'GMT', 1, 0, 1)",
                "insert into EVENT_USER values ('e1', 't1', 1), ('e1', 't2', 1), ('e1', 's1', 0), ('e1', 's2', 0),"
                + " ('e1', 's3', 0), ('e1', 's4', 0), ('e1', 'gone', 0)");
        // Polls up to 8 s for t1's slot, allowing time for the event to start and the scheduler to
        // act.
        ClassSessionScheduler scheduler = new ClassSessionScheduler("ts");
        scheduler.start();
        long end = System.currentTimeMillis() + 8000;
        while (scheduler.lookupSlotName("t1") == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("Room0", scheduler.lookupSlotName("t1"));
        assertEquals("Room1", scheduler.lookupSlotName("t2"));
        assertEquals("Room0", scheduler.lookupSlotName("s2"));
        assertEquals("Room1", scheduler.lookupSlotName("s3"));
        assertNull(scheduler.lookupSlotName("gone"), "users unknown to the user directory get no slot");

        RoomRegistry rooms = new RoomRegistry();
        UserInfo s3 = new UserInfo();
        s3.username = "s3";
        // A scheduled user joins tsRoom1 with the password from the USER table, and the conference
        // is named by the slot without the ts prefix. The wrong room or the wrong key is refused
        // with its own reason.
        ConferenceHolder ok = scheduler.getContext().createHandler(rooms, rooms.openRoom("tsRoom1"), "s3",
                new MembershipRequest("tsRoom1", "q3", s3));
        assertEquals("Room1", ok.conference.getName());
        assertEquals("Wrong room, please log in again.", scheduler.getContext().createHandler(rooms,
                rooms.openRoom("tsRoom0"), "s3", new MembershipRequest("tsRoom0", "q3", s3)).reason);
        assertEquals("Wrong key.", scheduler.getContext().createHandler(rooms,
                rooms.openRoom("tsRoom1"), "s3", new MembershipRequest("tsRoom1", "bad", s3)).reason);
    }
}
