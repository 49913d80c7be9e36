/*
 * Reads conferences and moderator names over DatabaseManager connections. Each public method opens
 * one connection, returns null at once when none is available, hands it to a private query method
 * and returns that result, logging an SQLException and returning null. Names go through
 * SqlEscaper.toIso before binding and each mapped conference goes through iso2utf8, so lookup keys
 * and results each pass through a conversion.
 */
package unnamed;

import com.ixberel.emsm.WPConference;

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

/**
 * Conference Dao
 */

public final class EmsmConferenceDao
{

    // Input moderator and page, output conferences.
    public final Vector listConferencesByModerator(String moderator, int directFrom, int hitPerPage)
    {
        // The explicit close and the try's own close both run; closing an already closed
        // Connection is a no-op under JDBC.
        Connection c;

        // Open.
        if ((c = DatabaseManager.getConnection()) == null)
            return (null);

        // Try.
        try (c)
        {
            // Get info.
            Vector v = this.queryConferencesByModerator(c, moderator, directFrom, hitPerPage);

            // Close.
            c.close();

            return v;

        }
        catch(SQLException s)
        {
            // Error.
            System.err.println("SQLException: " + s.getMessage());
            // null here means no connection or a failed close; query errors are caught inside
            // queryConferencesByModerator, which still returns a list.
            return (null);
        }
    }

    // Input conference name, output conference.
    public final WPConference findConference(String name)
    {
		Connection c;

		// Open.
        if ((c = DatabaseManager.getConnection()) == null)
            return (null);

		// Try.
		try (c)
		{
		    // Get info.
		    WPConference desc = this.queryConference(c, name);
		    
		    // Close.
            c.close();

			// desc is null when no row matches, so null covers no match, no connection and an SQL
			// error alike.
			return desc;

        }
		catch(SQLException s)
        {
            // Error.
            System.err.println("SQLException: " + s.getMessage());
            return (null);
        }
	}

	// Input conference name, output moderator name.
    public final String findModeratorName(String name)
    {
        Connection c;

        // Open.
        if ((c = DatabaseManager.getConnection()) == null)
            return (null);

        // Try.
        try (c)
        {
            // Get info.
            String v = this.queryModeratorName(c, name);

            // Close.
            c.close();

            return v;

        }
        catch(SQLException s)
        {
            // Error.
            System.err.println("SQLException: " + s.getMessage());
            return (null);
        }
    }

    // Input conference & connection, output conference info.
    private WPConference queryConference(Connection c, String name) throws SQLException
    {
	    PreparedStatement s;
	    ResultSet r;

		// The name passes through SqlEscaper.toIso before it is bound; mapConference runs iso2utf8
		// on the result.
		name = SqlEscaper.toIso(name);

		// Query.
		s = c.prepareStatement("select * from CONFERENCE where NAME=?");
		s.setString(1, name);
        WPConference desc = null;

        // Do.
        if ((r = s.executeQuery()).next())
            desc = mapConference(r);

        // Closing the statement also closes r; only the first matching row is mapped.
        s.close();

		return desc;
	}

