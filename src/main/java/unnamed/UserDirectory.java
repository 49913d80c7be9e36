package unnamed;

import com.ixberel.ums.ADManager;
import com.ixberel.ums.User;

import java.sql.SQLException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/** Find users, using the available data sources. */
public final class UserDirectory
{
    // Whether to use the active directory source for users.
    public static boolean useAd = false;

    public static void setUseAd (boolean value)
    {
        useAd = value;
    }


    private static String getLoginAttribute (ADManager ad)
    {
        if (ad.adUseUPN)
        {
            return "userPrincipalName";
        }
        else
        {
            return "sAMAccountName";
        }
    }

    private static String getAttribute
    (SearchResult result, String name, String null_value)
    {
        Attributes attr = result.getAttributes ();
        Attribute a = attr.get (name);
        if (a != null)
        {
            try
            {
                return (String)a.get ();
            }
            catch (Exception ex) {return null_value;}
        }

        return null_value;
    }

    /** Escape a value for use inside an LDAP search filter. */
    private static String escapeFilterValue (String value)
    {
        String text = String.valueOf (value);
        StringBuffer sb = new StringBuffer ();
        for (int i = 0; i < text.length (); i++)
        {
            char ch = text.charAt (i);
            switch (ch)
            {
                case '\\': sb.append ("\\5c"); break;
                case '*': sb.append ("\\2a"); break;
                case '(': sb.append ("\\28"); break;
                case ')': sb.append ("\\29"); break;
                case '\0': sb.append ("\\00"); break;
                default: sb.append (ch);
            }
        }
        return sb.toString ();
    }

    /** Look up a user that is stored in active directory. */
    private User lookupAdUser (String name)
    {
        ADManager ad = ADManager.getDefaultInstance();
        String loginAttr = getLoginAttribute (ad);

        DirContext ctx = null;
        try
        {
            // Get the correct sam login string
            SearchControls sc = new SearchControls ();
            sc.setReturningAttributes
            (new String[]{"name", "displayName", "memberOf"});
            sc.setSearchScope (SearchControls.SUBTREE_SCOPE);

            String query =
            "(&(objectClass=user)(" + loginAttr + "=" + escapeFilterValue (name) + "))";
            String baseDN = ad.baseDN;

            ctx = ad.getCTX ();
            if (ctx == null) return null;
            NamingEnumeration results = ctx.search (baseDN, query, sc);

            // Found a matching sam login
            if (results.hasMoreElements ())
            {
                // Fetch the user group list, to see if they can login
                SearchResult asr = (SearchResult)results.next ();
                Attributes attrs = asr.getAttributes();
                Attribute attr = attrs.get ("memberOf");
                if (attr != null)
                {
                    // Compare groups for the correct one
                    NamingEnumeration e = attr.getAll ();
                    String membership;
                    while (e.hasMoreElements ())
                    {
                        // Validate the group
                        membership = (String)e.next ();
                        if (!ModeratorDirectory.isGroup (membership, ad.getAdUserGroup ())) continue;

                        String displayName = getAttribute (asr, "displayName", "");

                        // Create a local user record
                        User user = new User ();
                        user.setName (name);
                        user.setDisplayName (displayName);

                        // Fetch the user groups
                        e = attr.getAll ();
                        while (e.hasMoreElements ())
                        {
                            membership = (String)e.next ();
                            if (!ModeratorDirectory.isGroup (membership, ad.getAdUserGroup ())) continue;
                            break;
                        }
                        return user;
                    }
                }
            }

            ctx.close ();
        }
        catch (NamingException nnex)
        {
            nnex.printStackTrace ();
        }
        finally
        {
            ModeratorDirectory.closeContext (ctx);
        }

        // Unknown user
        return null;
    }

    /**
     * Find the active directory record, and copy it to the database.
     */
    private User lookupAndSyncUser (String name)
    {
        // See if the user exists in the directory
        User u = lookupAdUser(name);
        if (u != null)
        {
            // If found, cache (save) in the database
            java.sql.Connection con = UmsDatabase.getConnection();
            if (con == null) return null;

            try (con)
            {
                // Search to see if it already exists locally
                User localUser = findUserInDb (con, name);

                // Add the user locally
                if (localUser == null)
                {
                    localUser = new User ();
                    localUser.setName (name);
                    localUser.setDisplayName (u.getDisplayName ());
                    insertUser (con, localUser);
                }
                else
                {
                    // Update the local record if it exists
                    localUser.setDisplayName (u.getDisplayName ());
                    java.sql.PreparedStatement stmt = con.prepareStatement ("update USER set DISPLAYNAME=? where NAME=?");
                    stmt.setString (1, localUser.getDisplayName ());
                    stmt.setString (2, name);
                    stmt.executeUpdate ();
                    stmt.close ();
                }

                con.close();
                // Return the local copy
                return localUser;
            }
            catch (SQLException e)
            {
                System.err.println ("SQLException: " + e.getMessage ());
            }
        }

        return null;
    }


    /**
     * Find a user by name.
     */

    public final User findUser (String name)
    {
        if (useAd)
        {
            // Go out to activeDir and database to load in initial info
            return lookupAndSyncUser (name);
        }

        java.sql.Connection con = UmsDatabase.getConnection();
        if (con == null) return null;

        try (con)
        {
            User u = findUserInDb (con, name);
            con.close();
            return u;
        }
        catch (SQLException e)
        {
            System.err.println ("SQLException: " + e.getMessage ());
        }

        return null;
    }


    private static User findUserInDb (java.sql.Connection con, String name)
    throws SQLException
    {
        // See if this name is in the database
        java.sql.PreparedStatement stmt = con.prepareStatement
        ("select * from USER where NAME=?");
        stmt.setString (1, String.valueOf (name));
        java.sql.ResultSet rs = stmt.executeQuery ();
        User u = null;
        if (rs.next ())
        {
            // If so, return the database record
            u = new User ();
            u.name = rs.getString( "NAME" );
            u.displayName = rs.getString( "DISPLAYNAME" );
            u.password = rs.getString( "PASSWORD" );
            u.email = rs.getString( "EMAIL" );
        }
        stmt.close ();
        return u;
    }

    private static void insertUser (java.sql.Connection con, User u)
    throws SQLException
    {
        java.sql.PreparedStatement stmt = con.prepareStatement
        ("insert into USER values(?, ?, ?, ?)");
        stmt.setString (1, u.name);
        stmt.setString (2, u.displayName);
        stmt.setString (3, u.password);
        stmt.setString (4, u.email);
        stmt.executeUpdate ();
        stmt.close ();
    }

}
