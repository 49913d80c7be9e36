/*
 * Checks server plug-ins and related server hooks. The first test compiles a small echo plug-in
 * from source, jars it into splugins and names it in a room configuration. It then checks the
 * plug-in hears joins and answers packets. Other tests log a visitor in at the es service point,
 * check which classes plug-in payloads may deserialize, and swap the static system monitor to
 * record join and leave events.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixberel.cs.CSSPlugin;
import com.ixberel.wpcommon.MembershipRequest;
import com.ixberel.wpcommon.Plugin;
import com.ixberel.wpcommon.UserInfo;
import com.ixberel.wpsapi.ISystemMonitor;
import com.ixberel.wpsapi.SimpleSystemMonitor;
import com.ixberel.wpsapi.WPSPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Server plug-ins (from a jar in splugins/), the "es" service point and the system monitor. */
class ServerPluginTest {
    /**
     * Plug-in source: on each join it sends message 1 with the user name to everyone. On each
     * message it sends message 2 with the text reversed back to the sender only.
     */
    static final String ECHO = "package demo;\n"
            + "import com.ixberel.wpsapi.*;\n"
            + "public class EchoPlugin extends WPSPlugin {\n"
            + "  public char[] getProgramID() { return \"ECHO\".toCharArray(); }\n"
            + "  public void userJoined(ConferenceEvent e) {\n"
            + "    getPluginConnector().sendPluginMessageToAll(getProgramID(), (byte) 1, e.getUser().username.getBytes());\n"
            + "  }\n"
            + "  public void messageReceived(short id, byte type, byte[] data) {\n"
            + "    getPluginConnector().sendPluginMessage(getProgramID(), id, (byte) 2,\n"
            + "        new StringBuilder(new String(data)).reverse().toString().getBytes());\n"
            + "  }\n"
            + "}\n";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /** A packet for the plug-in with this id: its id, the message type and the body. */
    static byte[] pluginPacket(String id, int type, byte[] body) {
        // The id's bytes come first, so a 4-character id such as ECHO puts the type at index 4.
        // For example, ECHO, 2 and gnip make 9 bytes. write keeps only the low 8 bits of the type.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(id.getBytes());
        b.write(type);
        b.writeBytes(body);
        return b.toByteArray();
    }

    /**
     * Skips every message of a type other than 'b', which is the type plug-in traffic uses here.
     */
    static Packet pluginReply(ConferenceClient c) throws Exception {
        Packet p;
        do {
            p = (Packet) c.expect(99);
        } while (p.type != 'b');
        return p;
    }

    @Test
    void pluginFromAJarHearsJoinsAndAnswersPackets() throws Exception {
        // Compiles against the test classpath so that the wpsapi classes resolve. The compiler
        // returns 0 on success.
        File src = Files.createTempDirectory("plugin").toFile();
        File source = new File(src, "demo/EchoPlugin.java");
        source.getParentFile().mkdirs();
        Files.writeString(source.toPath(), ECHO);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", src.getPath(), source.getPath()));
        new File("splugins").mkdirs();
        // The jar holds only the compiled class, under the file name that the configuration's
        // plugin element refers to.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream("splugins/echo.jar"))) {
            jar.putNextEntry(new JarEntry("demo/EchoPlugin.class"));
            jar.write(Files.readAllBytes(new File(src, "demo/EchoPlugin.class").toPath()));
        }
        // The written configuration is reopened and "/>" is replaced so the conference element
        // gets two plugin children. Only the named second one is expected to load, as the join's
        // plugin list shows.
        File conf = ConferenceServerTest.write("plug", "demo");
        // createPlugin turns down the first element, which has no name
        Files.writeString(conf.toPath(), Files.readString(conf.toPath()).replace("/>", "><plugin type=\"server\" class=\"demo.EchoPlugin\"/>"
                + "<plugin name=\"Echo\" type=\"server\" file=\"echo.jar\" class=\"demo.EchoPlugin\" param=\"\"/></conference>"));

