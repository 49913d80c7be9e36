/*
 * Holds the connection settings for the conference database, loaded from and stored to a settings
 * file through the inherited load and store, and uses them to open JDBC connections and to create
 * or upgrade the schema. getConnection and createTables each build a fresh instance, so they read
 * the file again rather than using the fields of the object they are called on. createTables asks
 * dbQueryVersion for the stored schema version, then either runs newTables or applies the matching
 * alterTables step, and finally rewrites the version table.
 */
package unnamed;

import com.ixberel.wps.SystemManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Provides mysql database information
 */
public final class EmsDatabase extends XmlSettings
{

    /**
     * Initial values only; the load in the constructor may replace them from the file at path.
     * dbAddr may be a full JDBC URL or a bare database name, see getDBURL.
     */
    public String dbAddr = "jdbc:mysql://localhost:3306/stems";
    public String dbDriver = "com.mysql.jdbc.Driver";
    public String dbUserName = "stems";
    public String dbUserPwd = "stems";
    private static boolean debug = false;
    /**
     * Used by both load and store, so changing it before store writes the settings to another
     * file.
     */
    public transient String path = "wvhome/ems/dbmgr.ini";
    /**
     * The create statements are run by newTables; the two alter statements are applied by
     * createTables when the stored version is 5.4 or 7.0.
     */
    public String createAdministrator = "create table ADMINISTRATOR (NAME varchar(32), PASSWORD varchar(32))";
    public String createConfMod = "create table CONF_MOD (CONFERENCE varchar(32), MODERATOR varchar(32))";
    public String createModerator = "create table MODERATOR2 (NAME varchar(32), PASSWORD varchar(32), SEATLIMIT int, DISKQUOTA int)";
    public String createConference = "create table CONFERENCE (NAME varchar(32), TOPIC varchar(255), DESCRIPTION varchar(255), PASSWORD varchar(32), PPASSWORD varchar(32), HOMEPAGE varchar(255), ONLINEIMAGE varchar(255), OFFLINEIMAGE varchar(255), CONFTYPE varchar(32), MSGOFDAY varchar(255), AUDIOBUFFER int, PUSHSPEED int, SHARESPEED int, SHAREDFOLDERSIZE int, TIMEZONE varchar(3), STARTTIME TIMESTAMP, EXPIRETIME DATE, USERMAX int, ISREPEAT int, REPEATINTERVAL int, ALWAYSHAPPEN int, DURATION int, AUDIOSPEED varchar(10), ADMINSTATE int, CAP int)";
    /**
     * Adds AUDIOSPEED, ADMINSTATE and CAP with defaults so that existing rows receive values; the
     * 7.0 step adds only CAP.
     */
    public String alterConferenceFrom54 = "ALTER TABLE CONFERENCE ADD (AUDIOSPEED varchar(10) default 'NGSM', ADMINSTATE int default 1, CAP int default 4095)";
    public String alterConferenceFrom70 = "ALTER TABLE CONFERENCE ADD (CAP int default 4095)";
    public String createVersion = "create table version (version varchar(20))";

    /**
     * Loading here means every new instance reflects the settings file as it is at that moment.
     */
    public EmsDatabase()
    {
        this.load();
    }

    public final synchronized void load()
    {
        this.load(this.path);
    }

    public final synchronized void store()
    {
        this.store(this.path);
    }

    public final String getDBURL()
    {
        String dbURL = null;
        int i = this.dbAddr.indexOf("/");
        if (i >= 0)
        {
            dbURL = this.dbAddr;
        }
        else
        {
            dbURL = "jdbc:mysql://localhost:" + SystemManager.getDefaultInstance().getDbPort() + "/" + this.dbAddr;
        }
        return dbURL;
    }

    /**
     * Returns null if the driver class cannot be loaded or all ten attempts fail, so callers must
     * check for null.
     */
    public static Connection getConnection()
    {
        Connection dbConnection = null;
        EmsDatabase db = new EmsDatabase();
        String dbURL = db.getDBURL();
        try
        {
            // Loading the driver class lets it register with DriverManager before the first
            // connection attempt.
            Class.forName(db.dbDriver);
        }
        catch (ClassNotFoundException cnfe)
        {
            System.err.print("ClassNotFoundException: ");
            System.err.println(cnfe.getMessage());
            return null;
        }
        boolean isConn = false;
        int trytimes = 0;
        // Up to ten attempts with a 300 ms pause after each failure, so a database that never
        // answers costs about 3 seconds plus the connect timeouts. trytimes grows only on failure,
        // and the loop exits as soon as one attempt succeeds.
        do
        {
            try
            {
                if (debug)
                {
                    System.out.println("\r\ntry to get db connection: \r\nurl=" + dbURL + "\r\nusername=" + db.dbUserName + "\r\npwd=" + "******" + "\r\n\r\n");
                }
                dbConnection = DriverManager.getConnection(dbURL, db.dbUserName, db.dbUserPwd);
                isConn = true;
            }
            catch (Exception dbe)
            {
                if (debug)
                {
                    System.out.println("\r\nfailed to open db connection: " + dbe.toString());
                }
                try
                {
                    Thread.sleep(300);
                }
                catch (Exception e)
                {
                }
                isConn = false;
                ++trytimes;
            }
        }
        while (!isConn && (trytimes < 10));
        return dbConnection;
    }

