/*
 * Drives the gateway protocol end to end over loopback and checks the plain UDP audio path. The
 * tests open a downlink that the server writes frames to and an uplink that frames are written on.
 * Each frame has a fixed header followed by a length-prefixed body, read by read and written by
 * write. The first test registers a gateway user with a serialized membership request and relays
 * 'V' packets both ways. It also checks that the room drops that user once the links close. The
 * other two tests check that gateway session ids stay positive and that a hand-built datagram
 * reaches another room member.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixberel.wpcommon.MembershipRequest;
import com.ixberel.wpcommon.UserInfo;
import com.ixberel.wps.gateway.GWPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Gateway links and UDP audio reaching the room's users. */
class GatewayTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // The configurations for the rooms these tests use are written after the server has
        // started and before any client joins.
        ConferenceServerTest.write("gate", "demo");
        ConferenceServerTest.write("udp", "demo");
    }

    /**
     * Reads one downlink frame laid out as a 1-byte gateway type, 2-byte group, 2-byte user,
     * 1-byte type, 2-byte para and 4-byte length, then that many body bytes. The header is 12
     * bytes in all. readFully blocks until the whole body arrives, so the 5 s socket timeout set
     * on the link is what ends a stalled read.
     */
    static GWPacket read(DataInputStream in) throws Exception {
        GWPacket p = new GWPacket();
        p.gwtype = in.readByte();
        p.gwgroup = in.readShort();
        p.gwuser = in.readShort();
        p.type = in.readByte();
        p.para = in.readShort();
        p.len = in.readInt();
        p.data = new byte[p.len];
        in.readFully(p.data);
        return p;
    }

    /**
     * Drops frames until one matches both gwtype and para. There is no count limit, so only the
     * socket timeout stops a search for a frame that never comes.
     */
    static GWPacket next(DataInputStream in, int gwtype, int para) throws Exception {
        GWPacket p;
        do {
            p = read(in);
        } while (p.gwtype != gwtype || p.para != para);
        return p;
    }

    /**
     * Mirrors read's layout exactly. writeByte and writeShort keep only the low 8 or 16 bits of
     * their int arguments.
     */
    static void write(DataOutputStream out, int gwtype, short group, short user, int type, int para, byte[] data) throws Exception {
        out.writeByte(gwtype);
        out.writeShort(group);
        out.writeShort(user);
        out.writeByte(type);
        out.writeShort(para);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    @Test
    void gatewayUsersJoinAndRelayBothWays() throws Exception {
        try (ConferenceClient sam = new ConferenceClient("sam", "wpgate")) {
            ConferenceServerTest.join(sam, "demo");

            // The downlink's first frame after the HTTP header is the test packet with gateway
            // type -2. Its arrival shows the link is open before the uplink is made.
            Socket down = ConferenceClient.link("wpsgwdl", "gw1", "x");
            down.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(down.getInputStream());
            ConferenceClient.readHeader(in);
            assertEquals(-2, read(in).gwtype, "the test packet opens the gateway downlink");
            Socket up = ConferenceClient.link("wpsgwuol", "gw1", "x");
            up.setSoTimeout(5000);
            InputStream upIn = up.getInputStream();
            ConferenceClient.readHeader(upIn);
            // Two bytes follow the uplink's header; they are read and discarded so that nothing is
            // left unread on the uplink.
            upIn.read(new byte[2]);
            DataOutputStream out = new DataOutputStream(up.getOutputStream());

            // A -16 frame with an empty body is answered on the downlink by a -16 frame with para
            // 0. The gateway's sequence number is carried in that reply's user field, and here it
            // is 256.
            write(out, -16, (short) 0, (short) 0, 0, 0, new byte[0]);
            short sequence = next(in, -16, 0).gwuser;
            assertEquals(256, sequence);

            UserInfo gwUser = new UserInfo();
            gwUser.username = "phone";
            gwUser.ip = "127.0.0.1";
            // Gateway type 0 with type -2 and para 21 carries a serialized MembershipRequest for
            // room wpgate with password demo, made on behalf of the gateway's user phone.
            write(out, 0, (short) 0, (short) 0, -2, 21,
                    ConferenceServerTest.serialize(new MembershipRequest("wpgate", "demo", gwUser)));
            // The join is confirmed by a gateway type 2 frame. Its body deserializes to a Vector
            // holding the user's key at index 1, and its group and user fields address every later
            // frame sent as that user.
            GWPacket joined = next(in, 2, 0);
            assertEquals(gwUser.getKey(), ((Vector) ConferenceLinksTest.object(joined.data)).elementAt(1));
            // The room description arrives as a Hashtable in a gateway type 1 frame with para 8.
            // Meanwhile sam, already in the room, receives message 13 naming the new user.
            GWPacket reply = next(in, 1, 8);
            assertEquals("gate", ((Hashtable) ConferenceLinksTest.object(reply.data)).get("desc"));
            assertEquals("phone", ((UserInfo) sam.expect(13)).username);

            write(out, 0, joined.gwgroup, joined.gwuser, 'V', 0, new byte[] {4, 5});
            assertArrayEquals(new byte[] {4, 5}, ((Packet) sam.expect(99)).data, "the gateway's packet reaches the room");
            sam.sendPacket(0, 'V', new byte[] {6});
            GWPacket relayed;
            // The downlink also carries other traffic, so frames are skipped until a 'V' frame
            // with a one-byte body appears.
            do {
                relayed = read(in);
            } while (relayed.type != 'V' || relayed.len != 1);
            assertArrayEquals(new byte[] {6}, relayed.data, "the room's packet reaches the gateway");

            // The room is taken out of the registry, but the reference is kept so its user count
            // can still be read.
            ConferenceRoom room = RoomRegistry.getInstance().removeRoom("wpgate");
            assertEquals(2, room.countUsers());
            down.close();
            up.close();
            // The loop waits up to 50 rounds of 100 ms, about 5 s, sending a packet into the room
            // each round, until only sam is left.
            for (int i = 0; i < 50 && room.countUsers() > 1; i++) {
                sam.sendPacket(0, 'V', new byte[] {7});
                Thread.sleep(100);
            }
            assertEquals(1, room.countUsers(), "the gateway's users leave when its link closes");
        }
    }

    @Test
    void gatewayIdsStayPositive() {
        // Creates 130 sessions and accepts each sequence if it is positive, with -256 as the only
        // negative value allowed.
        SessionRegistry registry = new SessionRegistry();
        for (int i = 0; i < 130; i++) {
            short id = registry.createSession("gw" + i).sequence;
            assertTrue(id > 0 || id == -256, "gateway " + i + " got " + id);
        }
    }

    @Test
    void udpAudioReachesTheRoom() throws Exception {
        try (ConferenceClient ann = new ConferenceClient("ann4", "wpudp");
             ConferenceClient bob = new ConferenceClient("bob4", "wpudp")) {
            ConferenceServerTest.join(ann, "demo");
            ConferenceServerTest.join(bob, "demo");
            ConferenceRoom room = RoomRegistry.getInstance().removeRoom("wpudp");
            // The temporary id the room gave ann is what identifies her as the sender in the
            // datagram.
            short annId = room.getUserByKey(ann.key).user.getTmpID();
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // Datagram layout: the room's server id, the sender's temporary id, a zero short, the
            // type as a 2-byte char, an int length, then the payload. That is a 12-byte header
            // plus 3 bytes here.
            d.writeShort(room.serverId);
            d.writeShort(annId);
            d.writeShort(0);
            d.writeChar('V');
            d.writeInt(3);
            d.write(new byte[] {9, 8, 7});
            try (DatagramSocket udp = new DatagramSocket()) {
                udp.send(new DatagramPacket(b.toByteArray(), b.size(), InetAddress.getByName("127.0.0.1"),
                        com.ixberel.wps.SystemManager.getDefaultInstance().udpPort));
            }
            // bob receives ann's audio as message 99 carrying the same type and bytes.
            Packet p = (Packet) bob.expect(99);
            assertEquals('V', p.type);
            assertArrayEquals(new byte[] {9, 8, 7}, p.data);
        }
    }
}
