/*
 * Looks up a moderator by name in the MODERATOR2 table and maps the first matching row to a
 * Moderator, using a new EmsDatabase connection per lookup. getModerator owns that connection and
 * closes it; queryModerator only borrows it.
 */
package unnamed;

import com.ixberel.ems.Moderator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class ModeratorQuery {

    /**
     * Binds id as a parameter; no matching row gives null, and with several rows only the first is
     * used.
     */
    static private Moderator queryModerator(Connection conn, String id)
            throws SQLException {
        Moderator mod = null;
        PreparedStatement stmt = conn.prepareStatement(
                "select * from MODERATOR2 where NAME=?");
        stmt.setString(1, id);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            mod = new Moderator();
            mod.name = rs.getString("NAME");
            mod.password = rs.getString("PASSWORD");
            mod.seatLimit = rs.getInt("SEATLIMIT");
            mod.diskQuota = rs.getInt("DISKQUOTA");
        }
        stmt.close();
        return mod;
    }

    //	* * * * * * P U B L I C   M E T H O D S * * * * * * * *
    public final Moderator getModerator(String id) {
        Connection ec = EmsDatabase.getConnection();
        if (ec == null) // error creating connection
            return null;
        else
            try (ec) {
                Moderator mod = queryModerator(ec, id);
                ec.close();
                return mod;
            } catch (SQLException ex) {
                System.err.println("SQLException: " + ex.getMessage());
            }
        return null;
    }

}
