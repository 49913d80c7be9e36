/*
 * Reads and writes conference records over JDBC. Each public method takes a connection from
 * DbConfig.getConnection, hands it to a private helper that runs the SQL, and turns a missing
 * connection or an SQLException into false, -1 or null after printing the message. Table
 * CONFERENCE holds one row per conference keyed by NAME, and CONF_MOD links a conference name to
 * its moderator; moderator lookups join the two on that name, and creation and deletion write both
 * tables. readConference turns each returned row back into a WPConference.
 */
package unnamed;

import com.ixberel.vms.WPConference;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public final class VmsConferenceDao
{
    public final boolean addConference(WPConference conference)
    {
        Connection connection;
        // With no connection available nothing is queried and false is returned.
        if ((connection = DbConfig.getConnection()) == null)
            return false;
        // try-with-resources closes the connection on every exit, including an SQLException; after
        // the explicit close before each return, that second close is a no-op, as JDBC defines for
        // an already closed connection.
        try (connection)
        {
            WPConference candidate = conference;
            // pick random ids until one is not taken yet
            while (true)
            {
                // The lookup reads conference.name, the same object candidate points to, so the
                // loop ends only when no CONFERENCE row has the name left by the latest
                // createRandomID call. Nothing is inserted; true only means the final lookup found
                // no row.
                candidate.createRandomID();
                if (queryConference(connection, conference.name) == null)
                    break;
                candidate = conference;
            }
            connection.close();
            return true;
        }
        catch (SQLException e)
        {
            System.err.println(new StringBuffer().append("SQLException: ").append(e.getMessage()).toString());
            return false;
        }
    }

    public final int countByModerator(String moderator)
    {
        Connection connection;
        // -1 marks a missing connection or a failed query, kept apart from a genuine count of 0.
        if ((connection = DbConfig.getConnection()) == null)
            return -1;
        try (connection)
        {
            int count = countByModeratorRows(connection, moderator);
            connection.close();
            return count;
        }
        catch (SQLException e)
        {
            System.err.println(new StringBuffer().append("SQLException: ").append(e.getMessage()).toString());
            return -1;
        }
    }

    /**
     * Same -1 convention as countByModerator, counted over every row of CONFERENCE regardless of
     * moderator or admin state.
     */
    public final int countConferences()
    {
        Connection connection;
        if ((connection = DbConfig.getConnection()) == null)
            return -1;
        try (connection)
        {
            int count = countConferenceRows(connection);
            connection.close();
            return count;
        }
        catch (SQLException e)
        {
            System.err.println(new StringBuffer().append("SQLException: ").append(e.getMessage()).toString());
            return -1;
        }
    }

    public final Vector listConferences(int offset, int count)
    {
        Connection connection;
        if ((connection = DbConfig.getConnection()) == null)
            return null;
        try (connection)
        {
            // queryConferences catches its own exceptions, so a failed query comes back as an
            // empty or partial Vector; null here only means no connection.
            Vector vector = queryConferences(connection, offset, count);
            connection.close();
            return vector;
        }
        catch (SQLException e)
        {
            System.err.println(new StringBuffer().append("SQLException: ").append(e.getMessage()).toString());
            return null;
        }
    }

    public final Vector listByModerator(String moderator, int offset, int count)
    {
        Connection connection;
        if ((connection = DbConfig.getConnection()) == null)
            return null;
        try (connection)
        {
            // As in listConferences, errors inside queryByModerator surface as a short or empty
            // Vector rather than null.
            Vector vector = queryByModerator(connection, moderator, offset, count);
            connection.close();
            return vector;
        }
        catch (SQLException e)
        {
            System.err.println(new StringBuffer().append("SQLException: ").append(e.getMessage()).toString());
            return null;
        }
    }

    public final boolean setAdminState(String name, int adminState)
    {
        boolean ok = false;
        Connection connection;
        if ((connection = DbConfig.getConnection()) == null)
            return false;
        try (connection)
        {
            // true is returned once the update runs, even if no row has that name, because the
            // affected-row count is not checked.
            updateAdminState(connection, name, adminState);
            connection.close();
            ok = true;
            return true;
        }
        catch (SQLException e)
        {
            System.err.println(new StringBuffer().append("SQLException: ").append(e.getMessage()).toString());
            return ok;
        }
    }

    public final WPConference findConference(String name)
    {
        Connection connection;
        if ((connection = DbConfig.getConnection()) == null)
            return null;
        try (connection)
        {
            // null covers three cases alike: no connection, no row with that name, and an
            // SQLException.
            WPConference conference = queryConference(connection, name);
            connection.close();
            return conference;
        }
        catch (SQLException e)
        {
            System.err.println(new StringBuffer().append("SQLException: ").append(e.getMessage()).toString());
            return null;
        }
    }

    public final boolean updateConference(WPConference conference)
    {
        boolean ok = false;
        Connection connection;
        if ((connection = DbConfig.getConnection()) == null)
            return false;
        try (connection)
        {
            // ok turns true only after the update and the close both finish; as in setAdminState,
            // a name that matches no row still reports success.
            updateConferenceRow(connection, conference);
            connection.close();
            ok = true;
        }
        catch (SQLException e)
        {
            System.err.println(new StringBuffer().append("SQLException: ").append(e.getMessage()).toString());
        }
        return ok;
    }

    public final boolean deleteConference(String name)
    {
        boolean ok = false;
        Connection connection;
        if ((connection = DbConfig.getConnection()) == null)
            return false;
        try (connection)
        {
            // ok stays false if either delete throws; a failure in the first delete also skips the
            // CONF_MOD delete.
            deleteConferenceRows(connection, name);
            connection.close();
            ok = true;
        }
        catch (SQLException e)
        {
            System.err.println(new StringBuffer().append("SQLException: ").append(e.getMessage()).toString());
        }
        return ok;
    }

    /**
     * Returns false for a duplicate name, a missing connection or any SQLException, and true once
     * both rows are written.
     */
    public final boolean createConference(String moderator, WPConference conference)
    {
        Connection connection;
        if ((connection = DbConfig.getConnection()) == null)
            return false;
        try (connection)
        {
            // Refuses a name already in CONFERENCE, returning false before anything is written.
            if (queryConference(connection, conference.name) != null)
            {
                connection.close();
                return false;
            }
            // Writes the CONF_MOD link before the CONFERENCE row, both on this connection.
            insertConference(connection, moderator, conference);
            connection.close();
            return true;
        }
        catch (SQLException e)
        {
            System.err.println(new StringBuffer().append("SQLException: ").append(e.getMessage()).toString());
            return false;
        }
    }

    private WPConference queryConference(Connection connection, String name) throws SQLException
    {
        // Only the first matching row is read; null means no row has that name.
        PreparedStatement statement = connection.prepareStatement("select * from CONFERENCE where NAME=?");
        statement.setString(1, name);
        WPConference conference = null;
        ResultSet set;
        if ((set = statement.executeQuery()).next())
            conference = readConference(set);
        statement.close();
        return conference;
    }

    private static void insertConference(Connection connection, String moderator, WPConference conference) throws SQLException
    {
        // Values are positional: the conference name goes first and the moderator second, which
        // must match CONF_MOD's column order for the joins on conference and moderator to find the
        // link.
        PreparedStatement statement = connection.prepareStatement("insert into CONF_MOD values(?, ?)");
        statement.setString(1, conference.name);
        statement.setString(2, moderator);
        statement.executeUpdate();
        statement.close();
        // String fields are bound as parameters while numeric and flag fields are written into the
        // SQL text; isRepeat and isAlwaysHappen become 1 or 0, which readConference turns back
        // into true only for 1.
        PreparedStatement statement1 = connection.prepareStatement(
                new StringBuffer().append("insert into CONFERENCE set name=?, ")
                        .append("topic=?, ")
                        .append("password=?, ")
                        .append("ppassword=?, ")
                        .append("description=?, ")
                        .append("homePage=?, ")
                        .append("onlineImage=?, ")
                        .append("offlineImage=?, ")
                        .append("confType=?, ")
                        .append("MSGOFDAY=?, ")
                        .append("audioBuffer=")
                        .append(conference.audioBuffer)
                        .append(", ")
                        .append("pushSpeed=")
                        .append(conference.pushSpeed)
                        .append(", ")
                        .append("shareSpeed=")
                        .append(conference.shareSpeed)
                        .append(", ")
                        .append("sharedFolderSize=")
                        .append(conference.sharedFolderSize)
                        .append(", ")
                        .append("timezone=?, ")
                        .append("StartTime=?, ")
                        .append("duration=")
                        .append(conference.duration)
                        .append(", ")
                        .append("expireTime=?, ")
                        .append("isrepeat=")
                        .append(conference.isRepeat() ? 1 : 0)
                        .append(", ")
                        .append("repeatInterval=")
                        .append(conference.getRepeatInterval())
                        .append(", ")
                        .append("alwaysHappen=")
                        .append(conference.isAlwaysHappen() ? 1 : 0).append(", ")
                        .append("usermax=").append(conference.getUsermax()).append(", ")
                        .append("audioSpeed=?, ")
                        .append("adminState=").append(conference.getAdminState()).append(", ")
                        .append("cap=").append(conference.getCap()).toString());
        // Indexes follow the order of the '?' marks above, so adding a '?' column means
        // renumbering every later setString.
        statement1.setString(1, conference.name);
        statement1.setString(2, conference.topic);
        statement1.setString(3, conference.password);
        statement1.setString(4, conference.ppassword);
        statement1.setString(5, conference.description);
        statement1.setString(6, conference.homePage);
        statement1.setString(7, conference.onlineImg);
        statement1.setString(8, conference.offlineImg);
        statement1.setString(9, conference.confType);
        // The mod field is stored in the MSGOFDAY column, and readConference reads it back from
        // there.
        statement1.setString(10, conference.mod);
        statement1.setString(11, conference.timezone);
        // Start and expiry are bound as the text String.valueOf makes from getStartTimeDB and
        // getExpireTimeDB.
        statement1.setString(12, String.valueOf(conference.getStartTimeDB()));
        statement1.setString(13, String.valueOf(conference.getExpireTimeDB()));
        statement1.setString(14, String.valueOf(conference.getAudioSpeed()));
        statement1.executeUpdate();
        statement1.close();
    }

    /**
     * Maps the current row by column label into a new WPConference. The cursor must already be on
     * a row, and every caller selects * including CONFERENCE, so all labels are present.
     */
    private static WPConference readConference(ResultSet set) throws SQLException
    {
        WPConference conference;
        (conference = new WPConference()).name = set.getString("NAME");
        conference.password = set.getString("PASSWORD");
        conference.ppassword = set.getString("PPASSWORD");
        conference.description = set.getString("DESCRIPTION");
        conference.homePage = set.getString("HOMEPAGE");
        conference.onlineImg = set.getString("ONLINEIMAGE");
        conference.offlineImg = set.getString("OFFLINEIMAGE");
        conference.confType = set.getString("CONFTYPE");
        conference.mod = set.getString("MSGOFDAY");
        conference.audioBuffer = set.getInt("AUDIOBUFFER");
        conference.pushSpeed = set.getInt("PUSHSPEED");
        conference.shareSpeed = set.getInt("SHARESPEED");
        conference.sharedFolderSize = set.getInt("SHAREDFOLDERSIZE");
        conference.topic = set.getString("TOPIC");
        conference.duration = set.getInt("DURATION");
        // A stored 1 means true; any other value, 0 included, reads as false.
        conference.alwaysHappen = set.getInt("ALWAYSHAPPEN") == 1;
        conference.repeat = set.getInt("ISREPEAT") == 1;
        conference.repeatInterval = set.getInt("REPEATINTERVAL");
        conference.timezone = set.getString("TIMEZONE");
        conference.usermax = set.getInt("USERMAX");
        conference.audioSpeed = set.getString("AUDIOSPEED");
        conference.adminState = set.getInt("ADMINSTATE");
        conference.cap = set.getInt("CAP");
        // the start time is stored in GMT and shown in the conference's own time zone
        Timestamp timestamp = set.getTimestamp("STARTTIME");
        Calendar calendar;
        (calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"))).set(timestamp.getYear() + 1900, timestamp.getMonth(), timestamp.getDate(),
                timestamp.getHours(), timestamp.getMinutes());
        // An unrecognized timezone id makes TimeZone.getTimeZone return GMT, so the start time is
        // then shown unshifted.
        conference.startTime = new GregorianCalendar(TimeZone.getTimeZone(conference.timezone));
        conference.startTime.setTime(calendar.getTime());
        Date date = set.getDate("EXPIRETIME");
        // Unlike the start time, the expiry is read as a date and put into a calendar of the JVM's
        // default zone with no conversion.
        conference.expireTime = new GregorianCalendar();
        conference.expireTime.setTime(date);
        return conference;
    }

    private Vector queryConferences(Connection connection, int offset, int count)
    {
        Vector vector = new Vector();
        try
        {
            Statement statement;
            // offset and count are written straight into a LIMIT offset,count clause: offset 20
            // with count 10 returns the 21st to 30th conferences by name.
            ResultSet set = (statement = connection.createStatement())
                    .executeQuery(
                            new StringBuffer().append("select * from CONFERENCE ")
                                    .append(" ORDER BY NAME ASC LIMIT ").append(offset)
                                    .append(",").append(count).append(";").toString());
            while (set.next())
                vector.addElement(readConference(set));
            statement.close();
        }
        catch (Exception e)
        {
            Exception e1 = e;
            // Any exception is printed and the rows read before it are still returned.
            e.printStackTrace();
        }
        return vector;
    }

    private Vector queryByModerator(Connection connection, String moderator, int offset, int count)
    {
        Vector vector = new Vector();
        try
        {
            // Joins each CONF_MOD link for the moderator to its CONFERENCE row and pages the
            // result newest start time first, with the same LIMIT offset,count paging as
            // queryConferences.
            PreparedStatement statement = connection.prepareStatement(
                            new StringBuffer().append("select * from CONFERENCE AS t1, CONF_MOD AS t2 ")
                                    .append("where t1.name=t2.conference AND t2.moderator=?")
                                    .append(" ").append("ORDER BY STARTTIME DESC LIMIT ")
                                    .append(offset).append(",").append(count).append(";").toString());
            // Only the moderator is bound; offset and count are already part of the SQL text.
            statement.setString(1, moderator);
            ResultSet set = statement.executeQuery();
            while (set.next())
                vector.addElement(readConference(set));
            statement.close();
        }
        catch (Exception e)
        {
            Exception e1 = e;
            e.printStackTrace();
        }
        return vector;
    }

    private static void updateAdminState(Connection connection, String name, int adminState) throws SQLException
    {
        // The integer state is written into the SQL text; only the name is bound.
        PreparedStatement statement = connection.prepareStatement(new StringBuffer().append("update CONFERENCE ")
                .append("set adminState=").append(adminState).append(" where name=?").toString());
        statement.setString(1, name);
        statement.executeUpdate();
        statement.close();
    }

    private static void updateConferenceRow(Connection connection, WPConference conference) throws SQLException
    {
        // NAME appears only in the where clause and is never set, so a conference cannot be
        // renamed through this update; adminState and cap are taken from the fields directly.
        PreparedStatement statement = connection.prepareStatement(new StringBuffer().append("update CONFERENCE set ")
                .append("topic=?, ")
                .append("password=?, ")
                .append("ppassword=?, ")
                .append("description=?, ")
                .append("homePage=?, ")
                .append("onlineImage=?, ")
                .append("offlineImage=?, ")
                .append("confType=?, ")
                .append("MSGOFDAY=?, ")
                .append("audioBuffer=").append(conference.audioBuffer).append(", ")
                .append("pushSpeed=").append(conference.pushSpeed).append(", ")
                .append("shareSpeed=").append(conference.shareSpeed).append(", ")
                .append("sharedFolderSize=").append(conference.sharedFolderSize).append(", ")
                .append("timezone=?, ")
                .append("StartTime=?, ")
                .append("duration=").append(conference.duration).append(", ")
                .append("expireTime=?, ")
                .append("isrepeat=").append(conference.isRepeat() ? 1 : 0).append(", ")
                .append("repeatInterval=").append(conference.getRepeatInterval()).append(", ")
                .append("alwaysHappen=").append(conference.isAlwaysHappen() ? 1 : 0).append(", ")
                .append("usermax=").append(conference.getUsermax()).append(", ")
                .append("audioSpeed=?, ")
                .append("adminState=").append(conference.adminState).append(", ")
                .append("cap=").append(conference.cap).append(" ")
                .append("where name=?").toString());
        statement.setString(1, conference.topic);
        statement.setString(2, conference.password);
        statement.setString(3, conference.ppassword);
        statement.setString(4, conference.description);
        statement.setString(5, conference.homePage);
        statement.setString(6, conference.onlineImg);
        statement.setString(7, conference.offlineImg);
        statement.setString(8, conference.confType);
        statement.setString(9, conference.mod);
        statement.setString(10, conference.timezone);
        statement.setString(11, String.valueOf(conference.getStartTimeDB()));
        statement.setString(12, String.valueOf(conference.getExpireTimeDB()));
        statement.setString(13, conference.audioSpeed);
        // The name is bound last, at index 14, because its '?' closes the statement after the
        // thirteen column values.
        statement.setString(14, conference.name);
        statement.executeUpdate();
        statement.close();
    }

    private static void deleteConferenceRows(Connection connection, String name) throws SQLException
    {
        // Removes the conference row first and its moderator link second; if the first statement
        // throws, the link stays.
        PreparedStatement statement = connection.prepareStatement(new StringBuffer().append("delete from CONFERENCE")
                .append(" where name = ?").toString());
        statement.setString(1, name);
        statement.executeUpdate();
        statement.close();
        PreparedStatement statement1 = connection.prepareStatement("delete from CONF_MOD where conference = ?");
        statement1.setString(1, name);
        statement1.executeUpdate();
        statement1.close();
    }

    private static int countByModeratorRows(Connection connection, String moderator) throws SQLException
    {
        // Counts only links whose conference still has a CONFERENCE row, since the join drops
        // CONF_MOD entries without one.
        PreparedStatement statement = connection.prepareStatement(new StringBuffer().append("select count(*) as cnt from CONFERENCE AS t1, CONF_MOD AS t2 ")
                .append("where t1.name=t2.conference AND t2.moderator=?").toString());
        statement.setString(1, moderator);
        ResultSet set = statement.executeQuery();
        // count(*) yields one row, so -1 survives only if next() finds none.
        int count = -1;
        if (set.next())
            count = set.getInt("cnt");
        statement.close();
        return count;
    }

    private static int countConferenceRows(Connection connection) throws SQLException
    {
        Statement statement;
        ResultSet set = (statement = connection.createStatement()).executeQuery("select count(*) as cnt from CONFERENCE");
        int count = -1;
        if (set.next())
            count = set.getInt("cnt");
        statement.close();
        return count;
    }

    public VmsConferenceDao()
    {
    }
}
