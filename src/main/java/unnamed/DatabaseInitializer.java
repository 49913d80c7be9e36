/*
 * Creates the database tables through a new DbConfig.
 */
package unnamed;

public final class DatabaseInitializer {
    public static void initDatabase() {
        final DbConfig dbconfig;
        dbconfig = new DbConfig();
        dbconfig.createTables();
    }
}