        try (ConferenceClient ann = new ConferenceClient("ann5", "wpplug");
             ConferenceClient bob = new ConferenceClient("bob5", "wpplug")) {
            // The join returns the room's Hashtable, whose plugins Vector has Echo first.
            assertEquals("Echo", ((Plugin) ((Vector) ConferenceServerTest.join(ann, "demo").get("plugins")).elementAt(0)).getName());
            ConferenceServerTest.join(bob, "demo");
            // ann, already in the room, receives the plug-in's broadcast naming bob.
            assertArrayEquals(pluginPacket("ECHO", 1, "bob5".getBytes()), pluginReply(ann).data, "the plug-in hears the join");

            // Packet type 'b' with 3200 goes to the plug-in, and the reversed reply goes back to
            // bob alone.
            bob.sendPacket(3200, 'b', pluginPacket("ECHO", 7, "ping".getBytes()));
            assertArrayEquals(pluginPacket("ECHO", 2, "gnip".getBytes()), pluginReply(bob).data);
        }
    }

    @Test
    void servicePointRoomsCheckTheRepresentativePassword() throws Exception {
        try (ConferenceClient visitor = new ConferenceClient("visitor", "eshelp")) {
            // The lobby is joined with an empty password, and its first plug-in is the CS Server.
            Hashtable lobby = ConferenceServerTest.join(visitor, "");
            assertEquals("CS Server", ((Plugin) ((Vector) lobby.get("plugins")).elementAt(0)).getName());
            Vector login = new Vector(List.of("alice", "bad"));
            // Login request type 3 carries a [name, password] Vector. The reply's byte at index 4,
            // right after the 4-byte id, is 4 for a refusal and 3 for acceptance.
            visitor.sendPacket(3200, 'b', pluginPacket("STCS", 3, WPSPlugin.getBytes(login)));
            assertEquals(4, pluginReply(visitor).data[4], "a wrong representative password is refused");
            login.set(1, "rep1");
            visitor.sendPacket(3200, 'b', pluginPacket("STCS", 3, WPSPlugin.getBytes(login)));
            assertEquals(3, pluginReply(visitor).data[4]);
            visitor.sendPacket(3200, 'b', pluginPacket("STCS", 4, WPSPlugin.getBytes("alice")));
            byte[] rooms = pluginReply(visitor).data;
            // The room list follows the id and type byte, so it is deserialized from byte 5 on.
            Vector list = (Vector) CSSPlugin.deserialize(java.util.Arrays.copyOfRange(rooms, 5, rooms.length));
            assertEquals("eshelp|alice|1", ((Hashtable) list.elementAt(0)).get("roomID"));
        }
        // A wrong password for alice's room is refused with an empty reason, and rep1 admits.
        assertEquals("", ConferenceServerTest.refusal("eshelp|alice|1", "guest", "bad"));
        try (ConferenceClient guest = new ConferenceClient("guest", "eshelp|alice|1")) {
            assertEquals("Alice's room", ConferenceServerTest.join(guest, "rep1").get("desc"));
        }
    }

    @Test
    void pluginPayloadsCarryOnlyTheMessageClasses() {
        // A serialized File is refused by both getObject methods, while a Vector of strings
        // round-trips.
        byte[] file = WPSPlugin.getBytes(new java.io.File("x"));
        assertEquals(List.of("hi"), com.ixberel.wpapi.WPPanel.getObject(WPSPlugin.getBytes(new Vector(List.of("hi")))));
        assertEquals(null, com.ixberel.wpapi.WPPanel.getObject(file), "a class outside them is refused");
        assertEquals(null, WPSPlugin.getObject(file));
    }

    @Test
    void theSystemMonitorHearsJoinsAndLeaves() throws Exception {
        assertTrue(RoomServer.systemMonitor instanceof SimpleSystemMonitor, "the monitor sysmgr.ini names");
        List<String> heard = new ArrayList<>();
        // The monitor is a static shared by all rooms, so the original is restored in finally even
        // when the test fails.
        ISystemMonitor was = RoomServer.systemMonitor;
        RoomServer.systemMonitor = new ISystemMonitor() {
            public void userJoined(String room, String user, String ip) {
                heard.add("joined " + room + " " + user);
            }

            public void userLeft(String room, String user, String ip) {
                heard.add("left " + room + " " + user);
            }
        };
        try (ConferenceClient c = new ConferenceClient("watched", "wpdemo")) {
            ConferenceServerTest.join(c, "demo");
            // Message 22 with the user's own membership request takes him out of the room, which
            // the monitor reports as left, and message 10 answers it.
            c.send(22, new MembershipRequest("wpdemo", "", c.user));
            c.expect(10);
            // Waits up to 50 rounds of 20 ms for both events, since they may arrive after the
            // reply.
            for (int i = 0; i < 50 && heard.size() < 2; i++) {
                Thread.sleep(20);
            }
        } finally {
            RoomServer.systemMonitor = was;
        }
        assertEquals(List.of("joined wpdemo watched", "left wpdemo watched"), heard);
    }
}
