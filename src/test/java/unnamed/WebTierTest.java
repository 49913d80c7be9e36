/*
 * Sends real HTTP requests to the servlets on the server TestServer starts once per run, reading
 * the port from the default SystemManager. get leaves the response code and content type in static
 * fields that each test reads straight after its call. The tests cover the login answer for each
 * client platform, the referer domain check, the ts slot lookup and file downloads. Some tests
 * change shared state first: the allowed domain, the scheduler's slots, and files and links on
 * disk. Each of these puts that state back in a finally block.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixberel.wps.SystemManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The servlets, over HTTP from the program's own Tomcat as Launcher sets it up. */
class WebTierTest {
    /**
     * These are user agent strings for each platform and browser pairing the login servlet answers
     * differently.
     */
    static final String WINDOWS_FIREFOX = "Mozilla/5.0 (Windows NT 10.0; rv:115.0) Gecko/20100101 Firefox/115.0";
    static final String WINDOWS_IE = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)";
    static final String MAC_SAFARI = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/533 Safari/533";
    static final String MAC_FIREFOX = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:115.0) Gecko Firefox/115.0";
    static final String LINUX = "Mozilla/5.0 (X11; Linux x86_64) Gecko Firefox/115.0";

    /**
     * Each call to get overwrites these, so a test must read them before its next request.
     */
    static int code;
    static String type;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    static byte[] get(String path, String agent, String referer) throws Exception {
        int port = SystemManager.getDefaultInstance().webPort;
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestProperty("User-Agent", agent);
        if (referer != null) {
            c.setRequestProperty("Referer", referer);
        }
        code = c.getResponseCode();
        type = c.getContentType();
        // For status 400 and above the body is read from the error stream. That stream can be null
        // when there is no body, which gives the empty array.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    static String page(String path, String agent) throws Exception {
        return new String(get(path, agent, null), "UTF-8");
    }

    @Test
    void wpLoginAnswersEachPlatform() throws Exception {
        String query = "/wp/WPLogin?mcpApp=wp&conference=demo&user-name=ann&conf-password=pw";
        // A Windows client other than the old IE agent gets a launch file of content type
        // application/x-stwp-sts.
        String launch = page(query, WINDOWS_FIREFOX);
        assertTrue(type.startsWith("application/x-stwp-sts"), type);
        // The conference demo requested under mcpApp wp appears as wpdemo, prefixed with the app
        // name.
        assertTrue(launch.contains("conference=\"wpdemo\"") && launch.contains("username=\"ann\""), launch);
        assertTrue(launch.contains("confServer=\"127.0.0.1:" + SystemManager.getDefaultInstance().conferencePort + "\""), launch);
        // The session value is S followed by one or more digits.
        assertTrue(launch.matches("(?s).*session=\"S\\d+\".*"), launch);
        // The user name carries an encoded quote, CR LF and a second key. The expected annkey1=x
        // shows the quote and line break are dropped, so the text stays inside one quoted
        // attribute.
        String quoted = page(query.replace("user-name=ann", "user-name=ann%22%0D%0Akey1=%22x"), WINDOWS_FIREFOX);
        assertTrue(quoted.contains("username=\"annkey1=x\"") && !quoted.contains("key1=\"x"), "a value stays one value: " + quoted);

        String ie = page(query, WINDOWS_IE);
        // The old IE agent gets an HTML page with an OBJECT element, the login page marked
        // wplogin.
        assertTrue(ie.contains("<OBJECT id='WebPresentation'") && ie.contains("id=\"wplogin\""), ie);
        assertTrue(page(query + "&launch-page=launch.html", WINDOWS_IE).contains("id=\"launch\""));
        // A launch page that climbs out of the web root with .. is answered with the default login
        // page instead.
        assertTrue(page(query + "&launch-page=../wp/WEB-INF/web.xml", WINDOWS_IE).contains("id=\"wplogin\""),
                "a launch page outside web/root falls back to the login page");

        String safari = page(query, MAC_SAFARI);
        assertTrue(safari.contains("<embed ") && safari.contains("conference=\"wpdemo\""), safari);
        // A Mac agent of another browser gets a page naming the supported browser, and Linux gets
        // a notice of the supported platforms.
        assertTrue(page(query, MAC_FIREFOX).contains("Please use Safari"));
        assertTrue(page(query, LINUX).contains("designed for Windows and MacOSX"));
    }

    @Test
    void wpLoginRefusesReferersOutsideTheAllowedDomain() throws Exception {
        SystemManager sm = SystemManager.getDefaultInstance();
        // The default SystemManager is shared with the running server, so the domain is changed in
        // place and put back afterwards.
        String was = sm.allowedDomain;
        sm.allowedDomain = "example.org";
        try {
            // Both a missing Referer and a Referer from another host are refused once a domain is
            // set.
            assertTrue(new String(get("/wp/WPLogin?conference=demo", WINDOWS_FIREFOX, null)).contains("Access Denied."));
            assertTrue(new String(get("/wp/WPLogin?conference=demo", WINDOWS_FIREFOX, "http://other.example/")).contains("Access Denied."));
            String ok = new String(get("/wp/WPLogin?mcpApp=wp&conference=demo", WINDOWS_FIREFOX, "http://example.org/page"));
            // This extracts the session value from the launch file. Finding it in retryTokens
            // shows the login registered a token for the conference server.
            String session = ok.replaceAll("(?s).*session=\"([^\"]*)\".*", "$1");
            assertTrue(RoomServer.retryTokens.containsKey(session), "the conference server accepts the token on join");
        } finally {
            sm.allowedDomain = was;
        }
    }

    @Test
    void tsLoginNamesTheUsersSlot() throws Exception {
        // The ts service is fetched from the registry and cast, so its slots can be swapped for
        // one entry: bob with number 2.
        ClassSessionScheduler scheduler = (ClassSessionScheduler) ServiceRegistry.getInstance().lookup("ts");
        ConfigEntry[] was = scheduler.slots;
        try {
            scheduler.slots = new ConfigEntry[] {new ConfigEntry("bob", "pw", "student", 2)};
            String launch = page("/wp/TSWPLogin?mcpApp=ts&user-name=bob", WINDOWS_FIREFOX);
            // The conference name is tsRoom followed by the slot's number 2.
            assertTrue(launch.contains("conference=\"tsRoom2\""), launch);
            // A user with no slot is refused.
            assertTrue(page("/wp/TSWPLogin?mcpApp=ts&user-name=carol", WINDOWS_FIREFOX).contains("Access Denied."));
        } finally {
            scheduler.slots = was;
        }
    }

    @Test
    void downloadsTheClientFiles() throws Exception {
        File files = new File("web/wp/files");
        // Deleting the generated files forces the server to build them again during this test.
        for (String generated : new String[] {"msjavx86.exe", "msjavx86.zip", "mcpclient.zip"}) {
            new File(files, generated).delete();
        }
        byte[] engine = Files.readAllBytes(new File(files, "engine4.sti").toPath());
        // msjavx86.exe is served with exactly the bytes of engine4.sti as octet-stream, and the
        // zip holds one entry of the same bytes.
        assertArrayEquals(engine, get("/wp/files/msjavx86.exe", LINUX, null));
        assertEquals("application/octet-stream", type);
        assertArrayEquals(engine, unzip(get("/wp/files/msjavx86.zip", LINUX, null), "msjavx86.exe"));
        File client = new File(files, "mcpclient.exe");
        File away = new File(files, "mcpclient.away");
        // Moving mcpclient.exe away makes building its zip fail, which must give 500 and leave no
        // zip file behind.
        assertTrue(client.renameTo(away));
        try {
            get("/wp/files/mcpclient.zip", LINUX, null);
            assertEquals(500, code);
            assertTrue(!new File(files, "mcpclient.zip").exists(), "a zip that could not be written is not kept");
        } finally {
            // The client file is restored in finally so the steps below and later runs find it.
            assertTrue(away.renameTo(client));
        }
        // With the client back, the same request builds the zip and its entry matches the exe byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(new File(files, "mcpclient.exe").toPath()),
                unzip(get("/wp/files/mcpclient.zip", LINUX, null), "mcpclient.exe"));
        assertArrayEquals(engine, get("/wp/files/engine4.sti", LINUX, null));

        // A link inside the files directory points to a temporary directory outside it, and
        // reading through the link must give 404.
        File outside = Files.createTempDirectory("outside").toFile();
        Files.writeString(new File(outside, "secret.txt").toPath(), "secret");
        File link = new File(files, "outside");
        Files.deleteIfExists(link.toPath());
        Files.createSymbolicLink(link.toPath(), outside.toPath());
        try {
            get("/wp/files/outside/secret.txt", LINUX, null);
            assertEquals(404, code);
        } finally {
            Files.delete(link.toPath());
        }
    }

    /**
     * Reads only the first entry, checks its name, and returns its bytes; any further entries are
     * ignored.
     */
    static byte[] unzip(byte[] zip, String name) throws Exception {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry e = in.getNextEntry();
        assertEquals(name, e.getName());
        return in.readAllBytes();
    }
}
