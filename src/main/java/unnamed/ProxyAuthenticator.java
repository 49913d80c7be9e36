/*
 * Supplies the same user name and password for every authentication request that the JDK's
 * Authenticator forwards to it.
 */
package unnamed;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Authenticates with a fixed user name and password. <br>
 */
public final class ProxyAuthenticator extends Authenticator
{

    public String username = "";
    public String password = "";

    public ProxyAuthenticator(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    public final PasswordAuthentication getPasswordAuthentication()
    {
        // password must be non-null here, or this throws when the JDK asks for credentials.
        return new PasswordAuthentication(this.username, this.password.toCharArray());
    }
}
