/*
 * Holds database connection settings and uses them to open JDBC connections and to create the
 * schema. getDBURL turns dbAddr into a full URL. The static getConnection builds a fresh instance
 * on each call, so the constructor's load() runs again every time; it then loads the driver class
 * and retries the connect. createTables runs one CREATE statement per table, each failing on its
 * own, and resets the version table.
 */
package unnamed;

import com.ixberel.wps.SystemManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class ImsDatabase extends XmlSettings {
	//	* * * * * * M E M B E R S * * * * * * *
	
	// the db url: protocol:subprotocol:
	public String dbAddr = "jdbc:mysql://localhost:3306/stims";
	// the name of the db driver	
	public String dbDriver = "com.mysql.jdbc.Driver";
	// the name of database user	
	public String dbUserName = "stims";
	// the password of database user	
	public String dbUserPwd = "YOUR_DB_PASSWORD";
	
	private static boolean debug = false;
		
	// temp saving config path
	public transient String path = "wvhome/ims/dbmgr.ini";
		
	//	* * * * * * C O N S T R U C T I O N * * * * * *
	public ImsDatabase() {
		super();
		// Field initializers, path among them, run after super() and before this call, so load()
		// already sees the default path here.
		load();
	}	
	//	* * * * * * P U B L I C   M E T H O D * * * * * *
	synchronized public final void load() {
		load(path);
	}
	synchronized public final void store() {
		store(path);
	}
	
	public final String getDBURL() {
		if(dbAddr.indexOf("/") >= 0) {
			return dbAddr;
		} else {
			return new StringBuffer().append("jdbc:mysql://localhost:").append(SystemManager.
                  getDefaultInstance().dbPort).append("/").append(dbAddr).toString();
		}
	}
    /**
     * Returns null when the driver class cannot be loaded or when every attempt fails; callers
     * must check for null and close the connection they get.
     */
    public static Connection getConnection() {
       ImsDatabase config = new ImsDatabase();
       Connection dbConn = null;
       String dbURL = config.getDBURL();
       // load the JDBC driver class
       try {
          Class.forName(config.dbDriver);
       } catch (ClassNotFoundException e) {
          System.err.print("ClassNotFoundException: ");
          System.err.println(e.getMessage());
          return dbConn;
       }
       // Up to ten attempts with a 300 ms pause after each failure, giving a database that is
       // still starting about three seconds to accept connections.
       final int MAX_TRY = 10;
       for (int i = 0; i < MAX_TRY; i++) {
          try {
             // The debug trace shows URL and user name but prints asterisks in place of the
             // password.
             if (debug)
                System.out.println(
                      new StringBuffer().append(
                            "\r\ntry to get db connection: \r\nurl=").append(dbURL).
                      append("\r\nusername=").append(config.dbUserName).append("\r\npwd=").
                      append("****").append("\r\n\r\n").toString());
             dbConn = DriverManager.getConnection(dbURL, config.dbUserName,
                   config.dbUserPwd);
             break;
          } catch (Exception ex) {
             if (debug)
                System.out.println(
                      new StringBuffer().append("\r\nfailed to open db connection: ").
                      append(ex.toString()).toString());
             try {
                Thread.sleep(300);
             } catch (Exception e) {
             }
          } // catch
       }
       return dbConn;
    } // getConnection		
    
    /**
     * Uses settings from a newly built instance, not from this one's fields. Each statement runs
     * in its own try block, so a table that already exists only makes its own CREATE fail and the
     * rest still run; those errors are printed only when debug is set.
     */
    public final void createTables() {
	   ImsDatabase config = new ImsDatabase();

       String dbURL = config.getDBURL();
	
		String sql_version = "create table version (version varchar(20))";
		String sql_conference = "create table CONFERENCE (NAME varchar(32), TOPIC varchar(255), " +
			"DESCRIPTION varchar(255), ACCESSCODE varchar(32), PASSWORD varchar(32), PPASSWORD varchar(32), " +
			"HOMEPAGE varchar(255), ONLINEIMAGE varchar(255), OFFLINEIMAGE varchar(255), CONFTYPE varchar(32), " +
			"MSGOFDAY varchar(255), AUDIOBUFFER int, PUSHSPEED int, SHARESPEED int, SHAREDFOLDERSIZE int, " +
			"TIMEZONE varchar(3), STARTTIME TIMESTAMP, EXPIRETIME DATE, USERMAX int, " +
			"ISREPEAT int, REPEATINTERVAL int, ALWAYSHAPPEN int, DURATION int, AUDIOSPEED varchar(10), ADMINSTATE int, " +
			"TYPE varchar(10), CAP int)";
		String sql_confmod = "create table CONF_MOD (CONFERENCE varchar(32), MODERATOR varchar(32))";
		String sql_moderator = "create table MODERATOR2 (NAME varchar(32), DISPLAYNAME varchar(32), " +
			"PASSWORD varchar(32), SEATLIMIT int, DISKQUOTA int, MODERATOR int, " +
			"STATUS int)";
		String sql_administrator = "create table ADMINISTRATOR (NAME varchar(32), PASSWORD varchar(32))";
        String sql_user_friend = "create table USER_FRIEND (USER varchar(32), FRIEND varchar(32))";

        // load JDBC driver                       
        try {
           // A missing driver is reported but not fatal here; the connect below still runs, and
           // its failure lands in the outer catch.
           Class.forName(config.dbDriver);
        } catch (ClassNotFoundException e) {
            System.err.print("ClassNotFoundException: ");
            System.err.println(e.getMessage());
        }
        // use DriverManager to control
        try {
            Connection conn = DriverManager.getConnection(dbURL, config.dbUserName, config.dbUserPwd);
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(sql_version);
				stmt.close();
			} catch (SQLException ex) {
				if(debug)
				System.err.println("SQLException: " + ex.getMessage());
			}				
			
			//update version
			try {
				// Truncate then insert leaves one row holding the schema version when both
				// succeed; unlike the CREATE steps, failures here are always printed.
				stmt = conn.createStatement();
				stmt.executeUpdate("truncate table version");
				stmt.close();

				stmt = conn.createStatement();
				stmt.executeUpdate("insert into version set version='1.2'");
				stmt.close();
			} catch (SQLException ex) {
				System.err.println("SQLException: " + ex.getMessage());
			}				

			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(sql_conference);
				stmt.close();
			} catch (SQLException ex) {
				if(debug)
				System.err.println("SQLException: " + ex.getMessage());
			}				

			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(sql_confmod);
				stmt.close();
			} catch (SQLException ex) {
				if(debug)
				System.err.println("SQLException: " + ex.getMessage());
			}				
    
			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(sql_moderator);
				stmt.close();
			} catch (SQLException ex) {
				if(debug)
				System.err.println("SQLException: " + ex.getMessage());
			}
			
			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(sql_administrator);
				stmt.close();
			} catch (SQLException ex) {
				if(debug)
				System.err.println("SQLException: " + ex.getMessage());
			}				

			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(sql_user_friend);
				stmt.close();
			} catch (SQLException ex) {
				if(debug)
				System.err.println("SQLException: " + ex.getMessage());
			}				
	
			conn.close();
        } catch (SQLException ex) {
				System.err.println("SQLException: " + ex.getMessage()); // no tables: the database cannot be reached
        }
    } // createTables
	
} // ImsDatabase
