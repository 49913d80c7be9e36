package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SessionRegistry {

    public Hashtable sessionsByName = new Hashtable();
    public Hashtable sessionsById = new Hashtable();
    public Hashtable pendingByName = new Hashtable();
    /* singleton */
    public static SessionRegistry instance = null;

    public static SessionRegistry getInstance() {
        if (instance == null) {
            instance = new SessionRegistry();
        }
        return instance;
    }

    /* register for pending gateway connections, keyed by name; a session
     * created later under the same name picks its connection up from here.
     */
    public final void addPending(GatewayConnection connection) {
        pendingByName.put(connection.name, connection);
    }

    public final GatewayConnection removePending(String name) {
        if (pendingByName.containsKey(name)) {
            return ((GatewayConnection) pendingByName.remove(name));
        } else {
            return (null);
        }

    }

    public final SubscriptionSet getById(Short sid) {
        return ((SubscriptionSet) sessionsById.get(sid));
    }

    public final SubscriptionSet getByName(String name) {
        return ((SubscriptionSet) sessionsByName.get(name));
    }

    public final Enumeration getAll() {
        return (sessionsByName.elements());
    }

    /**
     * removes session and ensures that the pending entry for this
     * session is also removed.
     */
    public final SubscriptionSet removeByName(String name) {
        SubscriptionSet session;
        if ((session = (SubscriptionSet) this.sessionsByName.get(name)) != null) {
            sessionsByName.remove(name);
            sessionsById.remove(new Short(session.sequence));
            pendingByName.remove(name);
        }
        return (session);
    }

    /**
     * creates a session named after the given name, assigns it a free id
     * and attaches the pending connection of the same name.
     */
    public final SubscriptionSet createSession(String name) {
        SubscriptionSet newSession = new SubscriptionSet(name);
        sessionsByName.put(name, newSession);
        newSession.sequence = nextId();
        sessionsById.put(new Short(newSession.sequence), newSession);
        newSession.connection = (GatewayConnection) pendingByName.get(name);
        return (newSession);
    }

    /**
     * picks the first id not in use, stepping by 256; -256 when the positive shorts are all taken.
     */
    private short nextId() {
        for (short id = 256; id > 0 && id < 65280; id += 256) {
            if (!sessionsById.containsKey(new Short(id)))
             return (id);
        }
        return (-256);
    }

    public final int count() {
        return (sessionsByName.size());
    }
}//end of class SessionRegistry
