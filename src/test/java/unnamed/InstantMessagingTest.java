/*
 * Runs two instant messaging clients against the server. Each client has an uplink on /wpimu where
 * it sends framed requests and reads replies. After a successful login it also has a downlink on
 * /wpimd/<token> whose pushes a daemon thread queues. The main test walks through friends, status,
 * chat, the user list, a temporary conference invitation and logout, decoding the binary replies
 * by hand. The second test checks that a wrong password is refused.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixberel.wps.SystemManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Two instant messaging clients over loopback: wpimu uplinks and wpimd downlinks. */
class InstantMessagingTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Clears moderators, friendships and the temporary conferences, then adds ivy and joe with
        // passwords a and b. In SQL the backslashes escape the underscore wildcard, so only names
        // literally starting with _CIM_ are deleted.
        MembershipTest.sql("stims", "delete from MODERATOR2", "delete from USER_FRIEND",
                "delete from CONFERENCE where NAME like '\\_CIM\\_%'",
                "insert into MODERATOR2 values ('ivy', 'Ivy', 'a', 5, 100, 1, 1), ('joe', 'Joe', 'b', 5, 100, 1, 1)");
    }

    /**
     * Owns the uplink socket, opened at construction, and the queue that the downlink reader
     * thread fills after login.
     */
    static final class ImClient {
        final Socket up = new Socket("127.0.0.1", SystemManager.getDefaultInstance().conferencePort);
        final DataInputStream in;
        final DataOutputStream out;
        final LinkedBlockingQueue<Object[]> downlink = new LinkedBlockingQueue<>();

        ImClient() throws Exception {
            // The HTTP request line selects the instant messaging uplink, and its response header
            // must be read before the binary frames begin.
            up.getOutputStream().write("GET /wpimu HTTP/1.0\r\n\r\n".getBytes());
            in = new DataInputStream(up.getInputStream());
            ConferenceClient.readHeader(in);
            out = new DataOutputStream(up.getOutputStream());
        }

        /** Sends a request whose payload is the given strings (a String[] is sent as a list). */
        void send(int type, Object... fields) throws Exception {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            for (Object f : fields) {
                if (f instanceof String[]) {
                    d.writeInt(((String[]) f).length);
                    for (String s : (String[]) f) {
                        writeString(d, s);
                    }
                } else if (f instanceof Integer) {
                    d.write((Integer) f);
                } else {
                    writeString(d, (String) f);
                }
            }
            out.writeByte(type);
            out.writeInt(b.size());
            out.write(b.toByteArray());
            out.flush();
        }

        /**
         * The length prefix counts the bytes of the default charset's encoding, not the
         * characters.
         */
        static void writeString(DataOutputStream d, String s) throws Exception {
            d.writeInt(s.getBytes().length);
            d.write(s.getBytes());
        }

        /**
         * Asserts the reply's type byte, then reads the length-prefixed payload into a stream for
         * field-by-field parsing.
         */
        DataInputStream reply(int type) throws Exception {
            assertEquals(type, in.readUnsignedByte());
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return new DataInputStream(new java.io.ByteArrayInputStream(b));
        }

        /** Logs in; on success opens the downlink with the token and returns 0. */
        int login(String name, String password) throws Exception {
            send(1, name, password);
            DataInputStream r = reply(1);
            int result = r.readUnsignedByte();
            if (result == 0) {
                // Everything after the result byte is the downlink token.
                String token = new String(r.readAllBytes());
                Socket down = new Socket("127.0.0.1", SystemManager.getDefaultInstance().conferencePort);
                down.getOutputStream().write(("GET /wpimd/" + token + " HTTP/1.0\r\n\r\n").getBytes());
                DataInputStream din = new DataInputStream(down.getInputStream());
                ConferenceClient.readHeader(din);
                // Queues each downlink frame as {type, payload}. Any exception, including the
                // socket closing, queues a -1 marker and ends the thread. The thread is a daemon
                // so it never keeps the JVM alive.
                Thread t = new Thread(() -> {
                    try {
                        while (true) {
                            int type = din.readUnsignedByte();
                            byte[] payload = new byte[din.readInt()];
                            din.readFully(payload);
                            downlink.add(new Object[] {type, payload});
                        }
                    } catch (Exception e) {
                        downlink.add(new Object[] {-1, new byte[0]});
                    }
                });
                t.setDaemon(true);
                t.start();
            }
            return result;
        }

        /**
         * Discards queued pushes of other types. Each poll waits up to 5 s, so the assertion fails
         * once 5 s pass with nothing queued. ISO-8859-1 maps each byte to one char, so callers can
         * match binary prefixes such as "\0\0\0\3".
         */
        String pushed(int type) throws Exception {
            while (true) {
                Object[] m = downlink.poll(5, TimeUnit.SECONDS);
                assertTrue(m != null, "no downlink message " + type);
                if ((Integer) m[0] == type) {
                    return new String((byte[]) m[1], "ISO-8859-1");
                }
            }
        }
    }

    static String readString(DataInputStream in) throws Exception {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b);
    }

    @Test
    void twoUsersBefriendTalkAndMeet() throws Exception {
        ImClient ivy = new ImClient();
        ImClient joe = new ImClient();
        assertEquals(0, ivy.login("ivy", "a"));
        assertEquals(0, joe.login("joe", "b"));
        // ivy's first type 2 push is consumed so that the next type 2 push is the one that follows
        // adding a friend.
        ivy.pushed(2);

        // The cast makes the array a single vararg element. Without it the String[] would be
        // spread into separate string fields.
        ivy.send(4, (Object) new String[] {"joe"});
        assertTrue(ivy.pushed(2).contains("Joe"), "the friend list names joe");
        joe.send(4, (Object) new String[] {"ivy"});
        joe.send(6);
        // The reply holds a count and then strings; after both users befriend each other, joe's
        // reply names only ivy.
        DataInputStream followers = joe.reply(6);
        assertEquals(1, followers.readInt());
        assertEquals("ivy", readString(followers));

        ivy.send(3, 2);
        // The status byte 2 sent by ivy reaches joe as an int length of 3, the name ivy, then the
        // byte 2.
        assertTrue(joe.pushed(3).startsWith("\0\0\0\3ivy\2"), "joe hears ivy's status");

        ivy.send(7, "joe", "hello joe");
        assertTrue(joe.pushed(7).endsWith("hello joe"));

        ivy.send(8);
        DataInputStream list = ivy.reply(8);
        // The user list reply begins with its count, which is 2 for the two logged-in users.
        assertEquals(2, list.readInt());

        ivy.send(9, (Object) new String[] {"joe"});
        // Result byte 0 means the invitation was sent, and joe is pushed a message naming the
        // temporary room.
        assertEquals(0, ivy.reply(9).readUnsignedByte());
        String invitation = joe.pushed(9);
        assertTrue(invitation.contains("_CIM_"), invitation);
        // The room name is taken as the 14 characters starting at _CIM_, that is the prefix plus 9
        // more.
        String room = invitation.substring(invitation.indexOf("_CIM_"), invitation.indexOf("_CIM_") + 14);
        com.ixberel.ims.WPConference temp = new ConferenceDao().findConference(room);
        assertEquals("TEMP", temp.getType());
        assertTrue(invitation.contains(temp.getPassword()) && !temp.getPassword().equals("1234"), "the invitation hands on a random password");
        assertFalse(temp.getPpassword().equals("ivy5678"), "nor is the moderator's made from the user name");

        ivy.send(10);
        // After logout the server closes the uplink, so read returns -1 at end of stream.
        assertEquals(-1, ivy.in.read(), "logout ends the uplink");
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        // A refused login returns result 1 and opens no downlink.
        assertEquals(1, new ImClient().login("ivy", "wrong"));
    }
}
