/*
 * Holds database connection settings read through the inherited load and store, and uses them to
 * open JDBC connections and create the application's tables. getDBURL turns dbAddr into a JDBC
 * URL. getConnection and createTables each build a fresh instance, load the driver class named by
 * dbDriver, and pass that URL, user name and password to DriverManager. getConnection retries and
 * returns null on failure, while createTables runs each CREATE TABLE separately and ignores the
 * errors of individual statements.
 */
package unnamed;

import com.ixberel.wps.SystemManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class DatabaseConfig extends Settings {

  /**
   * Either a full JDBC URL or, when it contains no slash, only a database name that getDBURL
   * expands.
   */
  public String dbAddr = "jdbc:mysql://localhost:3306/stets";
  public String dbDriver = "com.mysql.jdbc.Driver";
  public String dbUserName = "stets";
  public String dbUserPwd = "DB_PASSWORD";

  public transient String path = "wvhome/ets/dbmgr.ini";

  /**
   * Every instance runs load at construction, including the throwaway ones built by getConnection
   * and createTables.
   */
  public DatabaseConfig() {
    this.load();
  }

  public synchronized void load() {
    load(path);
  }

  public synchronized void store() {
    store(path);
  }

  public String getDBURL() {
    String url = this.dbAddr;
    if (url.indexOf("/") >= 0) {
      return url;
    }
    else {
      SystemManager sm = SystemManager.getDefaultInstance();
      return "jdbc:mysql://localhost:" + sm.dbPort + "/" + url;
    }
  }

  /**
   * Returns null when the driver class cannot be loaded or every connection attempt fails; a
   * returned connection belongs to the caller, who must close it.
   */
  public static Connection getConnection() {
    Connection conn = null;

    DatabaseConfig dbCfg = new DatabaseConfig();
    String dbURL = dbCfg.getDBURL();
    try {
      Class.forName(dbCfg.dbDriver);
    }
    catch (ClassNotFoundException e) {
      System.err.print("ClassNotFoundException: ");
      System.err.println(e.getMessage());
      return null;
    }
    
    // Try up to 10 times, pausing briefly after each failed attempt
    for (int i = 0; i < 10; i++) {
    	try {
    		conn = DriverManager.getConnection(dbURL, dbCfg.dbUserName,
                    								dbCfg.dbUserPwd);
    		break;
    	}
    	catch (Exception ex) {
    	  try {
    	  	// The pause follows every failure, including the tenth, so a run of failures takes
    	  	// about three seconds before null is returned.
    	  	Thread.sleep(300);
    	  }
    	  catch (Exception e) {
    	  }
    	}
    }
    
    return conn;
    
  }

  /**
   * Reads its settings from a fresh DatabaseConfig rather than from this instance's fields.
   */
  public void createTables() {
    DatabaseConfig dbCfg = new DatabaseConfig();
    String dbURL = dbCfg.getDBURL();
    String adminTable = "create table ADMINISTRATOR "
                        + "(NAME varchar(32), PASSWORD varchar(32))";
    String stuTable = "create table STUDENT "
                      + "(ID varchar(32), NAME varchar(32), "
                      + "EMAIL varchar(128), PASSWORD varchar(32))";
    String teaTable = "create table TEACHER "
                      + "(ID varchar(32), NAME varchar(32), "
                      + "EMAIL varchar(128), PASSWORD varchar(32))";
    String vclassTable = "create table VCLASS "
                         + "(NAME varchar(32), "
                         + "TOPIC varchar(255), "
                         + "DESCRIPTION varchar(255), "
                         + "HOMEPAGE varchar(255), "
                         + "CONFTYPE varchar(32), "
                         + "MSGOFDAY varchar(255), "
                         + "AUDIOBUFFER int, "
                         + "PUSHSPEED int, "
                         + "SHARESPEED int, "
                         + "SHAREDFOLDERSIZE int, "
                         + "TIMEZONE varchar(3), "
                         + "STARTTIME TIMESTAMP, "
                         + "EXPIRETIME DATE, "
                         + "USERMAX int, "
                         + "ISREPEAT int, "
                         + "REPEATINTERVAL int, "
                         + "ALWAYSHAPPEN int, "
                         + "DURATION int)";
    // RCS pairs a class with a student and RCT pairs a class with a teacher.
    String vct = "create table RCS (VCLASS varchar(32), STUDENT varchar(32))";
    String vcs = "create table RCT (VCLASS varchar(32), TEACHER varchar(32))";
    try {
      // A missing driver is only reported here; the connection attempt below still runs.
      Class.forName(dbCfg.dbDriver);
    }
    catch (ClassNotFoundException e) {
      System.err.print("ClassNotFoundException: ");
      System.err.println(e.getMessage());
    }

    try {
      Connection con = DriverManager.getConnection(dbURL, dbCfg.dbUserName,
          dbCfg.dbUserPwd);
      // Each table is created in its own try, so one failing statement, for example for a table
      // that already exists, does not stop the others.
      try {
        Statement stmt = con.createStatement();
        stmt.executeUpdate(adminTable);
        stmt.close();
      }
      catch (SQLException e) {
      }
      try {
        Statement stmt = con.createStatement();
        stmt.executeUpdate(stuTable);
        stmt.close();
      }
      catch (SQLException e) {
      }
      try {
        Statement stmt = con.createStatement();
        stmt.executeUpdate(teaTable);
        stmt.close();
      }
      catch (SQLException e) {
      }
      try {
        Statement stmt = con.createStatement();
        stmt.executeUpdate(vclassTable);
        stmt.close();
      }
      catch (SQLException e) {
      }
      try {
        Statement stmt = con.createStatement();
        stmt.executeUpdate(vct);
        stmt.close();
      }
      catch (SQLException e) {
      }
      try {
        Statement stmt = con.createStatement();
        stmt.executeUpdate(vcs);
        stmt.close();
      }
      catch (SQLException e) {
      }
      con.close();
    }
    catch (SQLException ex) {
      // Reached only when opening or closing the connection fails, since errors from the table
      // statements are swallowed above.
      System.err.println("SQLException: " + ex.getMessage());
    }
  }
}
