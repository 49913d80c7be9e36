package unnamed;

import com.ixberel.wps.gateway.GWPacket;

import java.io.IOException;
import java.net.Socket;

/**
 * Handles the packets that a gateway reader reads from its link.
 */
public interface PacketHandler {
    void handle(String sessionName, GWPacket msg, Socket sock) throws IOException;
}
