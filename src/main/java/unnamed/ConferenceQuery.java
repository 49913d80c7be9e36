/*
 * Looks up conferences and their moderators over EmsDatabase connections, each method opening and
 * closing its own. findConference and listConferencesByModerator pass SQL and parameters to query,
 * which binds them in order and maps each row through read; failures are logged to standard error,
 * never thrown.
 */
package unnamed;

import com.ixberel.ems.WPConference;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads the conferences of stems and their moderators (CONFERENCE, CONF_MOD).
 */
public final class ConferenceQuery {

    /**
     * Yields the first matching row; both no match and a failed query give null.
     */
    public final WPConference findConference(String name) {
        Vector v = query("select * from CONFERENCE where NAME=?", name);
        return (v == null || v.isEmpty()) ? null : (WPConference) v.elementAt(0);
    }

    /**
     * Only the first row is read; no row and any exception both give null.
     */
    public final String findModerator(String confName) {
        try (Connection c = EmsDatabase.getConnection()) {
            PreparedStatement ps = c.prepareStatement("select MODERATOR from CONF_MOD where CONFERENCE=?");
            ps.setString(1, confName);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            System.err.println("SQLException: " + e.getMessage());
            return null;
        }
    }

    /**
     * offset and count bind to LIMIT ?, ?, so offset 20 and count 10 give the 21st to 30th
     * conferences by name; a failed query becomes an empty Vector.
     */
    public final Vector listConferencesByModerator(String moderator, int offset, int count) {
        Vector v = query("select t1.* from CONFERENCE AS t1, CONF_MOD AS t2 where t1.NAME=t2.CONFERENCE"
                + " AND t2.MODERATOR=? ORDER BY t1.NAME LIMIT ?, ?", moderator, offset, count);
        return v == null ? new Vector() : v;
    }

    /**
     * Binds params by position from 1; returns null only on an exception, and an empty Vector when
     * no row matches.
     */
    private static Vector query(String sql, Object... params) {
        try (Connection c = EmsDatabase.getConnection()) {
            PreparedStatement ps = c.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            Vector v = new Vector();
            while (rs.next()) {
                v.addElement(read(rs));
            }
            return v;
        } catch (Exception e) {
            System.err.println("SQLException: " + e.getMessage());
            return null;
        }
    }

    private static WPConference read(ResultSet rs) throws SQLException {
        WPConference c = WPConference.newInstance();
        c.name = rs.getString("NAME");
        c.topic = rs.getString("TOPIC");
        c.description = rs.getString("DESCRIPTION");
        c.password = rs.getString("PASSWORD");
        c.ppassword = rs.getString("PPASSWORD");
        c.homePage = rs.getString("HOMEPAGE");
        c.onlineImg = rs.getString("ONLINEIMAGE");
        c.offlineImg = rs.getString("OFFLINEIMAGE");
        c.confType = rs.getString("CONFTYPE");
        c.mod = rs.getString("MSGOFDAY");
        c.audioBuffer = rs.getInt("AUDIOBUFFER");
        c.pushSpeed = rs.getInt("PUSHSPEED");
        c.shareSpeed = rs.getInt("SHARESPEED");
        c.sharedFolderSize = rs.getInt("SHAREDFOLDERSIZE");
        c.timezone = rs.getString("TIMEZONE");
        c.usermax = rs.getInt("USERMAX");
        c.repeat = rs.getInt("ISREPEAT") == 1;
        c.repeatInterval = rs.getInt("REPEATINTERVAL");
        c.alwaysHappen = rs.getInt("ALWAYSHAPPEN") == 1;
        c.duration = rs.getInt("DURATION");
        c.audioSpeed = rs.getString("AUDIOSPEED");
        c.adminState = rs.getInt("ADMINSTATE");
        c.cap = rs.getInt("CAP");
        // the start time is stored in GMT and shown in the conference's own time zone
        Timestamp t = rs.getTimestamp("STARTTIME");
        // The Timestamp's wall-clock fields are copied into a GMT calendar, so the stored value
        // counts as GMT whatever the JVM's zone; seconds and milliseconds are not set and keep the
        // values of the moment the calendar was built.
        GregorianCalendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        gmt.set(t.getYear() + 1900, t.getMonth(), t.getDate(), t.getHours(), t.getMinutes());
        // An unknown zone ID falls back to GMT; with Asia/Tokyo a stored 09:00 shows as 18:00.
        c.startTime = new GregorianCalendar(TimeZone.getTimeZone(c.timezone));
        c.startTime.setTime(gmt.getTime());
        // Without an EXPIRETIME, expireTime keeps whatever WPConference.newInstance gave it.
        if (rs.getDate("EXPIRETIME") != null) {
            c.expireTime.setTime(rs.getDate("EXPIRETIME"));
        }
        return c;
    }
}
