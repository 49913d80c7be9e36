/*
 * Uplink reader for two wire protocols. The handshake writes the HTTP helper's JPEG response on
 * the socket, then wraps that buffered output as an object stream for protocol 7 or a data stream
 * for protocol 8. Each query goes to the dispatcher's handler for the same protocol. Close sends a
 * protocol-specific end byte before the base close.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

public final class RelayReader extends UplinkReader {
    public RelayReader(String clientName, Socket socket, ConferenceRoom room,
        final int protocol) {
        super(clientName, socket, room, protocol);
    }

    public ObjectOutputStream objectOut;
    public DataOutputStream dataOut;

    /**
     * Errors while writing the end byte are ignored, so the base close still runs. Any other
     * protocol writes no byte.
     */
    public final void close() {
        try {
            if (protocol == 7) {
                objectOut.writeByte(0x7f);
                objectOut.flush();
            } else if (protocol == 8) {
                dataOut.writeByte(255);
                dataOut.flush();
            }
        } catch (Exception ex) {
        }

        super.close();
    }

    public final void sendHandshake() throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(socket
                .getOutputStream());

        HttpHelper.writeJpegResponse(out);

        try {
            if (protocol == 7) {
                objectOut = new ObjectOutputStream(out);
            } else if (protocol == 8) {
                dataOut = new DataOutputStream(out);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A protocol other than 7 or 8 drops the object without a reply.
     */
    public final void dispatchObject(final int type, final Object obj)
        throws IOException {
        if (protocol == 7) {
            dispatcher.handleHostQueryObject(clientName, type, obj, socket,
                objectOut);
        } else if (protocol == 8) {
            dispatcher.handleHostQuery(clientName, type, obj, socket, dataOut);
        }
    }
}
