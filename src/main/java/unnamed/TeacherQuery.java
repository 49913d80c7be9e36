package unnamed;

import com.ixberel.ets.Teacher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Looks up teachers by ID in the TEACHER table.
 */
public final class TeacherQuery {

   //	* * * * * * P R I V A T E   M E T H O D S * * * * * * *
   static private Teacher queryTeacher(Connection conn, String query) throws
         SQLException {
      Teacher tea = null;
      PreparedStatement stmt = conn.prepareStatement(
            "select * from TEACHER where ID=?");
      stmt.setString(1, query);
      ResultSet rs = stmt.executeQuery();
      if (rs.next()) {
         tea = new Teacher();
         tea.id = rs.getString("ID");
         tea.name = rs.getString("NAME");
         tea.email = rs.getString("EMAIL");
         tea.password = rs.getString("PASSWORD");
      }
      stmt.close();
      return tea;
   }
   //	* * * * * * P U B L I C   M E T H O D S * * * * * * *
   public final Teacher getTeacher(String query) {
      Connection ec = DatabaseConfig.getConnection();
      if (ec == null) // error creating connection
         return null;
      else
         try {
            Teacher tea = queryTeacher(ec, query);
            ec.close();
            return tea;
         } catch (SQLException ex) {
            System.err.println("SQLException: " + ex.getMessage());
         }
      return null;
   }
	
} // TeacherQuery
