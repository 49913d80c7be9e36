package unnamed;

import com.ixberel.wps.SystemManager;

/**
 * The second server core (serverCore "2"): the NIO SocketServer on the conference port.
 */
public final class CoreServer {

    public static CoreServer instance = null;
    public SocketServer socketServer;

    public static CoreServer getInstance() {
        if (instance == null) {
            instance = new CoreServer();
        }
        return instance;
    }

    public final void start() {
        SystemManager sm = SystemManager.getDefaultInstance();
        socketServer = new SocketServer(this);
        socketServer.host = sm.conferenceAddress;
        socketServer.port = sm.conferencePort;
        socketServer.start();
    }
}
