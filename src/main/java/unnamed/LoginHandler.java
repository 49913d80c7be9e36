/*
 * A GWPacketReaderThread on the given port and socket, adding no behavior.
 */
package unnamed;

import java.net.Socket;

public final class LoginHandler extends GWPacketReaderThread
{

    public LoginHandler (String iport, Socket socket)
    {
        super (iport, socket);
    }
}