	// Input conference info, output desc info.
    private static WPConference mapConference(ResultSet r) throws SQLException
    {
        WPConference desc;

        // Create.
        desc = new WPConference();

        // Basic.
        desc.name = r.getString("NAME");
        desc.password = r.getString("PASSWORD");
        desc.ppassword = r.getString("PPASSWORD");
        desc.description = r.getString("DESCRIPTION");
        desc.homePage = r.getString("HOMEPAGE");
        desc.onlineImg = r.getString("ONLINEIMAGE");
        desc.offlineImg = r.getString("OFFLINEIMAGE");
        desc.confType = r.getString("CONFTYPE");
        desc.mod = r.getString("MSGOFDAY");

        // Integers.
        desc.audioBuffer = r.getInt("AUDIOBUFFER");
        desc.pushSpeed = r.getInt("PUSHSPEED");
        desc.shareSpeed = r.getInt("SHARESPEED");
        desc.sharedFolderSize = r.getInt("SHAREDFOLDERSIZE");

        // More information.
        desc.topic = r.getString("TOPIC");
        desc.duration = r.getInt("DURATION");
        desc.alwaysHappen = (r.getInt("ALWAYSHAPPEN") == 1);
        desc.repeat = (r.getInt("ISREPEAT") == 1);
        desc.repeatInterval = r.getInt("REPEATINTERVAL");
        desc.timezone = r.getString("TIMEZONE");
        desc.usermax = r.getInt("USERMAX");
        desc.audioSpeed = r.getString("AUDIOSPEED");
        desc.adminState = r.getInt("ADMINSTATE");
        desc.cap = r.getInt("CAP");

        Timestamp ts;
        Date ds;
        Calendar p;

        // Start time is stored in GMT, shown in the conference time zone.
        ts = r.getTimestamp("STARTTIME");
        // The stored wall-clock fields are re-read as GMT and then shown in the conference's zone;
        // seconds and milliseconds are left as the current clock's.
        p = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        p.set(ts.getYear() + 1900, ts.getMonth(), ts.getDate(), ts.getHours(), ts.getMinutes());
        desc.startTime = new GregorianCalendar(TimeZone.getTimeZone(desc.timezone));
        desc.startTime.setTime(p.getTime());
        // EXPIRETIME must be non-null: setTime(null) throws NullPointerException, which
        // findConference does not catch and the moderator listing catches, keeping the rows read
        // so far.
        ds = r.getDate("EXPIRETIME");
        desc.expireTime = new GregorianCalendar();
        desc.expireTime.setTime(ds);

        // Convert.
        desc.iso2utf8();
        return desc;
    }

    /**
     * Takes an already open connection and leaves closing it to the caller.
     */
    private Vector queryConferencesByModerator(Connection connection, String moderator, int directFrom, int hitPerPage)
    {
        ResultSet result;
        PreparedStatement statement;

        moderator = SqlEscaper.toIso(moderator);

        // Create vector.
        Vector conferenceDescriptions = new Vector();

        // Do.
        try
        {
            // Only moderator is bound; directFrom and hitPerPage are concatenated into LIMIT, so
            // 20 and 10 give "LIMIT 20,10": the 21st to 30th conferences, newest start time first.
            // The join's CONF_MOD columns are ignored by mapConference.
            statement = connection.prepareStatement("select * from CONFERENCE AS t1, CONF_MOD AS t2 where " +
                                                    "t1.name=t2.conference AND t2.moderator=? " +
                                                    "ORDER BY STARTTIME DESC LIMIT "+directFrom+","+hitPerPage+";");
            statement.setString(1, moderator);

            // Query.
            result = statement.executeQuery();


            // Iterate, add conference to vector.
            while(result.next())
                conferenceDescriptions.addElement(mapConference(result));

            // Close statement.
            statement.close();

        }
        catch (Exception e)
        {
            // Any failure, including one inside mapConference, leaves the rows mapped so far in
            // the Vector, so this method never returns null.
            e.printStackTrace();
        }

        // Return the conference vector.
        return conferenceDescriptions;
    }

    private static String queryModeratorName(Connection connection, String conferenceName)
    {
        ResultSet result;
        PreparedStatement statement;
        String moderatorName = null;

        conferenceName = SqlEscaper.toIso(conferenceName);

        // Do.
        try
        {
            // Query.
            statement = connection.prepareStatement("select moderator from CONF_MOD where conference=?");
            statement.setString(1, conferenceName);
            // Every matching row overwrites moderatorName, so with several moderators the last row
            // read wins and with none it stays null.
            result = statement.executeQuery();

            // Keep the last value.
            while(result.next())
                moderatorName = result.getString("moderator");

            // Close statement.
            statement.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Both a found name and null pass through SqlEscaper.toUtf8 before returning.
        moderatorName = SqlEscaper.toUtf8(moderatorName);

        // Return the moderator name.
        return moderatorName;
    }
}
