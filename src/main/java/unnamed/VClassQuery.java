/*
 * Loads virtual-class records for a student or a teacher, one page at a time, from a joined SQL
 * query. Each public method takes a DatabaseConfig connection, hands it to a private query method
 * that builds the paged SQL and maps each row through readVClass, then closes it. readVClass
 * copies the columns into a VClass and turns the start time, stored as GMT, into a calendar in the
 * class's own zone.
 */
package unnamed;

import com.ixberel.ets.VClass;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public final class VClassQuery {

    //	* * * * * * P R I V A T E   M E T H O D S * * * * * * *
    static private VClass readVClass(ResultSet rs) throws SQLException {
        VClass vc = new VClass();
        vc.name = rs.getString("NAME");
        vc.topic = rs.getString("TOPIC");
        vc.description = rs.getString("DESCRIPTION");
        vc.homePage = rs.getString("HOMEPAGE");
        vc.confType = rs.getString("CONFTYPE");
        vc.mod = rs.getString("MSGOFDAY");
        vc.audioBuffer = rs.getInt("AUDIOBUFFER");
        vc.pushSpeed = rs.getInt("PUSHSPEED");
        vc.shareSpeed = rs.getInt("SHARESPEED");
        vc.sharedFolderSize = rs.getInt("SHAREDFOLDERSIZE");
        vc.duration = rs.getInt("DURATION");
        // Flags are true only for exactly 1; zero, any other number or SQL NULL (read as 0) gives
        // false.
        vc.alwaysHappen = rs.getInt("ALWAYSHAPPEN") == 1 ? true : false;
        vc.repeat = rs.getInt("ISREPEAT") == 1 ? true : false;
        vc.repeatInterval = rs.getInt("REPEATINTERVAL");
        vc.timezone = rs.getString("TIMEZONE");
        vc.usermax = rs.getInt("USERMAX");
        Timestamp ts = rs.getTimestamp("STARTTIME");
        // here, we must take care:
        // 1. the starttime has timezone reference to GMT
        // 2. the timezone in the vc has the reference for local zone.
        // so the actual start time should be local time with respect to current
        // time zone of VClass.
        // first convert it to GMT calendar
        Calendar gmtCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // The deprecated Timestamp getters give the wall-clock fields as the JVM's default zone
        // sees them; setting them unchanged on a GMT calendar makes the stored clock time count as
        // GMT.
        int year = ts.getYear() + 1900;
        int month = ts.getMonth();
        int day = ts.getDate();
        int hour = ts.getHours();
        int min = ts.getMinutes();
        gmtCalendar.set(year, month, day, hour, min);
        // now, convert it to local time zone.
        vc.startTime = new GregorianCalendar(TimeZone.getTimeZone(vc.timezone));
        vc.startTime.setTime(gmtCalendar.getTime());

        Date date = rs.getDate("EXPIRETIME");
        // Expiry gets no zone conversion and uses the JVM's default zone.
        vc.expireTime = new GregorianCalendar();
        vc.expireTime.setTime(date);
        return vc;
    }

    /**
     * Pages through the classes linked to a student in RCS, newest start time first. MySQL's LIMIT
     * start,limit skips start rows and returns up to limit, e.g. start 20 with limit 10 gives rows
     * 21 to 30. Only id is bound; the two ints go straight into the SQL text.
     */
    private Vector queryClassesByStudent(Connection conn, String id, int start,
            int limit) {
        PreparedStatement stmt;
        ResultSet rs;
        Vector arr = new Vector();
        try {
            StringBuffer query = new StringBuffer();
            query
                    .append("select * from VCLASS AS tc, RCS AS tr where tc.name=tr.vclass AND tr.student=?");
            query.append(" ORDER BY STARTTIME DESC");
            query.append(" LIMIT ");
            query.append(start);
            query.append(",");
            query.append(limit);
            query.append(";");
            stmt = conn.prepareStatement(query.toString());
            stmt.setString(1, id);
            rs = stmt.executeQuery();
            // Any exception, including one from readVClass part-way through, is printed and the
            // rows read so far are returned.
            while (rs.next()) {
                VClass vc = readVClass(rs);
                arr.addElement(vc);
            }
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }

    //  * * * * * * Q U E R Y   E N G I N E   * * * * * * * * *
    private Vector queryClassesByTeacher(Connection conn, String id, int start,
            int limit) {
        PreparedStatement stmt;
        ResultSet rs;
        Vector arr = new Vector();
        try {
            StringBuffer query = new StringBuffer();
            // Same paging as the student query, joined through RCT on the teacher column instead.
            query
                    .append("select * from VCLASS AS tc, RCT AS tr where tc.name=tr.vclass AND tr.teacher=?");
            query.append(" ORDER BY STARTTIME DESC");
            query.append(" LIMIT ");
            query.append(start);
            query.append(",");
            query.append(limit);
            query.append(";");
            stmt = conn.prepareStatement(query.toString());
            stmt.setString(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                VClass vc = readVClass(rs);
                arr.addElement(vc);
            }
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }

    //	* * * * * * P U B L I C   M E T H O D S * * * * * * *
    public final Vector getClassesByStudent(String id, int start, int limit) {
        // Null means no connection or a failing close; an empty Vector means the page had no rows.
        Connection ec = DatabaseConfig.getConnection();
        if (ec == null) // error creating connection
            return null;
        // The query method catches its own errors, so only ec.close() can reach this catch.
        try {
            Vector arr = queryClassesByStudent(ec, id, start, limit);
            ec.close();
            return arr;
        } catch (SQLException ex) {
            System.err.println("SQLException: " + ex.getMessage());
        }
        return null;
    }

    public final Vector getClassesByTeacher(String id, int start, int limit) {
        Connection ec = DatabaseConfig.getConnection();
        if (ec == null) // error creating connection
            return null;
        try {
            Vector arr = queryClassesByTeacher(ec, id, start, limit);
            ec.close();
            return arr;
        } catch (SQLException ex) {
            System.err.println("SQLException: " + ex.getMessage());
        }
        return null;
    }

}
