/*
 * An UplinkReader for a room's socket and port, adding nothing to its behavior.
 */
package unnamed;

import java.net.Socket;

public final class FileSender extends UplinkReader
{

    public FileSender(String localPort, Socket socket, ConferenceRoom room,
                      int localPortId)
    {
        super(localPort, socket, room, localPortId);
    }
}
