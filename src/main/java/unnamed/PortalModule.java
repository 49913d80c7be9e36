/*
 * Service that creates one ConferenceAuthenticator up front and hands out that same instance from
 * getContext; start does nothing.
 */
package unnamed;

public final class PortalModule implements unnamed.Service {
    public unnamed.ConferenceAuthenticator authenticator;

    public PortalModule() {
        authenticator = new ConferenceAuthenticator();
    }

    public final void start() {
    }

    public final unnamed.RequestFactory getContext() {
        return authenticator;
    }

}
