package unnamed;

import com.ixberel.wps.SystemManager;

/**
 * The second server core (serverCore "2"): the NIO SocketServer on the conference port, whose
 * links are handed to the first core's request router once their request line is read.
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

    public final void start() throws java.io.IOException {
        // the licence check of the first core holds for this one too; this core takes its port
        ConferenceServer licensed = ConferenceServer.getInstance();
        licensed.serverSocket.close();
        licensed.checkLicense();
        licensed.startServices();
        SystemManager sm = SystemManager.getDefaultInstance();
        socketServer = new SocketServer(this);
        // where the first core listens for the same sysmgr.ini ("localhost": every interface)
        socketServer.host = licensed.serverSocket.getInetAddress().getHostAddress();
        socketServer.port = sm.conferencePort;
        socketServer.start();
    }
}
