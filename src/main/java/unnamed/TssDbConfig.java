/*
 * Holds MySQL settings for a second database, loaded from its own ini file, and uses them to open
 * connections and create the event tables. It follows the same flow as DbConfig: each instance
 * loads on construction, getConnection retries the connect, and createTables creates tables only
 * when no version row can be read and then sets the version row to 1.0. It differs in taking the
 * port for bare database names from SystemManager and in adding no query string to the URL.
 */
package unnamed;

import com.ixberel.wps.SystemManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class TssDbConfig extends Settings
{
	/**
	 * Holds slashes, so getDBURL returns it unchanged; a bare name such as "sttss" is instead
	 * placed on localhost at the SystemManager port.
	 */
	public String dbAddr = "jdbc:mysql://localhost:3306/sttss";
	public String dbDriver = "com.mysql.jdbc.Driver";
	public String dbUserName = "sttss";
	public String dbUserPwd  = "<db_password>";

	private static boolean debug = false;

	public TssDbConfig()
	{
		// Runs after the field initializers, so path is already set when load reads it.
		load();
	}
	public final synchronized void load()
	{
	    load(path);
	}
	public final synchronized void store()
	{
	    store(path);
	}

    public transient String path = "wvhome/tss/dbmgr.ini";


    public final String getDBURL(){
        if(dbAddr.indexOf("/")>=0)
    	   return dbAddr;

    	   int p = SystemManager.getDefaultInstance().dbPort;
    	   return "jdbc:mysql://localhost:"+p+"/" + dbAddr;
    }


    public static  Connection getConnection()
    {   TssDbConfig tssDbConfig=new TssDbConfig();
	  String dburl=tssDbConfig.getDBURL();
        Connection con = null;
        try
        {
            Class.forName(tssDbConfig.dbDriver);
        }
        catch(ClassNotFoundException e)
        {
            System.err.print("ClassNotFoundException: ");
            System.err.println(e.getMessage());
            return null;
        }
        // up to 10 attempts, 300 ms apart
        for(int i = 0; i < 10; i++)
        {
            try
            {
                if(debug)
                {
                    System.out.println("\r\ntry to get db connection: \r\n" +
                    "url=" + dburl +
                    "\r\nusername=" + tssDbConfig.dbUserName +
                    "\r\npwd=****" +
                    "\r\n\r\n");
                }
                // Breaks on success; after ten failures con is still null and is returned as such.
                con = DriverManager.getConnection(dburl, tssDbConfig.dbUserName, tssDbConfig.dbUserPwd);
            }
            catch(Exception e)
            {
                if(debug)
                {
                    System.out.println("\r\nfailed to open db connection: " + e.toString());
                }
                try{ Thread.sleep(300); }catch(Exception e2){}
                continue;
        }
            break;
        }
       return con;
    }


		/**
		 * Created without a character set clause, so the server's default applies.
		 */
		public String createEventUser = "create table EVENT_USER ("+
	                        "EventID varchar(32), "+
		                    "UserID varchar(32), "+
		                    "TeacherYN int)";


 		public String createEvent =
	                        "create table EVENT ("+
	                    				"EventID varchar(32), "+
	                    				"StartTime TIMESTAMP, "+
	                    				"TIMEZONE varchar(3), "+
	                    				"ClassLength int, "+
	                    				"MeetAtBeginningYN int,"+
	                    				"MeetAtEndYN int)";


 		public String  createVersion ="create table version (version varchar(20))";

    /**
     * Connects using a fresh instance's settings; a missing driver is only printed, and the
     * connect is still tried.
     */
    public final void createTables()
    {
		TssDbConfig tssDbConfig=new TssDbConfig();
		String dburl=tssDbConfig.getDBURL();

		try
        {
            Class.forName(tssDbConfig.dbDriver);
        }
        catch(ClassNotFoundException e)
        {
            System.err.print("ClassNotFoundException: ");
            System.err.println(e.getMessage());

        }

        Connection con;
        try
        {

            con = DriverManager.getConnection(dburl, tssDbConfig.dbUserName, tssDbConfig.dbUserPwd);

            String dbver = null;
            // Null means the version table is missing or empty, and only then are the tables
            // created.
            if ((dbver = dbQueryVersion(con))==null)
            {
                newTables( con);
            }



            // Runs on every call, leaving one row with version 1.0.
            try
	        {
	            Statement stmt = con.createStatement();
	            stmt.executeUpdate("truncate table version");
	            stmt.close();
	            stmt = con.createStatement();
	            stmt.executeUpdate("insert into version set version='1.0'");
	            stmt.close();
	        }
	        catch(SQLException ex)
	        {
	            System.err.println("SQLException: " + ex.getMessage());
	        }
            con.close();
        }
        catch(SQLException ex)
        {
            if(debug)
            {
                System.err.println("SQLException: " + ex.getMessage());
            }
            return;
        }

    }

    /**
     * Each create has its own try, so an existing table does not block the rest; the caller closes
     * the connection.
     */
    public final void newTables(Connection con)
    {
        try
        {
            Statement stmt = con.createStatement();
            stmt.executeUpdate(createVersion);
            stmt.close();
        }
        catch(SQLException ex)
        {
    		if(debug)
            System.err.println("SQLException: " + ex.getMessage());
        }
        try
        {
            Statement stmt = con.createStatement();
            stmt.executeUpdate(createEvent);
            stmt.close();
        }
        catch(SQLException ex)
        {
    		if(debug)
            System.err.println("SQLException: " + ex.getMessage());
        }

        try
        {
            Statement stmt = con.createStatement();
            stmt.executeUpdate(createEventUser);
            stmt.close();
        }
        catch(SQLException ex)
        {
    		if(debug)
            System.err.println("SQLException: " + ex.getMessage());
        }
    }
    /**
     * Returns the first row's VERSION, or null when the table is missing or empty; only a failure
     * creating the statement propagates.
     */
    public final String dbQueryVersion(Connection con) throws SQLException
    {
        String dbVersion = null;

        Statement stmt = con.createStatement();
        try
        {
            ResultSet rs = stmt.executeQuery("select * from version ");
            if (rs.next())
                dbVersion = rs.getString("VERSION");

        }
        catch (SQLException ex)
        {
        }
        stmt.close();
        return dbVersion;
    }
}
