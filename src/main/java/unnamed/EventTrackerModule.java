/*
 * A Service whose start creates the DatabaseConfig tables and whose context is a
 * RoomMembershipChecker.
 */
package unnamed;

public final class EventTrackerModule implements Service {
    public RoomMembershipChecker context = new RoomMembershipChecker();

    public final void start() {
        new DatabaseConfig().createTables();
    }

    public final RequestFactory getContext() {
        return context;
    }
}
