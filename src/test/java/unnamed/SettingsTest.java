/*
 * Checks that settings beans load back the values they stored. SystemManager and AppStore are
 * written into a per-test temporary directory, the two database configs share one file, and two
 * small tree beans nest other beans and plain strings inside vectors. Each test fills a bean,
 * stores it, then builds a fresh instance on the same file or bytes and compares fields. Because
 * of that, each store must finish before the second instance is constructed or loaded.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixberel.mcp.AppStore;
import com.ixberel.mcp.MCPService;
import com.ixberel.wps.SystemManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings files: a stored bean loads back into the same values. */
class SettingsTest {

    /**
     * JUnit injects a new empty directory for each test, so one test's ini files are never seen by
     * another.
     */
    @TempDir
    File dir;

    @Test
    void systemManagerRoundTrip() throws Exception {
        // Only a directory is given, yet the store below writes sysmgr.ini there. Building a
        // second instance on the same path reads the file back with no explicit load call.
        SystemManager sm = new SystemManager(dir.getPath());
        sm.webPort = 18080;
        sm.allowedDomain = "example.org";
        sm.useAD = true;
        sm.store();
        // This is a plain text search: the word sessionID must not appear anywhere in the written
        // file.
        assertFalse(Files.readString(new File(dir, "sysmgr.ini").toPath()).contains("sessionID"), "transient fields are not stored");

        SystemManager back = new SystemManager(dir.getPath());
        assertEquals(18080, back.webPort);
        assertEquals("example.org", back.allowedDomain);
        assertEquals(true, back.useAD);
    }

    @Test
    void appStoreKeepsItsServices() {
        AppStore store = new AppStore();
        // Here the path is set straight on the field, while the reloading instance below uses
        // setPath. The assertions after it show that setPath reads the file.
        store.path = new File(dir, "apps.ini").getPath();
        store.services.addElement(service("Portal", "wp", "/:root"));
        // A disabled service is still stored and keeps its position, so index 1 reads back as
        // Timer.
        MCPService off = service("Timer", "ts", "ts");
        off.setEnabled(false);
        store.services.addElement(off);
        store.store();

        AppStore back = new AppStore();
        back.setPath(store.path);
        assertEquals(2, back.services.size());
        assertEquals("Timer", ((MCPService) back.services.elementAt(1)).getName());
        // Both lists hold only the enabled Portal's values, so the disabled Timer is stored but
        // left out of them.
        assertEquals(new Vector(java.util.List.of("wp")), back.getMcpApps());
        assertEquals(new Vector(java.util.List.of("/:root")), back.getWebApps());
    }

    @Test
    void databaseSettingsRoundTrip() {
        // Both configs are stored to this one path in turn, and each reload checks only its own
        // fields.
        String file = new File(dir, "dbmgr.ini").getPath();
        DatabaseConfig ets = new DatabaseConfig();
        ets.dbAddr = "jdbc:mysql://127.0.0.1:3306/stets";
        // The password has to come back equal to the value set here, whatever form the file keeps
        // it in.
        ets.dbUserPwd = "secret";
        ets.store(file);
        DatabaseConfig etsBack = new DatabaseConfig();
        etsBack.load(file);
        assertEquals(ets.dbAddr, etsBack.dbAddr);
        assertEquals("secret", etsBack.dbUserPwd);

        EmsDatabase ems = new EmsDatabase();
        ems.dbAddr = "jdbc:mysql://127.0.0.1:3306/stems";
        ems.store(file);
        EmsDatabase emsBack = new EmsDatabase();
        emsBack.load(file);
        assertEquals(ems.dbAddr, emsBack.dbAddr);
    }

    /** Settings beans whose vector elements hold vectors of their own. */
    public static class XmlTree extends XmlSettings {
        public String note = "";
        public String name = "";
        /**
         * It may hold nested beans of the same class and plain strings side by side.
         */
        public Vector children = new Vector();
    }

    /**
     * It has the same shape as XmlTree but is built on Settings, so the test below runs one tree
     * through both formats.
     */
    public static class Tree extends Settings {
        public String note = "";
        public String name = "";
        public Vector children = new Vector();
    }

    @Test
    void nestedVectorsPlainElementsAndEmptyFieldsRoundTrip() throws Exception {
        XmlTree x = new XmlTree();
        XmlTree xChild = new XmlTree();
        xChild.children.addElement("leaf");
        x.children.addElement(xChild);
        x.children.addElement("plain");
        // The null field comes before name, so loading must carry on past it to reach top.
        x.note = null;
        x.name = "top";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        x.store(out);
        XmlTree xBack = new XmlTree();
        xBack.load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("top", xBack.name, "a null field does not end the stored file");
        assertEquals(2, xBack.children.size(), "the child's own vector stays the child's");
        // The child's own vector must still hold only leaf, not share elements with the parent's.
        assertEquals(new Vector(java.util.List.of("leaf")), ((XmlTree) xBack.children.elementAt(0)).children);

        Tree t = new Tree();
        Tree tChild = new Tree();
        tChild.children.addElement("leaf");
        t.children.addElement(tChild);
        t.children.addElement("plain");
        out = new ByteArrayOutputStream();
        t.store(out);
        Tree tBack = new Tree();
        tBack.load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, tBack.children.size(), "plain elements load, and the child's vector stays the child's");
        // A plain string element must load back as a string at index 1, next to the nested bean at
        // index 0.
        assertEquals("plain", tBack.children.elementAt(1));
        assertEquals(new Vector(java.util.List.of("leaf")), ((Tree) tBack.children.elementAt(0)).children);
    }

    /**
     * Builds a service with a name, mcp app and web app; enabled state is left as the constructor
     * sets it.
     */
    private static MCPService service(String name, String mcpApp, String webApp) {
        MCPService s = new MCPService();
        s.setName(name);
        s.setMcpApp(mcpApp);
        s.setWebApp(webApp);
        return s;
    }
}
