package unnamed;

/**
 * Implements the Service interface.
 * Uses EmsDatabase for the database tables.
 */
public final class EmailModule implements Service
{

    /** Return the access checker. */
    public final RequestFactory getContext ()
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
