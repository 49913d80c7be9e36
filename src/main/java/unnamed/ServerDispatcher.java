package unnamed;

import com.ixberel.ims.IMSystemManager;

import java.net.Socket;

public final class ServerDispatcher {
    public RefreshThread senderThread;
    public ImSessionManager queue;

    public ServerDispatcher() {
        senderThread = new RefreshThread();
        queue = new ImSessionManager();
    }

    public final void startServer() {
        ModeratorDirectory.setUseActiveDirectory(IMSystemManager
                .getDefaultInstance().useAD);

        senderThread.task = queue;
        senderThread.start();
    }

    public final void startSession(final Socket s) throws Exception {
        RequestHandler rh = null;

        rh = new RequestHandler(s);
        rh.service = queue;
        rh.start();
    }

    public final void sendMessage(final String m, final Socket s)
        throws Exception {
        Downlink msg = null;

        msg = new Downlink(m.getBytes(), s);
        queue.registerDownlink(msg);
    }

    public static void startIncomingReader(final String username,
        final Socket socket) throws Exception {
        SocketReaderThread reader;

        reader = new SocketReaderThread(username, socket);
        reader.start();
    }

    public static void startOutgoingWriter(final String s, final Socket sock)
        throws Exception {
        SocketWriterThread wt;

        wt = new SocketWriterThread(s, sock);
        wt.start();
    }
}
