/*
 * Service that creates the database tables on start and hands out its one validator as request
 * context.
 */
package unnamed;

public final class InstantMessageModule implements Service
{
    public ImsMembershipValidator validator = new ImsMembershipValidator();

    public final void start()
    {
        ImsDatabase dm = new ImsDatabase();
        dm.createTables();
    }

    public final RequestFactory getContext()
    {
        return validator;
    }
}
