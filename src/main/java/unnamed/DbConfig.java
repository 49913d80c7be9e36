/*
 * Holds MySQL connection settings loaded from an ini file and uses them to open connections and
 * create the schema. Each DbConfig reads its settings through the inherited load(String) when it
 * is constructed, so getConnection and createTables each build a fresh instance and see the file's
 * current values. getDBURL turns dbAddr into a JDBC URL, and getConnection adds a utf8 query
 * string and retries the connect. createTables asks dbQueryVersion for the stored version, runs
 * newTables only when no version row can be read, and then rewrites the version row to 1.0.
 */
package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class DbConfig extends Settings
{
	/**
	 * Either a full JDBC URL or, if it contains no slash, a bare database name that getDBURL
	 * places on localhost port 7781.
	 */
	public String dbAddr = "jdbc:mysql://localhost:7781/stvms";
	public String dbDriver = "com.mysql.jdbc.Driver";
	public String dbUserName = "stmcp";
	public String dbUserPwd  = "<db_password>";
	/**
	 * When true, connection attempts, connect failures and most SQL errors are printed; otherwise
	 * those errors are dropped silently.
	 */
	private static boolean debug = false;

	public DbConfig()
	{
		// Field initializers, including path below, run before this body, so load already has the
		// file location to read from.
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

    /**
     * A relative path, so it is resolved against the process working directory; load and store
     * both pass it to the inherited methods.
     */
    public transient String path = "wvhome/vms/dbmgr.ini";

    public final String getDBURL(){
        if(dbAddr.indexOf("/")>=0)
    	   return dbAddr;

    	   return "jdbc:mysql://localhost:7781/"+dbAddr;
    }

    public static  Connection getConnection()
    {   DbConfig dbConfig=new DbConfig();
	  // The query string asks the driver to use Unicode with utf8, matching the CHARACTER SET
	  // clause on the created tables.
	  String dburl=dbConfig.getDBURL()+"?useUnicode=true&characterEncoding=utf8" ;
        Connection con = null;
        try
        {
            // Loads the driver class by name; if it cannot be found, no connect is tried and null
            // is returned.
            Class.forName(dbConfig.dbDriver);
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
                    "\r\nusername=" + dbConfig.dbUserName +
                    "\r\npwd=****" +
                    "\r\n\r\n");
                }
                // On success the loop breaks at once; on failure con keeps its null value, so
                // after ten failures the method returns null after about 3 seconds of sleeps.
                con = DriverManager.getConnection(dburl, dbConfig.dbUserName, dbConfig.dbUserPwd);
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
     * DDL run by newTables; the CHARACTER SET clause is MySQL syntax.
     */
    public String createAdministrator= "create table ADMINISTRATOR ("+
                            "NAME varchar(32), "+
	                        "PASSWORD varchar(32)) CHARACTER SET utf8;";

    public String createConfMod=  "create table CONF_MOD (" +
	                        "CONFERENCE varchar(32), "+
	                       "MODERATOR varchar(32)) CHARACTER SET utf8;";

	public String createModerator = "create table MODERATOR2 ("+
                    	    "NAME varchar(32), "+
                    	    "PASSWORD varchar(32), "+
                    	    "SEATLIMIT int, "+
                    	    "DISKQUOTA int) CHARACTER SET utf8;";

  	public String createConference =
	                        "create table CONFERENCE ("+
		                    				"NAME varchar(32), "+
		                    				"TOPIC varchar(255), "+
		                    				"DESCRIPTION varchar(255), "+
		                    				"PASSWORD varchar(32), "+
		                    				"PPASSWORD varchar(32), "+
		                    				"HOMEPAGE varchar(255), "+
		                    				"ONLINEIMAGE varchar(255), "+
		                    				"OFFLINEIMAGE varchar(255), "+
		                    				"CONFTYPE varchar(32), "+
		                    				"MSGOFDAY varchar(255), "+
		                    				"AUDIOBUFFER int, "+
		                    				"PUSHSPEED int, "+
		                    				"SHARESPEED int, "+
		                    				"SHAREDFOLDERSIZE int, "+
		                    				"TIMEZONE varchar(3), "+
		                    				"STARTTIME TIMESTAMP, "+
		                    				"EXPIRETIME DATE, "+
		                    				"USERMAX int, "+
		                    				"ISREPEAT int, "+
		                    				"REPEATINTERVAL int, "+
		                    				"ALWAYSHAPPEN int, "+
		                    				"DURATION int, "+
		                    				"AUDIOSPEED varchar(10), "+
		                    				"ADMINSTATE int, "+
		                    				"CAP int)  CHARACTER SET utf8;";

  	 public String  createVersion ="create table version (version varchar(20)) CHARACTER SET utf8;";

    /**
     * Uses a freshly loaded instance rather than this object's fields. A missing driver is only
     * reported, and the connect is still attempted.
     */
    public final void createTables()
    {
		DbConfig dbConfig=new DbConfig();
		String dburl=dbConfig.getDBURL();

		try
        {
            Class.forName(dbConfig.dbDriver);
        }
        catch(ClassNotFoundException e)
        {
            System.err.print("ClassNotFoundException: ");
            System.err.println(e.getMessage());

        }
        Connection con;
        try
        {
            con = DriverManager.getConnection(dburl, dbConfig.dbUserName, dbConfig.dbUserPwd);

            String dbver = null;
            // A null version means the table is missing or empty, which is taken as a new
            // database, so the create statements run.
            if ((dbver = dbQueryVersion(con))==null)
            {
                newTables(con);
            }



            // Runs whether or not tables were just created, leaving exactly one row with version
            // 1.0.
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
            // A failed connect, or a failure creating the statement inside dbQueryVersion, ends
            // the method here before any table work.
            if(debug)
            {
                System.err.println("SQLException: " + ex.getMessage());
            }
            return;
        }
    }
    /**
     * Runs one update statement on the caller's connection and leaves that connection open; errors
     * are dropped unless debug is set.
     */
    public final void alterTables(Connection con, String cmd){
	       try
			{
				Statement stmt=con.createStatement();
				stmt.executeUpdate(cmd);
				stmt.close();
	       }
			catch(SQLException e)
			{
	    		if(debug)
	    		{
					System.err.println("SQLException: " + e.getMessage());
				}
			}
     }
    /**
     * Each statement has its own try, so one failure, such as a table that already exists, does
     * not stop the later ones. The connection stays open for the caller.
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
            stmt.executeUpdate(createConference);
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
            stmt.executeUpdate(createConfMod);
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
            stmt.executeUpdate(createModerator);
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
            stmt.executeUpdate(createAdministrator);
            stmt.close();
        }
        catch(SQLException ex)
        {
    		if(debug)
            System.err.println("SQLException: " + ex.getMessage());
        }


    }
    /**
     * Returns the VERSION column of the first row, or null when the table is empty or the query
     * fails; only an error creating the statement reaches the caller.
     */
    public final String dbQueryVersion(Connection con) throws SQLException
    {
        String dbVersion = null;

        Statement stmt = con.createStatement();
        try
        {
            ResultSet rs = stmt.executeQuery("select * from version ");
            if (rs.next()){
            	dbVersion = rs.getString("VERSION");
            }

        }
        catch (SQLException ex)
        {
        }
        // Reached even when the query failed; closing the statement also closes its result set.
        stmt.close();
        return dbVersion;
    }
}
