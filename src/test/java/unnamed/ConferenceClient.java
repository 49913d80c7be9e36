/*
 * Acts as a conference client over two loopback sockets. The constructor opens the downlink first,
 * starts a daemon thread that decodes every incoming message into the received queue, and waits
 * for the server's code 100 greeting. Only then does it open the uplink with an object stream.
 * Tests write with send or sendPacket and read with expect or receives; both take from the one
 * queue and drop the entries they pass over. close shuts both sockets, after which the reader
 * thread queues the exception it gets and ends.
 */
package unnamed;

import com.ixberel.wpcommon.UserInfo;
import com.ixberel.wps.SystemManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A conference client over loopback: a wpsdl downlink (object stream) and a wpsul uplink, as the
 * client program opens them. Received messages are {code, payload} pairs; packets come as code 99
 * with a Packet payload.
 */
final class ConferenceClient implements AutoCloseable {
    /**
     * The name, the time and the loopback address give the key that names this client in its
     * requests and that other clients use to address it.
     */
    final UserInfo user = new UserInfo();
    final String key;
    final String room;
    /**
     * Only the reader thread fills the queue. Each entry is {code, payload}, and code -1 holds the
     * exception that ended reading.
     */
    final LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
    Socket down;
    Socket up;
    ObjectOutputStream out;

    ConferenceClient(String name, String room) throws Exception {
        this(name, System.currentTimeMillis(), room, "wpsul");
    }

    ConferenceClient(String name, long time, String room, String uplink) throws Exception {
        user.username = name;
        user.time = time;
        user.ip = "127.0.0.1";
        key = user.getKey();
        this.room = room;
        down = open("wpsdl");
        // Building the ObjectInputStream reads the server's stream header, so it must come after
        // the HTTP header that open has already skipped.
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(down.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // Code 99 frames are raw: a short, a char, an int length and that many bytes,
                    // the same layout that sendPacket writes upward. Every other code is followed
                    // by one serialized object.
                    int code = in.readUnsignedByte();
                    if (code == 99) {
                        Packet p = new Packet();
                        p.para = in.readShort();
                        p.type = in.readChar();
                        p.len = in.readInt();
                        p.data = new byte[p.len];
                        in.readFully(p.data);
                        received.add(new Object[] {99, p});
                    } else {
                        received.add(new Object[] {code, in.readObject()});
                    }
                }
            } catch (Exception e) {
                received.add(new Object[] {-1, e});
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Waiting for code 100 before opening the uplink makes sure that the server has taken the
        // downlink first.
        expect(100);
        up = open(uplink);
        out = new ObjectOutputStream(up.getOutputStream());
        // Flushing sends the object stream header at once, so the server can build its reader
        // before any request arrives. The uplink's HTTP header is read only after that.
        out.flush();
        readHeader(up.getInputStream());
    }

    Socket open(String command) throws IOException {
        Socket s = link(command, key, room);
        if (command.equals("wpsdl")) {
            readHeader(s.getInputStream());
        }
        return s;
    }

    /** A link to the conference server: the request line that picks it, and nothing else. */
    static Socket link(String command, String key, String room) throws IOException {
        return link(SystemManager.getDefaultInstance().conferencePort, command, key, room);
    }

    static Socket link(int port, String command, String key, String room) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        s.getOutputStream().write(("GET /" + command + "/" + URLEncoder.encode(key, "UTF-8") + "/" + room
                + " HTTP/1.0\r\n\r\n").getBytes());
        return s;
    }

    static void readHeader(InputStream in) throws IOException {
        int matched = 0;
        while (matched < 4) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("link closed");
            }
            // Counts how much of CRLF CRLF has been seen so far, and a mismatching '\r' still
            // starts a new match. For \r \n \r \r \n \r \n the count goes 1, 2, 3, back to 1, then
            // 2, 3, 4. Reading byte by byte leaves everything after the header in the stream for
            // the next reader.
            matched = (c == "\r\n\r\n".charAt(matched)) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
    }

    void send(int type, Object request) throws IOException {
        out.writeByte(type);
        out.writeObject(request);
        // reset makes a repeated object, such as the same UserInfo, be written whole again instead
        // of as a back-reference to its first copy.
        out.reset();
        out.flush();
    }

    void sendPacket(int para, char type, byte[] data) throws IOException {
        // Code 79 marks a raw packet on the uplink. The tests expect the other members to receive
        // it as code 99.
        out.writeByte(79);
        out.writeShort(para);
        out.writeChar(type);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /** The payload of the next message with this code; the messages before it are dropped. */
    Object expect(int code) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // The five seconds cover the whole search, not each message. Math.max keeps the poll
            // timeout positive once the deadline has passed.
            Object[] m = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (m == null) {
                throw new AssertionError(user.username + " got no message " + code);
            }
            if ((Integer) m[0] == code) {
                return m[1];
            }
        }
    }

    /** Tells whether a message with this code comes within the given time. */
    boolean receives(int code, long millis) throws Exception {
        // Messages with other codes are consumed here and lost, so a later expect will not see
        // them.
        long end = System.currentTimeMillis() + millis;
        Object[] m;
        while ((m = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if ((Integer) m[0] == code) {
                return true;
            }
        }
        return false;
    }

    public void close() throws IOException {
        up.close();
        down.close();
    }
}
