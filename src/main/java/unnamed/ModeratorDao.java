/*
 * Reads and changes rows of the MODERATOR2 table, each holding a name, password, seat limit and
 * disk quota, through connections from DbConfig.getConnection. Each public method gets its own
 * connection, runs one private helper on it and closes it. No connection, or an SQLException
 * (which is printed), gives -1, null or false.
 */
package unnamed;

import com.ixberel.vms.Moderator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public final class ModeratorDao
{
    private static int queryModeratorCount(Connection connection) throws SQLException
    {
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery("select count(*) as cnt from MODERATOR2");

        // Stays -1 when the count query returns no row.
        int result = -1;
        if (resultSet.next()) {
            result = resultSet.getInt("cnt");
        }

        statement.close();
        return result;
    }

    public final int countModerators()
    {
        Connection conn = DbConfig.getConnection();
        if (conn == null) {
            return -1;
        }

        int count;
        // Both the explicit close and the try-with-resources close run; JDBC treats closing a
        // connection that is already closed as a no-op.
        try (conn) {
            count = queryModeratorCount(conn);
            conn.close();
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
            count = -1;
        }

        return count;
    }

    /**
     * True only when a row with that name exists and its password equals the given one exactly. A
     * missing row, no connection and an SQL error all give false.
     */
    public final boolean authenticate(Moderator credentials)
    {
        boolean authenticated = false;

        Moderator moderator = findModerator(credentials.name);
        if (moderator != null && moderator.getPassword().equals(credentials.password)) {
            authenticated = true;
        }

        return authenticated;
    }

    /**
     * Returns null for no connection or a failed query, and an empty Vector when the page has no
     * rows.
     */
    public final Vector listModerators(int offset, int limit)
    {
        Connection conn = DbConfig.getConnection();
        if (conn == null) {
            return null;
        }

        Vector moderators;
        try (conn) {
            moderators = queryModerators(conn, offset, limit);
            conn.close();
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
            moderators = null;
        }

        return moderators;
    }

    private static Vector queryModerators(Connection connection, int offset, int limit)
    {
        Vector list = new Vector();

        try {
            Statement statement = connection.createStatement();

            // The two-argument LIMIT skips offset rows and returns at most limit rows: offset 20
            // and limit 10 give rows 21 to 30 in the order the database returns them.
            String query = "select * from MODERATOR2 LIMIT " + offset + "," + limit + ";";
            ResultSet resultSet = statement.executeQuery(query);

            while (resultSet.next()) {
                Moderator moderator = new Moderator();
                moderator.name = resultSet.getString("NAME");
                moderator.password = resultSet.getString("PASSWORD");
                moderator.seatLimit = resultSet.getInt("SEATLIMIT");
                moderator.diskQuota = resultSet.getInt("DISKQUOTA");
                list.addElement(moderator);
            }

            statement.close();
        } catch (Exception e) {
            return null; // not a list: listModerators answers null for a failure
        }
        return list;
    }

    /**
     * Returns null both when no row has the name and when the lookup fails, so callers cannot tell
     * the two apart.
     */
    public final Moderator findModerator(String name)
    {
        Connection conn = DbConfig.getConnection();
        if (conn == null) {
            return null;
        }

        Moderator moderator;
        try (conn) {
            moderator = queryModeratorByName(conn, name);
            conn.close();
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
            moderator = null;
        }

        return moderator;
    }

    private static Moderator queryModeratorByName(Connection connection, String name) throws SQLException
    {
        PreparedStatement statement = connection.prepareStatement("select * from MODERATOR2 where NAME=?");
        statement.setString(1, name);
        ResultSet resultSet = statement.executeQuery();

        Moderator moderator = null;

        // If several rows share the name, only the first one returned is used.
        if (resultSet.next()) {
            moderator = new Moderator();
            moderator.name = resultSet.getString("NAME");
            moderator.password = resultSet.getString("PASSWORD");
            moderator.seatLimit = resultSet.getInt("SEATLIMIT");
            moderator.diskQuota = resultSet.getInt("DISKQUOTA");
        }

        statement.close();
        return moderator;
    }

    /**
     * True means the update ran without an SQLException, even when no row had that name, because
     * the update count is ignored.
     */
    public final boolean updateModerator(Moderator moderator)
    {
        boolean updated = false;

        Connection conn = DbConfig.getConnection();
        if (conn == null) {
            return false;
        }

        try (conn) {
            executeModeratorUpdate(conn, moderator);
            conn.close();
            updated = true;
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }

        return updated;
    }

    private static void executeModeratorUpdate(Connection connection, Moderator moderator) throws SQLException
    {
        // Password and name are bound as parameters, while seatLimit and diskQuota are written
        // into the SQL text as ints.
        PreparedStatement statement = connection.prepareStatement(
            "update MODERATOR2 set password=?, " +
            "seatlimit=" + moderator.seatLimit + ", " + "diskQuota=" + moderator.diskQuota + " where name=?");
        statement.setString(1, moderator.password);
        statement.setString(2, moderator.name);

        statement.executeUpdate();

        statement.close();
    }

    /**
     * Changes only the password; it returns true under the same rule as updateModerator.
     */
    public final boolean updatePassword(Moderator moderator)
    {
        boolean updated = false;

        Connection conn = DbConfig.getConnection();
        if (conn == null) {
            return false;
        }

        try (conn) {
            executePasswordUpdate(conn, moderator);
            conn.close();
            updated = true;
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }

        return updated;
    }

    private static void executePasswordUpdate(Connection connection, Moderator moderator) throws SQLException
    {
        PreparedStatement statement = connection.prepareStatement(
            "update MODERATOR2 set password=? " +
            "where name=?");
        statement.setString(1, moderator.password);
        statement.setString(2, moderator.name);

        statement.executeUpdate();

        statement.close();
    }

    /**
     * True even when no row had that name, since the delete count is ignored.
     */
    public final boolean deleteModerator(String name)
    {
        boolean deleted = false;

        Connection conn = DbConfig.getConnection();
        if (conn == null) {
            return false;
        }

        try (conn) {
            executeDeleteModerator(conn, name);
            conn.close();
            deleted = true;
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }

        return deleted;
    }

    private static void executeDeleteModerator(Connection connection, String name) throws SQLException
    {
        PreparedStatement statement = connection.prepareStatement("delete from MODERATOR2 where name = ?");
        statement.setString(1, name);

        statement.executeUpdate();
        statement.close();
    }

    /**
     * The name is looked up on the same connection first; if it already exists, the method returns
     * false and inserts nothing.
     */
    public final boolean addModerator(Moderator moderator)
    {
        boolean added = false;

        Connection conn = DbConfig.getConnection();
        if (conn == null) {
            return false;
        }

        try (conn) {
            Moderator existing = queryModeratorByName(conn, moderator.name);
            if (existing == null) {
                insertModerator(conn, moderator);
                added = true;
            }
            conn.close();
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }

        return added;
    }

    private static void insertModerator(Connection connection, Moderator moderator) throws SQLException
    {
        // There is no column list, so the values go into the table's columns in order: name,
        // password, seat limit, disk quota.
        PreparedStatement statement = connection.prepareStatement(
            "insert into MODERATOR2 values(?, ?, " +
            moderator.seatLimit + ", " + moderator.diskQuota + ")");
        statement.setString(1, moderator.name);
        statement.setString(2, moderator.password);

        statement.executeUpdate();

        statement.close();
    }
}