    /**
     * Runs the schema setup on a connection opened from freshly loaded settings; a missing driver
     * class is only reported, and the connection is still attempted.
     */
    public final void createTables()
    {
        EmsDatabase db = new EmsDatabase();
        String dbURL = db.getDBURL();

        try
        {
            Class.forName(db.dbDriver);
        }
        catch (ClassNotFoundException cnfe)
        {
            System.err.print("ClassNotFoundException: ");
            System.err.println(cnfe.getMessage());
        }

        try
        {
            Connection con = DriverManager.getConnection(dbURL, db.dbUserName, db.dbUserPwd);

            // query version information
            String version = this.dbQueryVersion(con);
            // A null version means the version table is empty or could not be queried, since
            // dbQueryVersion swallows the query error; this leads to a full schema creation.
            if (null == version)
            {
                // No version information found: create new tables.
                this.newTables(con);
            }
            else
            {
                // Only the exact strings 5.4 and 7.0 trigger an upgrade; any other stored version
                // leaves the tables as they are but is still overwritten below.
                if (version.equals("5.4"))
                {
                    this.alterTables(con, this.alterConferenceFrom54);
                }

                if (version.equals("7.0"))
                {
                    this.alterTables(con, this.alterConferenceFrom70);
                }
            }

            // update the version table
            try
            {
                // The version row is replaced on every run, whichever branch ran above, so a
                // failed create or alter still records 7.1.
                Statement stmt1 = con.createStatement();
                stmt1.executeUpdate("truncate table version");
                stmt1.close();

                Statement stmt2 = con.createStatement();
                stmt2.executeUpdate("insert into version set version='7.1'");
                stmt2.close();
            }
            catch (SQLException sqle)
            {
                System.err.println("SQLException: " + sqle.getMessage());
            }

            con.close();
        }
        catch (SQLException sqle2)
        {
            if (debug)
            {
                System.err.println("SQLException: " + sqle2.getMessage());
            }
        }
    }

    /**
     * Runs one statement; a failure, such as a column that already exists, is printed only when
     * debug is set.
     */
    public final void alterTables(Connection con, String alterTable)
    {
        // add field(s) to table
        try
        {
            Statement stmt = con.createStatement();
            stmt.executeUpdate(alterTable);
            stmt.close();
        }
        catch (SQLException sqle2)
        {
            if (debug)
            {
                System.err.println("SQLException: " + sqle2.getMessage());
            }
        }
    }

    /**
     * Each create runs in its own try, so a table that already exists or fails to create does not
     * stop the rest. The version table comes first, so the row createTables writes afterwards has
     * a table to go into.
     */
    public final void newTables(Connection con)
    {
        // create version table
        try
        {
            Statement stmt7 = con.createStatement();
            stmt7.executeUpdate(this.createVersion);
            stmt7.close();
        }
        catch (SQLException sqle7)
        {
            if (debug)
            {
                System.err.println("SQLException: " + sqle7.getMessage());
            }
        }

        try
        {
            Statement stmt1 = con.createStatement();
            stmt1.executeUpdate(this.createConference);
            stmt1.close();
        }
        catch (SQLException sqle1)
        {
            if (debug)
            {
                System.err.println("SQLException: " + sqle1.getMessage());
            }
        }

        try
        {
            Statement stmt2 = con.createStatement();
            stmt2.executeUpdate(this.createConfMod);
            stmt2.close();
        }
        catch (SQLException sqle2)
        {
            if (debug)
            {
                System.err.println("SQLException: " + sqle2.getMessage());
            }
        }
        try
        {
            Statement stmt3 = con.createStatement();
            stmt3.executeUpdate(this.createModerator);
            stmt3.close();
        }
        catch (SQLException sqle3)
        {
            if (debug)
            {
                System.err.println("SQLException: " + sqle3.getMessage());
            }
        }
        try
        {
            Statement stmt4 = con.createStatement();
            stmt4.executeUpdate(this.createAdministrator);
            stmt4.close();
        }
        catch (SQLException sqle4)
        {
            if (debug)
            {
                System.err.println("SQLException: " + sqle4.getMessage());
            }
        }
    }

    /**
     * Returns the VERSION column of the first row, or null when the table is empty or the query
     * fails; a failure in createStatement itself is thrown to the caller.
     */
    public final String dbQueryVersion(Connection conn) throws SQLException
    {
        String version = null;
        ResultSet rs;
        String sqlString = new String("select * from version ");
        Statement stmt = conn.createStatement();
        try
        {
            rs = stmt.executeQuery(sqlString);
            if (rs.next())
            {
                version = rs.getString("VERSION");
            }
        }
        catch (SQLException sqle)
        {
        }
        stmt.close();
        return version;
    }

}
