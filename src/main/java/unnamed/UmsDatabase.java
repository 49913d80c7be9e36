/*
 * Holds the connection settings for the user database, loaded from and stored to a settings file,
 * and uses them to open JDBC connections and create the tables. getConnection and createTables
 * each build a fresh instance, so they use the file's current settings rather than this object's
 * fields. createTables creates the version, USER and ADMINISTRATOR tables one by one and rewrites
 * the version row on every call.
 */
package unnamed;

import com.ixberel.wps.SystemManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Provides mysql database information
 */
public final class UmsDatabase extends XmlSettings
{

    /**
     * Initial values only; the load in the constructor may replace them from the file at path.
     */
    public String dbAddr = "jdbc:mysql://localhost:3306/stums";
    public String dbDriver = "com.mysql.jdbc.Driver";
    public String dbUserName = "stums";
    public String dbUserPwd = "stums";
    private static boolean debug = false;
    /**
     * Used by both load and store, so changing it before store writes the settings to another
     * file.
     */
    public transient String path = "wvhome/ums/dbmgr.ini";

    /**
     * Loading here means each new instance reads the settings file as it is now.
     */
    public UmsDatabase()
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
            dbURL = "jdbc:mysql://localhost:" + SystemManager.getDefaultInstance().dbPort + "/" + this.dbAddr;
        }
        return dbURL;
    }

    /**
     * Returns null when the driver class is missing or when ten attempts, with a 300 ms pause
     * after each failure, all fail; the first success ends the loop.
     */
    public static Connection getConnection()
    {
        Connection dbConnection = null;
        UmsDatabase db = new UmsDatabase();
        String dbURL = db.getDBURL();
        try
        {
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
     * Statements run with the settings of a freshly loaded instance; a missing driver is only
     * reported, and the connection is still attempted.
     */
    public final void createTables()
    {
        UmsDatabase db = new UmsDatabase();
        String dbURL = db.getDBURL();
        String createAdministrator = "create table ADMINISTRATOR (NAME varchar(32), PASSWORD varchar(32))";
        String createUser = "create table USER (NAME varchar(32), DISPLAYNAME varchar(32), PASSWORD varchar(32), EMAIL varchar(32))";
        String createVersion = "create table version (version varchar(20))";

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
            Connection con2 = DriverManager.getConnection(dbURL, db.dbUserName, db.dbUserPwd);
            try
            {
                // Each statement has its own try, so one that fails, for instance because the
                // table already exists, does not stop the rest.
                Statement stmt7 = con2.createStatement();
                stmt7.executeUpdate(createVersion);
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
                // The version row is emptied and rewritten as 1.2 on every run, and failures here
                // are printed even without debug.
                Statement stmt8 = con2.createStatement();
                stmt8.executeUpdate("truncate table version");
                stmt8.close();

                Statement stmt9 = con2.createStatement();
                stmt9.executeUpdate("insert into version set version='1.2'");
                stmt9.close();
            }
            catch (SQLException sqle8)
            {
                System.err.println("SQLException: " + sqle8.getMessage());
            }

            try
            {
                Statement stmt4 = con2.createStatement();
                stmt4.executeUpdate(createUser);
                stmt4.close();
            }
            catch (SQLException sqle4)
            {
                if (debug)
                {
                    System.err.println("SQLException: " + sqle4.getMessage());
                }
            }

            try
            {
                Statement stmt5 = con2.createStatement();
                stmt5.executeUpdate(createAdministrator);
                stmt5.close();
            }
            catch (SQLException sqle5)
            {
                if (debug)
                {
                    System.err.println("SQLException: " + sqle5.getMessage());
                }
            }
            con2.close();
        }
        catch (SQLException sqle3)
        {
            // Connection failures are silent unless debug is set.
            if (debug)
            {
                System.err.println("SQLException: " + sqle3.getMessage());
            }
        }
    }

}
