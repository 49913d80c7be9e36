/*
 * Opens each kind of link that the conference server picks from the request line, and reads its
 * wire format by hand. The formats are raw frames on wpsdl8/wpsul8, HTTP-style chunks on
 * wpsdlc/wpsulc, UTF-16LE text on wpsdln/wpsuln, and object streams on the polling and query
 * links, with wpsuol going through ConferenceClient. Most tests join the sample room wpdemo with
 * password demo and expect the code 8 reply whose desc is demo. Other checks cover a second
 * SocketServer core, the disabled flag, requests that find nothing, a blank line in an ACList file
 * and a UdpListener whose port is taken. The main server is the shared one that TestServer starts
 * before the tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixberel.wpcommon.MembershipRequest;
import com.ixberel.wpcommon.MessageRequest;
import com.ixberel.wpcommon.TextMessage;
import com.ixberel.wpcommon.UserInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each link kind that handleConnection picks by the request line reaches its result. */
class ConferenceLinksTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * The time is left at its default unless a test sets it, as nativeLinks does so that it
     * matches its userTime line.
     */
    static UserInfo user(String name) {
        UserInfo u = new UserInfo();
        u.username = name;
        u.ip = "127.0.0.1";
        return u;
    }

    static DataInputStream input(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        // Every link answers with an HTTP-style header first, and skipping it leaves the stream at
        // the first frame.
        ConferenceClient.readHeader(in);
        return in;
    }

    static Object object(byte[] b) throws Exception {
        return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
    }

    static byte[] bytes(DataInputStream in, int len) throws Exception {
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    /** The payload of the next raw (wpsdl8) message with this code. */
    static Object rawMessage(DataInputStream in, int code) throws Exception {
        // A raw frame is a type byte, a short id, and an int length followed by that many bytes.
        // Only type -2 frames are decoded as objects, and frames with other types or ids are
        // skipped.
        while (true) {
            int type = in.readByte();
            int id = in.readShort();
            byte[] data = bytes(in, in.readInt());
            if (type == -2 && id == code) {
                return object(data);
            }
        }
    }

    /** The payload of the next chunked (wpsdlc) message with this code. */
    static Object chunkedMessage(DataInputStream in, int code) throws Exception {
        while (true) {
            // Each chunk starts with its length in hex on a line of its own. The value is only
            // parsed, because the inner int length says how much to read.
            Integer.parseInt(in.readLine(), 16);
            int type = in.readByte();
            if (type == 99) {
                // Packet frames of type 99 carry four more bytes, a short and a char, before their
                // length.
                bytes(in, 4);
            }
            byte[] data = bytes(in, in.readInt());
            // Consumes the CRLF that closes the chunk.
            in.readLine();
            if (type == code) {
                return object(data);
            }
        }
    }

    static void chatFrom(String room, String text) throws Exception {
        try (ConferenceClient ann = new ConferenceClient("chatter", room)) {
            ConferenceServerTest.join(ann, "demo");
            ann.send(24, new MessageRequest(room, new TextMessage(ann.key, text, 'C')));
            // The pause lets the chat reach the server before the links close.
            Thread.sleep(200);
        }
    }

    @Test
    void rawLinks() throws Exception {
        rawLinks(com.ixberel.wps.SystemManager.getDefaultInstance().conferencePort, "raw");
    }

    /** The second core as CoreServer starts it, behind the licence check that CoreServer runs. */
    @Test
    void secondCoreHandsItsLinksToTheSameRooms() throws Exception {
        // A second core on conferencePort + 20. It runs as a daemon so that it never keeps the JVM
        // alive, and the sleep gives it time to bind before the first connection.
        SocketServer core = new SocketServer(null);
        core.host = "127.0.0.1";
        core.port = com.ixberel.wps.SystemManager.getDefaultInstance().conferencePort + 20;
        core.setDaemon(true);
        core.start();
        Thread.sleep(300);
        rawLinks(core.port, "nio");
        try (Socket split = new Socket("127.0.0.1", core.port)) {
            // The request line arrives in two writes 200 ms apart, so the core has to keep reading
            // until it has the whole line.
            split.getOutputStream().write(("GET /wpsdl8/" + user("split").getKey()).getBytes());
            Thread.sleep(200);
            split.getOutputStream().write("/wpdemo HTTP/1.0\r\n\r\n".getBytes());
            DataInputStream in = input(split);
            assertEquals(-2, in.readByte(), "a request line that comes in two reads is read whole");
        }
        // disabled is static and also governs the main server, so it is reset in finally.
        ConferenceServer.disabled = true;
        try (Socket refused = ConferenceClient.link(core.port, "wpsdl8", user("off").getKey(), "wpdemo")) {
            // A read of -1 means that the core closed the link without writing a byte.
            assertEquals(-1, refused.getInputStream().read(), "no link is taken while the server is disabled");
        } finally {
            ConferenceServer.disabled = false;
        }
    }

    /** wpsdl8 and wpsul8 links read as a client reads them: one response each, then the frames. */
    static void rawLinks(int port, String name) throws Exception {
        UserInfo u = user(name);
        DataInputStream in = input(ConferenceClient.link(port, "wpsdl8", u.getKey(), "wpdemo"));
        // The downlink's first frame is code 100 carrying the string TEST.
        assertEquals(-2, in.readByte(), "the frames follow the one response");
        assertEquals(100, in.readShort());
        assertEquals("TEST", object(bytes(in, in.readInt())));
        Socket up = ConferenceClient.link(port, "wpsul8", u.getKey(), "wpdemo");
        DataInputStream upIn = input(up);
        DataOutputStream out = new DataOutputStream(up.getOutputStream());
        byte[] join = ConferenceServerTest.serialize(new MembershipRequest("wpdemo", "demo", u));
        // The join goes up as a raw frame: type -2, id 21, the length of the serialized
        // MembershipRequest, then its bytes.
        out.writeByte(-2);
        out.writeShort(21);
        out.writeInt(join.length);
        out.write(join);
        out.flush();
        // Frames before the code 8 reply are skipped, and the reply's Hashtable carries the room's
        // desc.
        assertEquals("demo", ((Hashtable) rawMessage(in, 8)).get("desc"));
        chatFrom("wpdemo", "to " + u.username);
        // Chat from another member arrives as id 4, carrying a Vector of TextMessages.
        assertEquals("to " + u.username, ((TextMessage) ((Vector) rawMessage(in, 4)).elementAt(0)).getMessage());
        // Shutting down only the output ends the uplink's input at the server. The server then
        // answers once with OK and closes, which lets readAllBytes return.
        up.shutdownOutput();
        assertEquals("OK", new String(upIn.readAllBytes()), "the uplink gets one response");
        up.close();
    }

    @Test
    void requestsThatFindNothingEndTheirLinks() throws Exception {
        int port = com.ixberel.wps.SystemManager.getDefaultInstance().conferencePort;
        for (String request : new String[] {"GET /stwpplugin/none.jar HTTP/1.0\r\n\r\n",
                "GET /stream/none/none.ssrx HTTP/1.0\r\n\r\n"}) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                // The timeout makes a link that is left open fail the test instead of hanging it.
                s.setSoTimeout(5000);
                s.getOutputStream().write(request.getBytes());
                s.getInputStream().readAllBytes();
            }
        }
        com.ixberel.wpcommon.ACList acl = new com.ixberel.wpcommon.ACList();
        java.io.File file = java.io.File.createTempFile("acl", ".txt");
        // Two DENY entries with a blank line between them. The assertion reads the action for the
        // address in the entry after the blank line.
        java.nio.file.Files.writeString(file.toPath(), "GRANTALL\nDENY 10.0.0.1 IPADDR\n\nDENY 10.0.0.2 IPADDR\n");
        acl.setPath(file.getPath());
        acl.load();
        file.delete();
        assertEquals(1, acl.getAction("10.0.0.2", ""), "a blank line ends no list");

        // Binding a datagram socket to a free port first keeps the listener from binding that same
        // port.
        try (java.net.DatagramSocket taken = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
            com.ixberel.wps.SystemManager sm = com.ixberel.wps.SystemManager.getDefaultInstance();
            int udp = sm.udpPort;
            sm.udpPort = taken.getLocalPort();
            UdpListener listener = new UdpListener();
            try {
                listener.start();
                listener.join(2000);
            } finally {
                // udpPort is restored as soon as the listener has had its two seconds, so later
                // tests see the real port.
                sm.udpPort = udp;
            }
            assertEquals(false, listener.isAlive(), "no socket, no loop");
        }
    }

    @Test
    void chunkedLinks() throws Exception {
        UserInfo u = user("chunked");
        Socket down = ConferenceClient.link("wpsdlc", u.getKey(), "wpdemo");
        DataInputStream in = input(down);
        assertEquals("TEST", chunkedMessage(in, 100));
        Socket up = ConferenceClient.link("wpsulc", u.getKey(), "wpdemo");
        input(up);
        DataOutputStream out = new DataOutputStream(up.getOutputStream());
        byte[] join = ConferenceServerTest.serialize(new MembershipRequest("wpdemo", "demo", u));
        // The chunk length counts the type byte and the four-byte int length as well as the
        // payload, so it is join.length + 5, written in hex.
        out.write((Integer.toString(join.length + 5, 16) + "\r\n").getBytes());
        out.writeByte(21);
        out.writeInt(join.length);
        out.write(join);
        out.write("\r\n".getBytes());
        out.flush();
        assertEquals("demo", ((Hashtable) chunkedMessage(in, 8)).get("desc"));
        up.close();
        down.close();
    }

    @Test
    void nativeLinks() throws Exception {
        UserInfo u = user("native");
        // The time is fixed so that the userTime line below matches the time inside the key.
        u.time = 12345;
        Socket down = ConferenceClient.link("wpsdln", u.getKey(), "wpdemo");
        DataInputStream in = input(down);
        // The native downlink greets with code 100 and an int length of 0, so the greeting has no
        // payload.
        assertEquals(100, in.readByte());
        assertEquals(0, in.readInt());
        Socket up = ConferenceClient.link("wpsuln", u.getKey(), "wpdemo");
        input(up);
        DataOutputStream out = new DataOutputStream(up.getOutputStream());
        // Native requests are "name: value" lines encoded as UTF-16LE. They go up after a type
        // byte and an int length, with no serialized object.
        byte[] join = ("conferenceName: wpdemo\r\nconferenceSID: demo\r\nuserName: native\r\n"
                + "userTime: 12345\r\nuserIP: 127.0.0.1\r\n").getBytes("UTF-16LE");
        out.writeByte(21);
        out.writeInt(join.length);
        out.write(join);
        out.flush();
        int code;
        // Native frames are a code byte, an int length and that many bytes. Every frame before
        // code 8 is skipped whole.
        while ((code = in.readByte()) != 8) {
            bytes(in, in.readInt());
        }
        String reply = new String(bytes(in, in.readInt()), "UTF-16LE");
        assertTrue(reply.contains("desc: demo\r\n"), reply);
        up.close();
        down.close();
    }

    @Test
    void pollingLinks() throws Exception {
        UserInfo u = user("poller");
        Socket first = ConferenceClient.link("wpspli", u.getKey(), "wpdemo");
        ConferenceClient.readHeader(first.getInputStream());
        first.close();
        Socket poll = ConferenceClient.link("wpspl", u.getKey(), "wpdemo");
        // The whole polling request is written before any reply is read: the object stream header,
        // code 21 with the join, then the byte 127. The reply comes back on the same socket after
        // its HTTP header.
        ObjectOutputStream out = new ObjectOutputStream(poll.getOutputStream());
        out.writeByte(21);
        out.writeObject(new MembershipRequest("wpdemo", "demo", u));
        out.writeByte(127);
        out.flush();
        DataInputStream raw = input(poll);
        // The reply's object stream starts after the HTTP header, so it is built on the stream
        // that input has already moved past that header.
        ObjectInputStream in = new ObjectInputStream(raw);
        assertEquals(8, in.readUnsignedByte());
        assertEquals("demo", ((Hashtable) in.readObject()).get("desc"));
        poll.close();
    }

    @Test
    void hostQueryAndFileUplink() throws Exception {
        // The query link accepts any key. Code 20 carries an address string, and code 1 returns an
        // address.
        Socket query = ConferenceClient.link("wpsudol", "any", "wpdemo");
        ObjectOutputStream out = new ObjectOutputStream(query.getOutputStream());
        out.writeByte(20);
        out.writeObject("10.1.2.3");
        out.flush();
        ObjectInputStream in = new ObjectInputStream(input(query));
        assertEquals(1, in.readUnsignedByte());
        assertEquals("10.1.2.3", in.readObject(), "on loopback the client's own address is kept");
        query.close();

        // wpsuol is passed as the uplink command, so the join goes up that link while the downlink
        // is a plain wpsdl.
        try (ConferenceClient c = new ConferenceClient("uol", System.currentTimeMillis(), "wpdemo", "wpsuol")) {
            assertEquals("demo", ConferenceServerTest.join(c, "demo").get("desc"));
        }
    }
}
