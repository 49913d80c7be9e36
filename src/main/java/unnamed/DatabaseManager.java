/*
 * Holds the database connection settings and the SQL text for the schema, builds the JDBC URL,
 * opens connections, and creates or upgrades the tables. The constructor runs load(path), and
 * getConnection and createTables each build a fresh instance, so both pick up what load applies
 * before connecting. createTables asks dbQueryVersion for the stored schema version and then runs
 * either newTables or alterTables with the matching ALTER statement. It then rewrites the version
 * table to hold 7.1. SQL failures are swallowed and printed only where the debug flag or an
 * unguarded print allows.
 */
package unnamed;

import com.ixberel.wps.SystemManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 *
 * Master database manager routines
 *
 */
public final class DatabaseManager
        extends XmlSettings {

    /**
     * the db address
     */
    public String dbAddr = "jdbc:mysql://localhost:3306/stemsm";
    /**
     * the JDBC driver being used.
     */
    public String dbDriver = "com.mysql.jdbc.Driver";
    /**
     * user name.
     */
    public String dbUserName = "stemsm";
    /**
     * password.
     */
    public String dbUserPwd = "YOUR_DB_PASSWORD";
    /**
     * Static and false here, so every branch guarded by it stays silent: failed CREATEs, failed
     * ALTERs and the per-attempt messages of getConnection print nothing. The
     * ClassNotFoundException and version-update errors print regardless.
     */
    private static boolean debug = false;

    //constant used in creating/altering tables
    public transient String path = "wvhome/emsm/dbmgr.ini";
    /**
     * These CREATE statements are run by newTables in the order version, CONFERENCE, CONF_MOD,
     * USER, MODERATOR2, ADMINISTRATOR.
     */
    public String createAdministrator = "create table ADMINISTRATOR (" +
            "NAME varchar(32), PASSWORD varchar(32))";
    public String createConfMod = "create table CONF_MOD (" +
            "CONFERENCE varchar(32), MODERATOR varchar(32))";
    public String createModerator = "create table MODERATOR2 (" +
            "NAME varchar(32), PASSWORD varchar(32), DISPLAYNAME varchar(128), " +
            "EMAIL varchar(128), SEATLIMIT int, DISKQUOTA int)";

    public String createUser = "create table USER (" +
            "NAME varchar(32), PASSWORD varchar(32), DISPLAYNAME varchar(128), EMAIL varchar(128))";
    /**
     * Full CONFERENCE layout for a fresh install. Its last three columns, AUDIOSPEED, ADMINSTATE
     * and CAP, are the ones the two ALTER statements below add.
     */
    public String createConference = "create table CONFERENCE (" +
            "NAME varchar(32), TOPIC varchar(255), DESCRIPTION varchar(255), " +
            "PASSWORD varchar(32), PPASSWORD varchar(32), " +
            "HOMEPAGE varchar(255), ONLINEIMAGE varchar(255), OFFLINEIMAGE varchar(255), " +
            "CONFTYPE varchar(32), MSGOFDAY varchar(255), " +
            "AUDIOBUFFER int, PUSHSPEED int, SHARESPEED int, " +
            "SHAREDFOLDERSIZE int, TIMEZONE varchar(3), " +
            "STARTTIME TIMESTAMP, EXPIRETIME DATE, " +
            "USERMAX int, ISREPEAT int, REPEATINTERVAL int," +
            " ALWAYSHAPPEN int, DURATION int, " +
            "AUDIOSPEED varchar(10), ADMINSTATE int, CAP int" +
            ")";

    /**
     * Run when the stored version is 5.4. It adds all three newer CONFERENCE columns with
     * defaults, so existing rows get values.
     */
    public String alterConferenceFrom54 = "ALTER TABLE CONFERENCE ADD (" +
            "AUDIOSPEED varchar(10) default 'NGSM'," +
            " ADMINSTATE int default 1, CAP int default 4095" +
            ")";
    /**
     * Run when the stored version is 7.0. Unlike the 5.4 statement, it adds only CAP, with the
     * same default of 4095.
     */
    public String alterConferenceFrom70 = "ALTER TABLE CONFERENCE ADD (" +
            "CAP int default 4095" +
            ")";

    //version table
    public String createVersion = "create table version (" +
            "version varchar(20))";

    /**
     * constructor. It will try to load conf file from disk.
     */
    public DatabaseManager() {
        // Runs load(path) on construction, so the instances made by getConnection and createTables
        // use whatever load applies from path, not only the field defaults.
        load();
    }

    /**
     * Synchronized like store, so a load and a store on the same instance do not interleave. Both
     * act on the path field.
     */
    public final synchronized void load() {
        load(path);
    }

    public final synchronized void store() {
        store(path);
    }

    /********************************public function *******************************/
    /**
      *
      * @return String    the jdbc for database
      */
    public final String getDBURL() {
        if (dbAddr.indexOf("/") >= 0) {
            return (dbAddr);
        }
        return ("jdbc:mysql://localhost:" + SystemManager.getDefaultInstance().dbPort + "/" + dbAddr);
    }

    /**
     * Return the java.sql.Connection for the database..
     * Just do a direct JDBC call from your application.
     *
      * @return the Connection to the database, or null if there was a problem.
     */
    public static Connection getConnection() {
        Connection jdbcCon = null;
        DatabaseManager dbc = new DatabaseManager();
        String jdbcURL = dbc.getDBURL();
        int numReduce = 0;
        try {
            // Loads the driver class named in the settings. If it cannot be found, no connection
            // is tried and null is returned.
            Class.forName(dbc.dbDriver);
        } catch (ClassNotFoundException ex) {
            System.err.print("ClassNotFoundException: ");
            System.err.println(ex.getMessage());
            return null;
        }
        // Makes up to 10 attempts with a 300 ms pause after each failure. A database that never
        // answers costs about 3 seconds of sleeping, plus the driver's own timeouts, before null
        // is returned.
        while (numReduce < 10) {
            try {
                if (debug) {
                    System.out.println("\r\n" + "try to get db connection: " + "\r\n" +
                                       "url=" + jdbcURL + "\r\n" +
                                       "username=" + dbc.dbUserName + "\r\n" +
                                       "pwd=***" + "\r\n\r\n"
                        );
                }
                // User and password are passed as Properties, and a fresh set is built on each
                // attempt.
                Properties props = new Properties();
                props.put("user", dbc.dbUserName);
                props.put("password", dbc.dbUserPwd);
                jdbcCon = DriverManager.getConnection(jdbcURL, props);
                // The first successful connection is returned and belongs to the caller, who must
                // close it.
                return jdbcCon;
            } catch (Exception ex) {
                if (debug) {
                    System.out.println("\r\n" + "failed to open db connection: " + ex.toString());
                }
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                }
                numReduce++;
            }
        }
        // Reached only after 10 failures; jdbcCon was never assigned, so this returns null.
        return jdbcCon;
    }


    /**
     * createTables after Upgrading or installation.
     */
    public final void createTables() {
        // Works on a freshly loaded instance rather than this one, so field values set on this
        // object are not what the connection uses.
        DatabaseManager dbc = new DatabaseManager();
        String jdbcURL = dbc.getDBURL();
        try {
            // A missing driver is only printed here. The connection attempt still runs, and its
            // SQLException ends the method.
            Class.forName(dbc.dbDriver);
        } catch (ClassNotFoundException ex) {
            System.err.print("ClassNotFoundException: ");
            System.err.println(ex.getMessage());
        }
        try {
            Connection jdbcCon = DriverManager.getConnection(jdbcURL, dbc.dbUserName,
                    dbc.dbUserPwd);

            /* Cases:
             1. no version table, create new tables.
             2. version 5.4, altering the conference table.
             3. version 7.0, altering the conference table.
            */

            String version = dbQueryVersion(jdbcCon);
            //version table does not exist.
            if (version == null) {
                // A missing or empty version table gives null, which is treated as a fresh
                // install.
                newTables(jdbcCon);
            } else if (version.equals("5.4")) {
                alterTables(jdbcCon, alterConferenceFrom54);
            } else if (version.equals("7.0")) {
                // Any other stored version, including 7.1, changes no table, but its version is
                // still rewritten below.
                alterTables(jdbcCon, alterConferenceFrom70);
            }

            // Runs after every branch above. Truncating before the insert keeps the version table
            // to the single row 7.1, and dbQueryVersion reads only the first row.
            try {
                // update version
                Statement stmt2 = jdbcCon.createStatement();
                stmt2.executeUpdate("truncate table version");
                stmt2.close();

                Statement stmt3 = jdbcCon.createStatement();
                stmt3.executeUpdate("insert into version set version='7.1'");
                stmt3.close();


            } catch (SQLException ex) {
                System.err.println("SQLException: " + ex.getMessage());
            }
            jdbcCon.close();

        } catch (SQLException ex) {
            if (debug) {
                System.err.println("SQLException: " + ex.getMessage());
            }
        }
    }

    /**
     * Runs one ALTER statement. A failure is swallowed, so a rejected upgrade leaves the table as
     * it was and the caller carries on.
     */
    public final void alterTables(Connection jdbcCon, String sqlstr) {
        try {
            Statement stmt1 = jdbcCon.createStatement();
            stmt1.executeUpdate(sqlstr);
            stmt1.close();
        } catch (SQLException ex) {
            if (debug) {
                System.err.println("SQLException: " + ex.getMessage());
            }
        }
    }

    /**
     * creates all tables for a fresh installation.
     * @param jdbcCon the open database connection
     */
    public final void newTables(Connection jdbcCon) {
        // Each CREATE has its own try, so a table that already exists does not stop the ones after
        // it. The version table is created first and left empty for createTables to fill.
        try {
            Statement stmt = jdbcCon.createStatement();
            stmt.executeUpdate(createVersion);
            stmt.close();
        } catch (SQLException ex) {
            if (debug) {
                System.err.println("SQLException: " + ex.getMessage());
            }
        }
        try {
            Statement stmt = jdbcCon.createStatement();
            stmt.executeUpdate(createConference);
            stmt.close();
        } catch (SQLException ex) {
            if (debug) {
                System.err.println("SQLException: " + ex.getMessage());
            }
        }
        try {
            Statement stmt = jdbcCon.createStatement();
            stmt.executeUpdate(createConfMod);
            stmt.close();
        } catch (SQLException ex) {
            if (debug) {
                System.err.println("SQLException: " + ex.getMessage());
            }
        }
        try {
            Statement stmt = jdbcCon.createStatement();
            stmt.executeUpdate(createUser);
            stmt.close();
        } catch (SQLException ex) {
            if (debug) {
                System.err.println("SQLException: " + ex.getMessage());
            }
        }
        try {
            Statement stmt = jdbcCon.createStatement();
            stmt.executeUpdate(createModerator);
            stmt.close();
        } catch (SQLException ex) {
            if (debug) {
                System.err.println("SQLException: " + ex.getMessage());
            }
        }
        try {
            Statement stmt = jdbcCon.createStatement();
            stmt.executeUpdate(createAdministrator);
            stmt.close();
        } catch (SQLException ex) {
            if (debug) {
                System.err.println("SQLException: " + ex.getMessage());
            }
        }
    }


    /**
     * Returns the version column of the first row, or null when the table is missing, the query
     * fails or the table is empty. Only a failure of createStatement itself reaches the caller.
     */
    public final String dbQueryVersion(Connection jdbcCon) throws SQLException {
        String version = null;
        String sqlstr = "select * from version ";
        Statement stmt = jdbcCon.createStatement();
        try {
            ResultSet rs = null;
            rs = stmt.executeQuery(sqlstr);

            if (rs.next()) {
                version = rs.getString("VERSION");
            }
        } catch (SQLException ex) {
            // no version table
        }
        stmt.close();
        return version;
    }

}//end of class DatabaseManager
