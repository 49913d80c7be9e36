/*
 * Contract for a startable component that exposes a RequestFactory through getContext.
 */
package unnamed;

public interface Service {
    void start();

    RequestFactory getContext();
}
