/*
 * Checks start-up wiring. Launcher reads the web app contexts and registers the eight service
 * modules. After empty databases are recreated, starting the modules creates each module's tables.
 * assertTables lists a database's tables through JDBC metadata and checks the expected names are
 * present.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The start: Launcher's reading of apps.ini, and each module's start() creating its tables. */
class LauncherTest {

    @Test
    void readsWebAppsAndRegistersTheEightModules() {
        Launcher launcher = new Launcher();
        launcher.loadWebApps();
        List<String> contexts = new ArrayList<>();
        for (Object o : launcher.contexts) {
            WebAppEntry e = (WebAppEntry) o;
            contexts.add(e.name + "=" + e.value);
        }
        // The root context has an empty name and maps to root, and /wp maps to wp.
        assertEquals(List.of("=root", "/wp=wp"), contexts);

        Launcher.registerMcpApps();
        assertEquals(new TreeSet<>(Set.of("wp", "um", "em", "et", "es", "im", "en", "ts")),
                new TreeSet<>(ServiceRegistry.getInstance().services.keySet()));
        // The ts service is the class session scheduler that MembershipTest also drives directly.
        assertTrue(ServiceRegistry.getInstance().lookup("ts") instanceof ClassSessionScheduler);
    }

    @Test
    void moduleStartCreatesTheTables() throws Exception {
        // Drops and recreates the six databases as root, so every expected table has to come from
        // startModules rather than from an earlier run.
        try (Connection root = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "")) {
            for (String db : List.of("stums", "stims", "stems", "stemsm", "stets", "sttss")) {
                root.createStatement().execute("drop database if exists " + db);
                root.createStatement().execute("create database " + db);
            }
        }
        // Modules are registered before they are started, since startModules works on what
        // registration put in place.
        Launcher.registerMcpApps();
        Launcher.startModules();
        assertTables("stums", "USER");
        assertTables("stims", "CONFERENCE", "MODERATOR2", "USER_FRIEND");
        assertTables("stems", "CONFERENCE", "CONF_MOD", "MODERATOR2");
        assertTables("stemsm", "CONFERENCE", "CONF_MOD");
        assertTables("stets", "STUDENT", "TEACHER", "VCLASS", "RCS", "RCT");
        assertTables("sttss", "EVENT", "EVENT_USER");
    }

    /**
     * Connects with the database name as both user and password. Names are upper-cased so the
     * comparison does not depend on the case the server reports.
     */
    static void assertTables(String db, String... tables) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + db, db, db)) {
            Set<String> found = new TreeSet<>();
            ResultSet rs = c.getMetaData().getTables(db, null, "%", null);
            while (rs.next()) {
                found.add(rs.getString("TABLE_NAME").toUpperCase());
            }
            for (String t : tables) {
                assertTrue(found.contains(t), db + " lacks " + t + ": " + found);
            }
        }
    }
}
