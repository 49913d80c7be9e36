/*
 * Reads scheduled events from TssDbConfig connections, each public method opening and closing its
 * own. Rows become Event objects through readEvent; findEvent then adds the event's user IDs from
 * a second query on the same connection. Errors are printed to standard error, not thrown.
 */
package unnamed;

import com.ixberel.tss.Event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads the scheduled events of sttss: EVENT, with the teachers and students of EVENT_USER.
 */
public final class EventQuery {

    /**
     * No row and any error both give 0, the same as an empty table.
     */
    public final int countEvents() {
        try (Connection c = TssDbConfig.getConnection()) {
            ResultSet rs = c.prepareStatement("select count(*) from EVENT").executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            System.err.println("SQLException: " + e.getMessage());
            return 0;
        }
    }

    /** count events from offset on, by start time. */
    public final Vector listEvents(int offset, int count) {
        // offset 0 and count 10 give the ten earliest events; an error gives null, no rows an
        // empty Vector.
        try (Connection c = TssDbConfig.getConnection()) {
            PreparedStatement ps = c.prepareStatement("select * from EVENT order by StartTime limit ?, ?");
            ps.setInt(1, offset);
            ps.setInt(2, count);
            ResultSet rs = ps.executeQuery();
            Vector events = new Vector();
            while (rs.next()) {
                events.addElement(readEvent(rs));
            }
            return events;
        } catch (Exception e) {
            System.err.println("SQLException: " + e.getMessage());
            return null;
        }
    }

    /** The event with its teachers and students, or null. */
    public final Event findEvent(String id) {
        try (Connection c = TssDbConfig.getConnection()) {
            PreparedStatement ps = c.prepareStatement("select * from EVENT where EventID=?");
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Event event = readEvent(rs);
            // The second query runs only after the event row is found, on the same connection.
            ps = c.prepareStatement("select * from EVENT_USER where EventID=?");
            ps.setString(1, id);
            rs = ps.executeQuery();
            // TeacherYN 1 files the UserID under teachers; any other value, including 0, files it
            // under students.
            while (rs.next()) {
                (rs.getInt("TeacherYN") == 1 ? event.teachers : event.students).addElement(rs.getString("UserID"));
            }
            return event;
        } catch (Exception e) {
            System.err.println("SQLException: " + e.getMessage());
            return null;
        }
    }

    // the start time is stored in GMT and shown in the event's own time zone
    private static Event readEvent(ResultSet rs) throws SQLException {
        Event event = new Event();
        event.eventID = rs.getString("EventID");
        event.timezone = rs.getString("TIMEZONE");
        event.classLength = rs.getInt("ClassLength");
        event.meetBeginning = rs.getInt("MeetAtBeginningYN") == 1;
        event.meetEnd = rs.getInt("MeetAtEndYN") == 1;
        // A null StartTime throws here, and the caller's catch turns it into null.
        Timestamp ts = rs.getTimestamp("StartTime");
        Calendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Seconds are copied and milliseconds cleared next, so the time is exact to the second; a
        // stored 09:30:15 shows as 18:30:15 in Asia/Tokyo.
        gmt.set(ts.getYear() + 1900, ts.getMonth(), ts.getDate(), ts.getHours(), ts.getMinutes(), ts.getSeconds());
        gmt.set(Calendar.MILLISECOND, 0);
        event.startTime = new GregorianCalendar(TimeZone.getTimeZone(event.timezone));
        event.startTime.setTime(gmt.getTime());
        return event;
    }
}
