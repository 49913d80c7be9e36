/*
 * Drives rooms on the shared test server through pairs of ConferenceClient objects. join sends
 * code 21 and waits for the code 8 state Hashtable, and refusals come back as code 9 strings.
 * Rooms other than wpdemo get their conference file from write, a copy of demo.xml with a new name
 * and password, written before the first join. Each test sends a request from one client and
 * expects the matching code at another. The cases cover chat and its log, private messages,
 * questions, remote control, presentation slots, the whiteboard state seen by late joiners, kicks,
 * shared files and each refusal reason. Static server settings changed for a case are restored in
 * finally blocks.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixberel.wpcommon.Answer;
import com.ixberel.wpcommon.FileInfo;
import com.ixberel.wpcommon.MemberRequest;
import com.ixberel.wpcommon.MembershipRequest;
import com.ixberel.wpcommon.MessageRequest;
import com.ixberel.wpcommon.PollingRequest;
import com.ixberel.wpcommon.PresentRequest;
import com.ixberel.wpcommon.PresentResponse;
import com.ixberel.wpcommon.PrivateMessageRequest;
import com.ixberel.wpcommon.Question;
import com.ixberel.wpcommon.RemoteControlRequest;
import com.ixberel.wpcommon.TextMessage;
import com.ixberel.wpcommon.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The conference server's links and room requests, through sockets handed to handleConnection. */
class ConferenceServerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    static Hashtable join(ConferenceClient c, String password) throws Exception {
        c.send(21, new MembershipRequest(c.room, password, c.user));
        return (Hashtable) c.expect(8);
    }

    /**
     * A new client is built with the current time, so each call gets a fresh key, and its links
     * close once the reason has arrived.
     */
    static String refusal(String room, String name, String password) throws Exception {
        try (ConferenceClient c = new ConferenceClient(name, room)) {
            c.send(21, new MembershipRequest(room, password, c.user));
            return (String) c.expect(9);
        }
    }

    @Test
    void twoUsersShareARoom() throws Exception {
        try (ConferenceClient ann = new ConferenceClient("ann", "wpshare");
             ConferenceClient bob = new ConferenceClient("bob", "wpshare")) {
            write("share", "demo");
            Hashtable state = join(ann, "demo");
            // A desc of share shows that the join read the copied file, since write put that name
            // in place of demo.
            assertEquals("share", state.get("desc"));
            join(bob, "demo");
            // Bob's join reaches ann as code 13 carrying his UserInfo.
            assertEquals("bob", ((UserInfo) ann.expect(13)).username);

            ann.send(24, new MessageRequest("wpshare", new TextMessage(ann.key, "hello", 'C')));
            assertEquals("hello", ((TextMessage) ((Vector) bob.expect(4)).elementAt(0)).getMessage());
            assertFalse(Files.getPosixFilePermissions(new File("wvhome/default/conf-logs/wpshare").toPath())
                    .contains(java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE), "only the server writes the logs");
            File log = new File("wvhome/default/conf-logs/wpshare").listFiles()[0];
            assertTrue(Files.readString(log.toPath()).contains("hello"), "chat is logged");

            // The first private message names a key that no member holds. Because expect passes
            // over earlier messages, bob's first code 19 message has to be psst rather than late.
            ann.send(33, new PrivateMessageRequest("wpshare", "gone", new TextMessage(ann.key, "late", 'C')));
            ann.send(33, new PrivateMessageRequest("wpshare", bob.key, new TextMessage(ann.key, "psst", 'C')));
            assertEquals("psst", ((TextMessage) ((Vector) bob.expect(19)).elementAt(0)).getMessage());

            // Question and answer: 43 reaches the others as 71, and 44 reaches the asker as 72.
            // Codes 47 and 32, sent with empty strings, reach bob as 73 and 18.
            ann.send(43, new Question(ann.user, "why?"));
            assertEquals("why?", ((Question) bob.expect(71)).getMessage());
            bob.send(44, new Answer("1", bob.user, "because"));
            ann.expect(72);
            ann.send(47, "");
            bob.expect(73);
            ann.send(32, "");
            bob.expect(18);

            // Remote control requests 28 and 29 from ann to bob arrive as 14 and 15. MemberRequest
            // 31 arrives as 17 with bob's UserInfo.
            ann.send(28, new RemoteControlRequest("wpshare", ann.user, bob.user));
            bob.expect(14);
            ann.send(29, new RemoteControlRequest("wpshare", ann.user, bob.user));
            bob.expect(15);
            ann.send(31, new MemberRequest("wpshare", bob.user));
            assertEquals("bob", ((UserInfo) bob.expect(17)).username);

            // Codes 40 and 41 carry the target's key and an int, as capOrState writes them, and 42
            // sends a Vector of strings. Bob gets 110, 112 and 114.
            ann.send(40, capOrState(bob.key, 7));
            bob.expect(110);
            ann.send(41, capOrState(bob.key, 2));
            bob.expect(112);
            Vector perf = new Vector();
            perf.addElement("fast");
            ann.send(42, perf);
            bob.expect(114);

            // A code 46 MembershipRequest for another room is forwarded to bob as code 117.
            ann.send(46, new MembershipRequest("wpother", "", bob.user));
            assertEquals("wpother", ((MembershipRequest) bob.expect(117)).group);

            PollingRequest poll = new PollingRequest("wpshare");
            poll.userInfo = bob.user;
            bob.send(23, poll);
            // Polling answers with a member list holding both users, then with codes 70 and 7.
            assertEquals(2, ((Vector) bob.expect(3)).size());
            bob.expect(70);
            bob.expect(7);

            // A packet sent on ann's uplink reaches bob with the same bytes as code 99.
            ann.sendPacket(0, 'V', new byte[] {1, 2, 3});
            assertArrayEquals(new byte[] {1, 2, 3}, ((Packet) bob.expect(99)).data);

            // Code 22 leaves the room: ann gets 10, and bob's next member list holds only one
            // user.
            ann.send(22, new MembershipRequest("wpshare", "", ann.user));
            ann.expect(10);
            assertEquals(1, ((Vector) bob.expect(3)).size());
        }
        // The recording is checked only after both clients have closed.
        File[] records = new File("wvhome/default/record/wpshare").listFiles();
        assertTrue(records != null && records.length > 0 && records[0].length() > 0, "the room is recorded");
    }

    @Test
    void presentationSlotsBelongToOneUserAtATime() throws Exception {
        try (ConferenceClient ann = new ConferenceClient("ann2", "wpslides");
             ConferenceClient bob = new ConferenceClient("bob2", "wpslides")) {
            write("slides", "demo");
            join(ann, "demo");
            join(bob, "demo");
            // Slot 1 goes to ann: she gets code 12 with her context, and bob gets 5 with the slot
            // type.
            ann.send(25, new PresentRequest("wpslides", ann.user, 1, "deck"));
            assertEquals("deck", ((PresentResponse) ann.expect(12)).context);
            assertEquals(1, ((PresentResponse) bob.expect(5)).type);

            bob.send(25, new PresentRequest("wpslides", bob.user, 1, "other"));
            assertEquals("ann2", ((PresentResponse) bob.expect(11)).userInfo.username, "the slot is taken");
            // Bob tries to end ann's presentation, and receives waits 300 ms for a code 6 that
            // must not come.
            bob.send(26, new PresentRequest("wpslides", bob.user, 1, null));
            assertFalse(ann.receives(6, 300), "only the presenter ends the presentation");

            // Codes 52, 53 and 54 set values that a late joiner finds in its state Hashtable under
            // WBPages, WBIndex and SSIndex.
            ann.send(52, new Vector(java.util.List.of("page1")));
            ann.send(53, 4);
            ann.send(54, 5);
            try (ConferenceClient late = new ConferenceClient("late", "wpslides")) {
                Hashtable state = join(late, "demo");
                assertEquals(new Vector(java.util.List.of("page1")), state.get("WBPages"));
                assertEquals(4, state.get("WBIndex"));
                assertEquals(5, state.get("SSIndex"));
                assertEquals("deck", ((PresentResponse) late.expect(5)).context, "late joiners see the presentation");
            }

            ann.send(26, new PresentRequest("wpslides", ann.user, 1, null));
            assertEquals(1, ((PresentResponse) bob.expect(6)).type);

            // Code 30 kicks bob, who gets code 16 with his own UserInfo.
            ann.send(30, new MemberRequest("wpslides", bob.user));
            assertEquals("bob2", ((UserInfo) bob.expect(16)).username);
            // Each member list ann gets is checked in turn. If none lacks bob2, expect fails after
            // five seconds.
            while (((Vector<UserInfo>) ann.expect(3)).stream().anyMatch(u -> u.username.equals("bob2"))) {
                // the kick is done once the others get a member list without bob, whenever late leaves
            }
            // Reusing bob's name and time gives the same key, so this join is refused as kicked.
            // refusal would take a new time, and so a new key.
            try (ConferenceClient again = new ConferenceClient("bob2", bob.user.time, "wpslides", "wpsul")) {
                assertEquals("kicked", refusalAs(again, "demo"));
            }
        }
    }

    @Test
    void filesUploadedToTheRoomAreListedAndDownloaded() throws Exception {
        try (ConferenceClient ann = new ConferenceClient("ann3", "wpfiles");
             ConferenceClient bob = new ConferenceClient("bob3", "wpfiles")) {
            write("files", "demo");
            join(ann, "demo");
            join(bob, "demo");
            byte[] content = "file body".getBytes();
            // An upload is three packets on para 3100: X with a serialized FileInfo, Y with the
            // content, and an empty Z that ends it. The room then sends the file list as code 118.
            ann.sendPacket(3100, 'X', serialize(new FileInfo("notes 1.txt", content.length)));
            ann.sendPacket(3100, 'Y', content);
            ann.sendPacket(3100, 'Z', new byte[0]);
            Vector list = (Vector) bob.expect(118);
            assertEquals("notes 1.txt", ((FileInfo) list.elementAt(0)).name);

            // Code 48 asks for the file, which comes back as an X packet followed by a packet
            // holding the content.
            bob.send(48, new FileInfo("notes 1.txt", content.length));
            assertEquals('X', ((Packet) bob.expect(99)).type);
            Packet data = (Packet) bob.expect(99);
            assertArrayEquals(content, java.util.Arrays.copyOf(data.data, data.len));

            // Code 51 forwards a string as 119, and code 49 removes the named file, which leaves
            // an empty list.
            ann.send(51, "look");
            assertEquals("look", bob.expect(119));
            ann.send(49, "notes 1.txt");
            assertTrue(((Vector) bob.expect(118)).isEmpty());
        }
    }

    @Test
    void joinsAreRefusedWithTheirReason() throws Exception {
        // A wrong password is refused with an empty reason, and an unknown room name is refused
        // with Unknow application.
        assertEquals("", refusal("wpdemo", "eve", "wrong"));
        assertEquals("Unknow application", refusal("zzdemo", "eve", "demo"));

        File full = write("full", "demo");
        // Lowering seat from 6000 to 1 lets only first in, so the second join is refused.
        String text = Files.readString(full.toPath()).replace("seat=\"6000\"", "seat=\"1\"");
        Files.writeString(full.toPath(), text);
        try (ConferenceClient first = new ConferenceClient("first", "wpfull")) {
            join(first, "demo");
            assertEquals("seat limit exceeded", refusal("wpfull", "second", "demo"));
        }

        for (Object[] rule : new Object[][] {{"127.0.0.0/255.0.0.0", 1}, {"LOCALHOST", 2}}) {
            // Both the loopback network rule and LOCALHOST are tried. The list is emptied in
            // finally so that the other tests are not denied.
            AclManager.loginAcl.addACItem(1, (String) rule[0], (Integer) rule[1]);
            try {
                assertEquals("no retry", refusal("wpdemo", "eve", "demo"), "the login ACL denies " + rule[0]);
            } finally {
                AclManager.loginAcl.removeAllElements();
            }
        }
        com.ixberel.wps.SystemManager sm = com.ixberel.wps.SystemManager.getDefaultInstance();
        String domains = sm.allowedDomain;
        // With allowedDomain set, a join whose helpInfo holds a token from createRetryToken gets
        // its state, while the fixed string is refused.
        sm.allowedDomain = "example.org";
        try {
            for (String token : new String[] {"StWpS_Session", RoomServer.createRetryToken()}) {
                try (ConferenceClient c = new ConferenceClient("eve", "wpdemo")) {
                    MembershipRequest r = new MembershipRequest("wpdemo", "demo", c.user);
                    r.helpInfo = token;
                    c.send(21, r);
                    if (token.equals("StWpS_Session")) {
                        assertEquals("no retry", c.expect(9), "a fixed string is no issued token");
                    } else {
                        c.expect(8);
                    }
                }
            }
        } finally {
            sm.allowedDomain = domains;
        }
        RoomServer.licenseExpired = true;
        try {
            assertEquals("license expired", refusal("wpdemo", "eve", "demo"));
        } finally {
            RoomServer.licenseExpired = false;
        }
        // The static seat limit and license flag apply to every room, which is why each change is
        // undone in finally.
        int seats = RoomServer.seatLimit;
        RoomServer.seatLimit = 0;
        try {
            assertEquals("seat limit exceeded", refusal("wpdemo", "eve", "demo"));
        } finally {
            RoomServer.seatLimit = seats;
        }
    }

    static String refusalAs(ConferenceClient c, String password) throws Exception {
        // Uses an existing client, so the refusal is tied to that client's key.
        c.send(21, new MembershipRequest(c.room, password, c.user));
        return (String) c.expect(9);
    }

    /** A copy of the sample conference under another id. */
    static File write(String id, String password) throws Exception {
        File dir = new File("wvhome/default/conferences");
        File f = new File(dir, id + ".xml");
        // Replaces the name and password attributes of demo.xml, and deleteOnExit removes the copy
        // when the JVM ends.
        Files.writeString(f.toPath(), Files.readString(new File(dir, "demo.xml").toPath())
                .replace("name=\"demo\"", "name=\"" + id + "\"").replace("password=\"demo\"", "password=\"" + password + "\""));
        f.deleteOnExit();
        return f;
    }

    static byte[] capOrState(String key, int value) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(b);
        // writeUTF puts a two-byte length before the key, so a reader can take the key first and
        // then the int.
        d.writeUTF(key);
        d.writeInt(value);
        return b.toByteArray();
    }

    static byte[] serialize(Object o) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(b);
        out.writeObject(o);
        // close flushes the stream's buffered data, so the array holds the complete serialized
        // object.
        out.close();
        return b.toByteArray();
    }
}
