/*
 * Reads and writes conference records kept in two tables: CONFERENCE holds each conference's
 * settings and CONF_MOD links a conference name to its moderator. Each public method opens a
 * connection from ImsDatabase and hands it to a private query or insert helper. It returns null or
 * false when no connection is available or an SQLException reaches it. readConference is the one
 * place that maps a CONFERENCE row to a WPConference, used by both the lookup by name and the
 * paged listing of a moderator's scheduled conferences. saveConference refuses a name that already
 * exists before inserting.
 */
package unnamed;

import com.ixberel.ims.WPConference;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Data Access Object for a WPConference.
 *
 */
public final class ConferenceDao {
    /**
     * Finds the scheduled conferences of a moderator.
     */
    public final Vector findScheduledConferences(String moderator, int start, int offset) {
        // Returns null only when no connection can be obtained. Query errors are handled inside
        // queryScheduledConferences, which then yields whatever conferences were read before the
        // failure, possibly none.
        Connection con;
        if ((con = ImsDatabase.getConnection()) == null) {
            return null;
        }

        try (con) {
            Vector conf = queryScheduledConferences(con, moderator, start, offset);
            con.close();
            return conf;
        }
        catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }
        return null;
    }

    /**
     * Finds a WPConference by name.
     */
    public final WPConference findConference(String name) {
        Connection con;
        if ((con = ImsDatabase.getConnection()) == null) {
            return null;
        }

        try (con) {
            WPConference conf = queryConference(con, name);
            con.close();
            return conf;
        }
        catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }
        return null;
    }

    /**
     * Finds a moderator of the given conference name.
     */
    public final String findModerator(String confName) {
        // Null when there is no connection, no link row for confName, or the lookup fails.
        Connection con;
        if ((con = ImsDatabase.getConnection()) == null) {
            return null;
        }

        try (con) {
            String mod = queryModerator(con, confName);
            con.close();
            return mod;
        }
        catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Saves a WPConference to the database.
     * @return true if successful.
     */
    public final boolean saveConference(String moderator, WPConference conf) {
        Connection con;
        if ((con = ImsDatabase.getConnection()) == null) {
            return false;
        }

        try (con) {
            // An existing conference with the same name blocks the save and gives false rather
            // than an error, so names stay unique among conferences stored through this method.
            WPConference old = queryConference(con, conf.name);
            if (old != null) {
                con.close();
                return false;
            }
            insertConference(con, moderator, conf);
            con.close();
            return true;
        }
        catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
            return false;
        }
    }

    /**
     * Query a conference.
     */
    private WPConference queryConference(Connection con, String name) throws SQLException {
        // Only the first matching row is mapped; null means no conference has that name.
        PreparedStatement stm = con.prepareStatement("select * from CONFERENCE where NAME=?");
        stm.setString(1, name);
        ResultSet rs;
        WPConference conf = null;
        if ((rs = stm.executeQuery()).next()) {
            conf = readConference(rs);
        }
        stm.close();
        return conf;
    }
    
    /**
     * Insert a conference to the database.
     */
    private static void insertConference(Connection con, String moderator, WPConference conf) throws SQLException {
        // The moderator link row is written before the conference row, on the same connection.
        PreparedStatement stm = con.prepareStatement("insert into CONF_MOD values(?, ?)");
        stm.setString(1, String.valueOf(conf.name));
        stm.setString(2, String.valueOf(moderator));
        stm.executeUpdate();
        stm.close();
        // Uses the insert-with-set form accepted by MySQL. Numeric and flag fields are
        // concatenated straight into the SQL text, while the sixteen text fields go through
        // placeholders numbered in the order they appear. Adding or moving a text column therefore
        // means renumbering every setString after it. Boolean settings are written as 1 or 0.
        stm = con.prepareStatement("insert into CONFERENCE set "+
                "name=?, " +
                "topic=?, " +
                "password=?, " +
                "ppassword=?, " +
                "description=?, " +
                "accessCode=?, " +
                "homePage=?, " +
                "onlineImage=?, " +
                "offlineImage=?, " +
                "confType=?, " +
                "MSGOFDAY=?, " +
                "audioBuffer=" + conf.audioBuffer + ", " +
                "pushSpeed=" + conf.pushSpeed + ", " +
                "shareSpeed=" + conf.shareSpeed + ", " +
                "sharedFolderSize=" + conf.sharedFolderSize + ", "+
                "timezone=?, " +
                "StartTime=?, " +
                "duration=" + conf.duration + ", " +
                "expireTime=?, " +
                "isrepeat=" + (conf.isRepeat() ? 1 : 0) + ", "+
                "repeatInterval="+conf.getRepeatInterval()+", "+
                "alwaysHappen="+(conf.isAlwaysHappen() ? 1 : 0)+", "+
                "usermax="+conf.getUsermax()+", "+
                "audioSpeed=?, "+
                "adminState="+conf.getAdminState()+", "+
                "type=?, "+
                "cap="+conf.getCap()
                );
        stm.setString(1, String.valueOf(conf.name));
        stm.setString(2, String.valueOf(conf.topic));
        stm.setString(3, String.valueOf(conf.password));
        stm.setString(4, String.valueOf(conf.ppassword));
        stm.setString(5, String.valueOf(conf.description));
        stm.setString(6, String.valueOf(conf.accessCode));
        stm.setString(7, String.valueOf(conf.homePage));
        stm.setString(8, String.valueOf(conf.onlineImg));
        stm.setString(9, String.valueOf(conf.offlineImg));
        stm.setString(10, String.valueOf(conf.confType));
        // The mod field is stored in the MSGOFDAY column, which readConference reads back into
        // mod.
        stm.setString(11, String.valueOf(conf.mod));
        stm.setString(12, String.valueOf(conf.timezone));
        stm.setString(13, String.valueOf(conf.getStartTimeDB()));
        stm.setString(14, String.valueOf(conf.getExpireTimeDB()));
        stm.setString(15, String.valueOf(conf.getAudioSpeed()));
        stm.setString(16, String.valueOf(conf.getType()));
        stm.executeUpdate();

        stm.close();
    }

    /**
     * Reads a conference from the current record.
     * @param rs current record.
     * @return the WPConference represented by this result set.
     */
    private static WPConference readConference(ResultSet rs) throws SQLException {
        WPConference c = new WPConference();
        c.name = rs.getString("NAME");
        c.password = rs.getString("PASSWORD");
        c.ppassword = rs.getString("PPASSWORD");
        c.description = rs.getString("DESCRIPTION");
        c.accessCode = rs.getString("ACCESSCODE");
        c.homePage = rs.getString("HOMEPAGE");
        c.onlineImg = rs.getString("ONLINEIMAGE");
        c.offlineImg = rs.getString("OFFLINEIMAGE");
        c.confType = rs.getString("CONFTYPE");
        c.mod = rs.getString("MSGOFDAY");
        c.audioBuffer = rs.getInt("AUDIOBUFFER");
        c.pushSpeed = rs.getInt("PUSHSPEED");
        c.shareSpeed = rs.getInt("SHARESPEED");
        c.sharedFolderSize = rs.getInt("SHAREDFOLDERSIZE");
        c.topic = rs.getString("TOPIC");
        c.duration = rs.getInt("DURATION");
        // Only a stored value of exactly 1 becomes true; 0 or any other number reads as false.
        c.alwaysHappen = ((rs.getInt("ALWAYSHAPPEN") == 1) ? true : false);
        c.repeat = ((rs.getInt("ISREPEAT") == 1) ? true : false);
        c.repeatInterval = rs.getInt("REPEATINTERVAL");
        c.timezone = rs.getString("TIMEZONE");
        c.usermax = rs.getInt("USERMAX");
        c.audioSpeed = rs.getString("AUDIOSPEED");
        c.adminState = rs.getInt("ADMINSTATE");
        c.cap = rs.getInt("CAP");
        c.type = rs.getString("type");

        // The stored start time is taken as a GMT wall-clock time: its fields are copied into a
        // GMT calendar, and that instant is then viewed in the conference's own time zone. For
        // example, a stored 14:30 becomes 14:30 GMT, which a calendar in a zone five hours behind
        // GMT reports as 09:30. An unknown timezone id falls back to GMT in TimeZone.getTimeZone.
        Timestamp t = rs.getTimestamp("STARTTIME");
        GregorianCalendar cal =
        new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Timestamp.getYear counts from 1900, and getMonth counts from 0 like GregorianCalendar's
        // months, so only the year needs an offset.
        cal.set(t.getYear()+1900, t.getMonth(), t.getDate(), t.getHours(), t.getMinutes());
        c.startTime = new GregorianCalendar(TimeZone.getTimeZone(c.timezone));
        c.startTime.setTime(cal.getTime());

        // Unlike the start time, the expire date is placed in a calendar using the JVM default
        // time zone.
        Date d = rs.getDate("EXPIRETIME");
        c.expireTime = new GregorianCalendar();
        c.expireTime.setTime(d);
        return c;
    }

    /**
     * Query the scheduled conferences of a moderator.
     */
    private Vector queryScheduledConferences(Connection con, String moderator, int start, int offset) {
        Vector v = new Vector();
        try {
            // LIMIT start,offset follows MySQL: skip start rows, then return at most offset rows,
            // newest start time first. For example, start 20 and offset 10 give the 21st to 30th
            // most recent scheduled conferences. The two ints are concatenated into the SQL text,
            // while the moderator is bound as a parameter.
            PreparedStatement stm = con.prepareStatement("select * from CONFERENCE AS t1, CONF_MOD AS t2 where " +
                    "t1.name=t2.conference AND t1.type='SCHEDULED'" +
                    " AND t2.moderator=?"
                    +" ORDER BY STARTTIME DESC LIMIT " + start+","+offset+";");
            stm.setString(1, moderator);
            ResultSet rs = stm.executeQuery();
            while (rs.next()) {
                WPConference conf = readConference(rs);
                v.addElement(conf);
            }
            stm.close();
        }
        catch (Exception e) {
            // Any exception is printed and the rows collected so far are still returned, so
            // callers see a failure as a short or empty page.
            e.printStackTrace();
        }
        return v;
    }
    
    /**
     * Query the moderator of a conference.
     */
    private static String queryModerator(Connection con, String confName) {
        String s = null;
        try {
            PreparedStatement stm = con.prepareStatement("select moderator from CONF_MOD where "+
                    "conference=?");
            stm.setString(1, confName);
            ResultSet rs = stm.executeQuery();
            // If several link rows name this conference, the last one read wins; if there are
            // none, the result stays null.
            while (rs.next()) {
                s = rs.getString("moderator");
            }
            stm.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

}
