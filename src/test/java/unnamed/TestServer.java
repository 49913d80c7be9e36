package unnamed;

import java.io.File;
import java.net.Socket;

/**
 * Starts, once per test run, what the program starts behind the licence check: the modules as
 * Launcher registers them, Launcher's Tomcat, and the conference server's pieces as
 * ConferenceServer.run() starts them, with each accepted socket handed to handleConnection.
 * run() and checkLicense() are never called.
 */
final class TestServer {
    static ConferenceServer server;
    static Launcher launcher;

    static synchronized ConferenceServer start() throws Exception {
        if (server != null) {
            return server;
        }
        Launcher.registerMcpApps();
        Launcher.startModules();
        launcher = new Launcher();
        launcher.loadWebApps();
        if (!launcher.startEmbedded(new File("").getAbsolutePath())) {
            throw new IllegalStateException("Tomcat did not start");
        }
        server = ConferenceServer.getInstance();
        server.startServices();
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.serverSocket.accept();
                    client.setTcpNoDelay(true);
                    new Thread(() -> {
                        try {
                            server.handleConnection(client);
                        } catch (Exception e) {
                            try { client.close(); } catch (Exception ex) { }
                        }
                    }).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }
}
