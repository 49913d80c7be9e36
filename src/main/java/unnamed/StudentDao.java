/*
 * Looks up one student row by ID over a JDBC connection from DatabaseConfig and copies its ID,
 * name, email and password columns into a Student. findStudent gets the connection and passes it
 * to queryStudent. It returns null when no connection is available, when no row matches, or when a
 * SQLException occurs.
 */
package unnamed;

import com.ixberel.ets.Student;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class StudentDao
{
    // Input string,
    // Output student.
	public final Student findStudent(String id)
	{
		Connection c;

		// Open.
        if ((c = DatabaseConfig.getConnection()) == null)
            return (null);

		// Try.
		try
		{
		    // Get info.
		    Student desc = queryStudent(c, id);

            c.close();

            return desc;

        }
		catch(SQLException s)
        {
            // Error.
            System.err.println("SQLException: " + s.getMessage());
            return (null);
        }
	}

	// Input connection & string,
    // Output student.
    private static Student queryStudent(Connection c, String id) throws SQLException
    {
        PreparedStatement s;
        ResultSet r;

        // Query.
        s = c.prepareStatement("select * from STUDENT where ID=?");
        // The ID is bound as a parameter, so its text is never spliced into the SQL string.
        s.setString(1, id);
        // This stays null when no row matches; only the first matching row is read.
        Student v = null;

        // Do.
        if ((r = s.executeQuery()).next())
        {
            // Return info with id.
            v = new Student();
            v.id = r.getString("ID");
            v.name = r.getString("NAME");
            v.email = r.getString("EMAIL");
            v.password = r.getString("PASSWORD");
        }

        s.close();

        return v;
    }
}
