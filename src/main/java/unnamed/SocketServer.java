/*
 * Runs a single-threaded, non-blocking accept and read loop on host and port. run binds the server
 * channel, registers it with a selector for accepts, then loops without end. Each accepted client
 * is switched to non-blocking mode and registered for reads with a ClientConnection attached. Each
 * readable key has that connection read its request, and the channel is closed once the read gives
 * a negative result. A ThreadDeath raised in the thread closes the listening channel.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public final class SocketServer extends Thread {

    private ServerSocketChannel serverChannel;
    private Selector selector;
    /**
     * Read by bindServer when run starts, so set host and port before start(). The host name is
     * resolved with InetAddress.getByName.
     */
    public String host = "localhost";
    public int port = 80;

    public SocketServer(CoreServer server) {
    }

    /**
     * opens the selector and binds the non-blocking server channel.
     */
    private void bindServer() {
        try {
            selector = Selector.open();
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            InetAddress addr = InetAddress.getByName(host);
            InetSocketAddress inetSocketAddr = new InetSocketAddress(addr, port);
            ServerSocket serverSocket = serverChannel.socket();
            serverSocket.bind(inetSocketAddr);
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        } catch (Exception e) {
            System.out.println("Problem initiating server.");
        }
    }

    private void runSelectLoop() {
        while (true) {
            int readyCount;
            try {
                readyCount = selector.select();
            } catch (Exception e) {
                // A failed select is retried while the selector is still open. Once the selector
                // is closed, the loop and the thread end.
                if (selector.isOpen()) {
                    continue;
                }
                e.printStackTrace();
                return;
            }
            if (readyCount == 0) {
                continue;
            }
            Iterator keys = selector.selectedKeys().iterator();
            while (keys.hasNext()) {
                SelectionKey key = (SelectionKey) keys.next();
                try {
                    if (key.isValid() && key.isAcceptable()) {
                        ServerSocketChannel server =
                                (ServerSocketChannel) key.channel();
                        SocketChannel client = server.accept();
                        client.configureBlocking(false); // this will
                        // switch it from blocked on accept() to polling
                        // mode on read()!
                        registerClient(client, SelectionKey.OP_READ);
                    }
                    if (key.isValid() && key.isReadable()) {
                        closeIfDisconnected(key);
                    }
                } catch (Exception ex) {
                    // A failure while handling one key cancels only that key, and the loop goes on
                    // with the rest.
                    key.cancel();
                    ex.printStackTrace();
                }
                // The selector does not clear its selected set, so without this the same key would
                // be handled again after the next select.
                keys.remove(); // remove from the selected set
            }
        }
    }

    /**
     * adds a new client connection
     */
    private void registerClient(SocketChannel channel,
            int operation) {
        ClientConnection client;
        client = new ClientConnection(channel);
        try {
            // The ClientConnection is attached to the key for closeIfDisconnected to read back,
            // and it also keeps the key itself.
            client.key = channel.register(selector, operation, client);
        } catch (ClosedChannelException e) {
            e.printStackTrace();
        }
    }

    /**
     * to check if client closed its connection.
     */
    private static void closeIfDisconnected(SelectionKey key) {
        ClientConnection client = (ClientConnection) key.attachment();
        // A negative result from readRequest is taken as the client having closed. Closing the
        // channel and cancelling the key stop it from being selected again.
        if (client.readRequest() < 0) {
            try { //to remove from selection set.
                key.channel().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            key.cancel();
        }
    }

    /**
     * contains the layout of execution.
     */
    public final void run() {
        try {
            bindServer();
            runSelectLoop();
        } catch (ThreadDeath td) {
            try {
                this.serverChannel.close();
            } catch (IOException ioe) {
                System.out.println("Problem closing server: " + ioe.getMessage());
            }
        }
    }
}//end of class SocketServer
