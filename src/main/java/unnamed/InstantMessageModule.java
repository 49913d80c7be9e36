package unnamed;

public final class InstantMessageModule implements Service
{
    public ImsMembershipValidator state = new ImsMembershipValidator();

    public final void start()
    {
        DatabaseManager2 dm = new DatabaseManager2();
        dm.createTables();
    }

    public final RequestFactory getContext()
    {
        return state;
    }
}
