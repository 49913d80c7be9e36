/*
 * Keeps one administrator record in the ADMINISTRATOR table, reading and writing it through
 * connections from DbConfig. getAdministrator gives the stored row, a built-in default when the
 * table is empty, or null when no connection or query succeeds. checkCredentials compares a
 * candidate against that result. saveAdministrator updates the row if one exists and inserts
 * otherwise, so these methods insert only into an empty table.
 */
package unnamed;

import com.ixberel.vms.Administrator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class AdminDao {

    public final Administrator getAdministrator() {
        Connection con;
        if ((con = DbConfig.getConnection()) == null) {
            return null;
        }

        // The try-with-resources closes the connection on every exit path, including the early
        // return of a found administrator.
        try (con) {
            Administrator admin = queryAdministrator(con);
            con.close();
            if (admin != null) {
                return admin;
            }
        }
        catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
            return null; // the stored administrator could not be read
        }

        return Administrator.getDefaultInstance(); // return default if not in database.
    }

    /**
     * Name and password must both match exactly under String.equals, and admin must be non-null.
     * With an empty table the default administrator's credentials are the ones accepted, and a
     * null from getAdministrator rejects every candidate.
     */
    public final boolean checkCredentials(Administrator admin) {
        Administrator a = getAdministrator();

        if (a != null && a.getName().equals(admin.getName()) &&
            a.getPassword().equals(admin.getPassword())) {
            return true;    
        }

        return false;
    }

    public final boolean saveAdministrator(Administrator admin) {
        Connection con;
        if ((con = DbConfig.getConnection()) == null) {
            return false;
        }

        boolean result = true;
        try (con) {
            // Chooses update or insert by whether any row exists, so at most one row is ever
            // inserted here.
            Administrator a = queryAdministrator(con);
            if (a == null) {
                insertAdministrator(con, admin);
            }
            else {
                updateAdministrator(con, admin);
            }
            con.close();
            return result;
        }
        catch (SQLException e) {
            System.err.println("SQLException: " + e.getMessage());
        }
        return false;
    }

    private static Administrator queryAdministrator(Connection con) throws SQLException {
        Statement stm = con.createStatement();
        ResultSet rs;
        Administrator c = null;
        // Only the first returned row is read; any further rows are ignored.
        if ((rs = stm.executeQuery("select * from ADMINISTRATOR ")).next()) {
            c = new Administrator();
            c.name = rs.getString("NAME");
            c.password = rs.getString("PASSWORD");

        }

        stm.close();
        return c;
    }

    private static void insertAdministrator(Connection con, Administrator admin) throws SQLException {
        PreparedStatement stm = con.prepareStatement("insert into ADMINISTRATOR values(?, ?)");
        // String.valueOf turns a null field into the four-letter text null rather than an SQL
        // NULL.
        stm.setString(1, String.valueOf(admin.name));
        stm.setString(2, String.valueOf(admin.password));
        stm.executeUpdate();
        stm.close();
    }

    private static void updateAdministrator(Connection con, Administrator admin) throws SQLException {
        // There is no where clause, so every row in the table receives the new name and password.
        PreparedStatement stm = con.prepareStatement("update ADMINISTRATOR set "+
                "password=?, " +
                "name=?");
        stm.setString(1, String.valueOf(admin.password));
        stm.setString(2, String.valueOf(admin.name));
        stm.executeUpdate();
        stm.close();
    }


}
