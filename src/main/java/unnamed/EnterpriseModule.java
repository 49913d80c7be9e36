/*
 * Service that creates the database tables when started and hands out one
 * ModeratedMembershipHandler, made with the module, as its RequestFactory.
 */
package unnamed;

public final class EnterpriseModule implements Service  {
    
    public ModeratedMembershipHandler context = new ModeratedMembershipHandler();
    
    public final void start()  {
        DatabaseManager mgr = new DatabaseManager();
        mgr.createTables();
    }
    
    public final RequestFactory getContext() {
        return context;
    }
    
    public EnterpriseModule() { }
}
