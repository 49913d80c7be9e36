/*
 * Process-wide lookup table mapping names to Service objects, reached through getInstance.
 */
package unnamed;

import java.util.Hashtable;

public final class ServiceRegistry
{

    public static ServiceRegistry instance = null;
    public Hashtable services;

    public ServiceRegistry()
    {
        this.services = new Hashtable();
    }

    public static ServiceRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    /**
     * Registering a name again replaces the earlier service; Hashtable rejects a null name or
     * service with NullPointerException.
     */
    public final void register(String name, Service service)
    {
        this.services.put(name, service);
    }

    /**
     * Returns null for a name that was never registered.
     */
    public final Service lookup(String name)
    {
        return (Service) this.services.get(name);
    }
}
