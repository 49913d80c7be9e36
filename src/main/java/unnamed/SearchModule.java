/*
 * Service whose start does nothing and whose context is its one CsMembershipHandler, returned as
 * the RequestFactory.
 */
package unnamed;

public final class SearchModule implements Service
{

    public CsMembershipHandler service = new CsMembershipHandler();

    public final void start()
    {
    }

    public final RequestFactory getContext()
    {
        return service;
    }
}
