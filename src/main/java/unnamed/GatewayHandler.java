/*
 * Handles packets arriving from gateway sessions. gwtype -16 and -15 register and remove a gateway
 * in the SessionRegistry and answer it with a matching packet. gwtype 0 with type -2 is a command
 * forwarded to RoomServer. Other gwtype 0 packets become Packets routed by AudioRouter.
 * onDownLinkEvent unregisters a gateway whose connection went down and calls
 * RoomServer.removeGatewayUsers for it. Set rooms, gateways, roomServer and audioRouter before
 * handle runs.
 */
package unnamed;

import com.ixberel.wps.gateway.GWDownLinkEvent;
import com.ixberel.wps.gateway.GWPacket;

import java.io.IOException;
import java.net.Socket;

public final class GatewayHandler implements PacketHandler {
    public RoomRegistry rooms;
    public SessionRegistry gateways;
    public RoomServer roomServer;
    public AudioRouter audioRouter;
    /**
     * Maximum number of registered gateways, checked in handleConnect.
     */
    public static int gatewayLimit = 6000;
    public static GatewayHandler instance;

    static {
        instance = null;
    }

    public static GatewayHandler getInstance() {
        if (instance == null) {
            instance = new GatewayHandler();
        }

        return instance;
    }

    public final void handle(final String sessionName, final GWPacket msg,
        final Socket sock) throws IOException {
        // gwtype -1 and any unlisted gwtype are ignored.
        if (msg.gwtype == -16) {
            handleConnect(sessionName);
        } else if (msg.gwtype == -15) {
            handleDisconnect(sessionName);
        } else if (msg.gwtype == -1) {
            // ignored
        } else if (msg.gwtype == 0) {
            if (msg.type == -2) {
                handleCommand(sessionName, msg, sock);
            } else {
                relayPacket(msg);
            }
        }
    }

    private void handleConnect(final String sessionName) {
        SubscriptionSet subHost = null;
        GWPacket gwpacket = null;
        int limit = gatewayLimit;

        // At the limit, the pending connection is removed and closed without a reply. Example:
        // with 6000 registered, the next connect is refused.
        if (gateways.count() >= limit) {
            GatewayConnection pending = gateways.removePending(sessionName);

            if (pending != null) {
                pending.close();
            }

            return;
        }

        subHost = gateways.createSession(sessionName);

        GatewayConnection con = subHost.connection;

        gwpacket = new GWPacket();
        gwpacket.gwtype = -16;
        gwpacket.gwgroup = 0;
        // The reply tells the gateway the sequence number assigned by createSession.
        gwpacket.gwuser = subHost.sequence;
        con.enqueue(gwpacket);
    }

    private void handleDisconnect(final String sessionName) {
        SubscriptionSet subHost = null;
        GWPacket gwpacket = null;
        subHost = gateways.removeByName(sessionName);

        // Unknown names are ignored. Otherwise the -15 reply is queued on the connection that was
        // just removed.
        if (subHost == null) {
            return;
        }

        GatewayConnection con = subHost.connection;

        gwpacket = new GWPacket();
        gwpacket.gwtype = -15;
        gwpacket.gwgroup = 0;
        gwpacket.gwuser = 0;
        con.enqueue(gwpacket);
    }

    private void handleCommand(final String sessionName, final GWPacket pck,
        final Socket pre) {
        Object param = null;
        ConferenceRoom ccroom = null;
        SubscriptionSet subHost = null;
        UserSlot ccusr = null;
        String userKey = null;

        try {
            // param stays null when the command has no payload.
            if (pck.len > 0) {
                param = Deserializer.deserialize(pck.data);
            }

            ccroom = null;

            if (pck.gwgroup != 0) {
                ccroom = rooms.getRoomById(pck.gwgroup);
            }

            userKey = null;

            // Resolving a nonzero gwuser needs the room from a nonzero gwgroup. userKey stays null
            // if the user isn't found.
            if ((pck.gwuser != 0) && ((ccusr = ccroom.getUserByTmpId(
                            pck.gwuser)) != null)) {
                userKey = ccusr.getUserKey();
            }

            subHost = gateways.getByName(sessionName);
            roomServer.processRequest(ccroom, userKey, pck.para, param, pre,
                subHost);
        } catch (Exception e) {
            // Exceptions are printed and go no further than this method.
            e.printStackTrace();
        }
    }

    private void relayPacket(final GWPacket gw) {
        Packet pk;

        pk = new Packet();
        pk.type = (char) gw.type;
        pk.para = gw.para;
        pk.len = gw.len;
        pk.data = gw.data;

        // pk.type fills routePacket's index argument. gwuser becomes the sender's tmpid.
        audioRouter.routePacket(gw.gwuser,
            rooms.getRoomById(gw.gwgroup), pk.type, pk);
    }

    public final void onDownLinkEvent(final GWDownLinkEvent evt) {
        SubscriptionSet subHost = null;
        GatewayConnection con = (GatewayConnection) evt.getSource();

        subHost = gateways.getByName(con.name);

        // Only known sessions are cleaned up. The gateway is unregistered before its users are
        // removed.
        if (subHost != null) {
            gateways.removeByName(con.name);
            RoomServer.removeGatewayUsers(subHost);
        }
    }
}
