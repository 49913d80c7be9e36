/*
 * Starts a RefreshThread and per-socket threads that all share one ImSessionManager. startServer
 * sets the active-directory flag from IMSystemManager's default instance, then starts the refresh
 * thread. startSession starts one RequestHandler per socket, and sendMessage queues the message
 * bytes as a Downlink. The static helpers start reader and writer threads that do not use the
 * shared service.
 */
package unnamed;

import com.ixberel.ims.IMSystemManager;

import java.net.Socket;

public final class ServerDispatcher {
    public RefreshThread senderThread;
    public ImSessionManager service;

    public ServerDispatcher() {
        senderThread = new RefreshThread();
        service = new ImSessionManager();
    }

    public final void startServer() {
        ModeratorDirectory.setUseActiveDirectory(IMSystemManager
                .getDefaultInstance().useAD);

        senderThread.service = service;
        // A Thread starts only once, so a second startServer call throws
        // IllegalThreadStateException.
        senderThread.start();
    }

    public final void startSession(final Socket socket) throws Exception {
        RequestHandler rh = null;

        rh = new RequestHandler(socket);
        rh.service = service;
        rh.start();
    }

    public final void sendMessage(final String message, final Socket socket)
        throws Exception {
        Downlink msg = null;

        // getBytes uses the platform default charset.
        msg = new Downlink(message.getBytes(), socket);
        service.registerDownlink(msg);
    }

    public static void startIncomingReader(final String username,
        final Socket socket) throws Exception {
        SocketReaderThread reader;

        reader = new SocketReaderThread(username, socket);
        reader.start();
    }

    public static void startOutgoingWriter(final String username, final Socket socket)
        throws Exception {
        SocketWriterThread writer;

        writer = new SocketWriterThread(username, socket);
        writer.start();
    }
}
