package unnamed;

public final class ConferenceServiceHolder implements Service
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
