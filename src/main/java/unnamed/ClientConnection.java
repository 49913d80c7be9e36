package unnamed;

import java.nio.channels.SocketChannel;

/**
 * Receives the first http request and picks a handler based on the path
 * sent by the request.
 */
public final class ClientConnection extends HttpRequest {

    public ClientConnection(SocketChannel channel) {
        super(channel);
    }

    public final void onReady() {
        if (requestURL.equals("wpsdl8")) {
            handler = new PathParser(this);
        } else {
            if (requestURL.equals("wpsul8")) {
                handler = new UplinkHandler(this);
            }
        }
    }
}//end of class ClientConnection
