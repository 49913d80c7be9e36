/*
 * Loads one virtual class row from the VCLASS table by name and maps its columns onto a VClass.
 * findVClass returns null when no connection is available, when an SQLException occurs, or when no
 * row matches.
 */
package unnamed;

import com.ixberel.ets.VClass;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class VClassRepository {
	public final VClass findVClass(String name) {
		Connection c;

		if ((c = DatabaseConfig.getConnection()) == null)
			return null;

		VClass vc = null;
		// The try-with-resources statement closes the connection on both the normal and the
		// exception path.
		try (c) {
			vc = queryVClass(c, name);
			c.close();
		} catch (SQLException err) {
			System.err.println("SQLException: " + err.getMessage());
			return null;
		}
		return vc;
	}

	private VClass queryVClass(Connection c, String name) throws SQLException {
		PreparedStatement s = c.prepareStatement("select * from VCLASS where name=?");
		s.setString(1, name);
		ResultSet rs;
		rs = s.executeQuery();
		VClass vc = null;

		// Only the first matching row is read.
		if (rs.next()) {
			vc = readVClass(rs);
		}
		s.close();
		return vc;
	}

	private static VClass readVClass(ResultSet rs) throws SQLException {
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

		// The flags are true only for the value 1; any other stored value means false.
		vc.alwaysHappen = rs.getInt("ALWAYSHAPPEN") == 1 ? true : false;
		vc.repeat = rs.getInt("ISREPEAT") == 1 ? true : false;
		vc.repeatInterval = rs.getInt("REPEATINTERVAL");
		vc.timezone = rs.getString("TIMEZONE");
		vc.usermax = rs.getInt("USERMAX");

		// the start time is stored in GMT and converted to the class's own time zone
		Timestamp ts = rs.getTimestamp("STARTTIME");
		Calendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// The year, month, day, hour and minute are copied into a GMT calendar; for example a
		// stored 14:30 with TIMEZONE "GMT+02:00" reads as 16:30 in startTime.
		gmt.set(ts.getYear() + 1900, ts.getMonth(), ts.getDate(), ts.getHours(), ts.getMinutes());
		vc.startTime = new GregorianCalendar(TimeZone.getTimeZone(vc.timezone));
		vc.startTime.setTime(gmt.getTime());

		java.sql.Date date = rs.getDate("EXPIRETIME");
		// The expiry date is placed in a calendar of the JVM's default time zone.
		vc.expireTime = new GregorianCalendar();
		vc.expireTime.setTime(date);

		return vc;
	}
}
