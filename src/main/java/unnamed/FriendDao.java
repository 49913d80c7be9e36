/*
 * Reads and changes a user's friend list kept as (USER, FRIEND) rows in USER_FRIEND. Each public
 * method takes its own connection from ImsDatabase, returns null or false when none is available,
 * runs the private static statement helpers on that connection, and turns an SQLException into a
 * printed message plus null or false. Names are checked against the moderator directory: listing
 * keeps only names that resolve to a Moderator, and adding inserts only such names that are not
 * already friends.
 */
package unnamed;

import com.ixberel.ims.Moderator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public final class FriendDao {
	/**
	 * Resolves friend names to Moderator objects over the caller's open connection.
	 */
	public ModeratorDirectory moderators = new ModeratorDirectory();

	public final Vector getFriendModerators(String userName) {
		Connection connection = ImsDatabase.getConnection();
		if (connection == null) {
			return null;
		}
		try (connection) {
			// Names arrive sorted by FRIEND in ascending order, and the result keeps that order.
			Vector friendNames = queryFriendNames(connection, userName);
			Vector friends = new Vector();
			for (int i = 0; i < friendNames.size(); i++) {
				Moderator m; 
				// A name with no matching moderator is left out, so the result can be shorter than
				// the stored list.
				if ((m = moderators.findModerator(connection, (String) friendNames.elementAt(i))) != null) {
					friends.addElement(m);
				} 
			}
			connection.close();
			return friends;
		} catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}
		// Null here means a database failure, while a user with no friends gets an empty Vector.
		return null;
	}

	public final Vector getFollowers(String userName) {
		Connection connection = ImsDatabase.getConnection();
		if (connection == null) {
			return null;
		}
		try (connection) {
			// The opposite direction: the users whose rows name userName in the FRIEND column.
			Vector friendNames = queryFollowerNames(connection, userName);
			connection.close();
			return friendNames;
		} catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}
		return null;
	}

	public final boolean addFriends(String userName, Vector friendNames) {
		Connection connection = ImsDatabase.getConnection();
		if (connection == null) {
			return false;
		}
		try (connection) {
			for (Enumeration enumeration = friendNames.elements(); enumeration.hasMoreElements();) {
				String friendName = (String) enumeration.nextElement();
				Moderator moderator; 
				// The existence check runs before each insert, so ["a", "a"] inserts "a" once: the
				// second pass finds the row and skips it. Unknown names are skipped, and the
				// method still returns true when nothing was inserted.
				if (! isFriend(connection, userName, friendName)  
					&&     (moderator = moderators.findModerator(connection, friendName)) != null) {
					insertFriend(connection, userName, friendName);
				}
			}
			connection.close();
			return true;
		} catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}
		return false;
	}

	public final boolean removeFriends(String userName, Vector friendNames) {

		boolean success = false;

		Connection connection = ImsDatabase.getConnection();
		if (connection == null) {
			return false;
		}
		try (connection) {
			for (Enumeration enumeration = friendNames.elements(); enumeration.hasMoreElements();) {
				String friendName = (String) enumeration.nextElement();
				// Deletes each pair without checking it first; a missing pair just affects no
				// rows.
				deleteFriend(connection, userName, friendName);
			}
			connection.close();
			// Success means every delete ran without an SQLException.
			success = true;
		} catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}
		return success;
	}

	// -- private utility methods ----------------------------------

	private static void insertFriend(Connection connection, String userName, String friendName) throws SQLException {

		String sql = "insert into USER_FRIEND values(?, ?)";

		PreparedStatement statement = connection.prepareStatement(sql);
		statement.setString(1, userName);
		statement.setString(2, friendName);
		statement.executeUpdate();
		statement.close();
	}

	private static boolean isFriend(Connection connection, String userName, String friendName) throws SQLException {
		boolean result = false;
		String sql = "select * from USER_FRIEND where USER = ? AND " + "FRIEND = ?";
		PreparedStatement statement = connection.prepareStatement(sql);
		statement.setString(1, userName);
		statement.setString(2, friendName);
		ResultSet resultSet = statement.executeQuery();

		// Any matching row counts as a friend, whatever duplicates exist.
		if (resultSet.next()) {
			result = true;
		}
		statement.close();

		return result;
	}

	private static void deleteFriend(Connection connection, String userName, String friendName) throws SQLException {

		String sql = "delete from USER_FRIEND where USER = ? AND " + "FRIEND = ?";

		PreparedStatement statement = connection.prepareStatement(sql);
		statement.setString(1, userName);
		statement.setString(2, friendName);
		statement.executeUpdate();
		statement.close();
	}

	private static Vector queryFriendNames(Connection connection, String userName) {
		Vector names = new Vector();

		// Catches every exception here and returns the names read so far, so callers get a partial
		// or empty list instead of an exception.
		try {
			String sql = "select FRIEND from USER_FRIEND where USER=? " + "ORDER BY FRIEND ASC;";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, userName);
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				names.addElement(resultSet.getString("FRIEND"));
			}
			statement.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return names;
	}

	private static Vector queryFollowerNames(Connection connection, String userName) {
		Vector names = new Vector();
		try {
			// No ORDER BY, so the follower order is whatever the database returns.
			String sql = "select USER from USER_FRIEND where FRIEND=? ";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setString(1, userName);
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				names.addElement(resultSet.getString("USER"));
			}
			statement.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return names;
	}
}
