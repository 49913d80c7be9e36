/*
 * Reads one moderator from MODERATOR2 through a DatabaseManager connection into a com.ixberel.emsm
 * Moderator. The name goes through SqlEscaper.escape and is then placed inside a quoted literal in
 * the statement.
 */
package unnamed;

import com.ixberel.emsm.Moderator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class ModeratorRepository {
    /**
     * Returns null when no connection is available, when a SQLException occurs or when no row
     * matches. The connection is closed after a successful query.
     */
    public final Moderator getModerator(String userName) {
        Connection conn = DatabaseManager.getConnection();
        if (conn == null) {
            return null;
        }
        Moderator moderator = null;
        try {
            moderator = queryModerator(conn, userName);
            conn.close();
        } catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
            return null;
        }
        return moderator;
    }

    private static Moderator queryModerator(Connection conn,
            String userName)
            throws SQLException {
        userName = SqlEscaper.escape(userName);
        Statement stmt = conn.createStatement();
        ResultSet rs = null;
        Moderator moderator = null;

        rs = stmt.executeQuery(
                "select * from MODERATOR2 where NAME='"
                + userName + "'");
        // Only the first row is used, and iso2utf8 is called on the Moderator once its fields are
        // filled.
        if (rs.next()) {
            moderator = new Moderator();
            moderator.name = rs.getString("NAME");
            moderator.password = rs.getString("PASSWORD");
            moderator.displayName = rs.getString("DISPLAYNAME");
            moderator.email = rs.getString("EMAIL");
            moderator.seatLimit = rs.getInt("SEATLIMIT");
            moderator.diskQuota = rs.getInt("DISKQUOTA");
            moderator.iso2utf8();
        }
        stmt.close();
        return moderator;
    }
}
