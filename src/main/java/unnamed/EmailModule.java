package unnamed;

/**
 * Implements the ManagedService interface.
 * Uses EmsDatabase for the database tables.
 */
public final class EmailModule implements ManagedService
{

    /** Return the access checker. */
    public final AccessChecker getContext ()
    {
        return validator;
    }

    /** Set up the required database tables. */   
    public final void start ()
    {
        EmsDatabase db = new EmsDatabase ();
        db.createTables ();
    }

    public EmsMembershipValidator validator = new EmsMembershipValidator ();
}
