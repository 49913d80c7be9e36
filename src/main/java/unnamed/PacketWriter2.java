package unnamed;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

public final class PacketWriter2 extends SocketReaderThread2 {
    public PacketWriter2(String s, Socket socket, ConferenceRoom ccroom,
        final int i) {
        super(s, socket, ccroom, i);
    }

    public ObjectOutputStream objectOut;
    public DataOutputStream dataOut;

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

        HttpUtils2.writeJpegResponse(out);

        try {
            if (protocol == 7) {
                objectOut = new ObjectOutputStream(out);
            } else if (protocol == 8) {
                dataOut = new DataOutputStream(out);
            }
        } catch (Exception ex) {
        }
    }

    public final void dispatchObject(final int i, final Object obj)
        throws IOException {
        if (protocol == 7) {
            dispatcher.handleHostQueryObject(clientName, i, obj, socket,
                objectOut);
        } else if (protocol == 8) {
            dispatcher.handleHostQuery(clientName, i, obj, socket, dataOut);
        }
    }
}
