/*
 * Sends queued items to a client socket after a response header. It first writes a test control
 * message, then takes items from outQueue or, when that is empty, from fileQueue, and waits on
 * outQueue when both are empty. Packets and control messages each go out as a type byte, a 4-byte
 * length and a body. If the loop ends through an error while not closed, listeners get a
 * DownLinkEvent.
 */
package unnamed;

import com.ixberel.wps.DownLinkEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

public final class DownLinkWriter extends DownLinkSender
{
    public DownLinkWriter(String id, Socket s, Object data)
    {
        super(id, s, data);
    }

    public final void start()
    {
        super.start();
    }

    public final void run()
    {
        try {
            dataOut = new DataOutputStream(socket.getOutputStream());
            HttpHelper.writeJpegResponse(dataOut);

            // initial test message
            writeWithTimestamp(dataOut, new ControlMessage(100, "TEST"));

            Object event = null;
            while (!closed) {
                while (!closed) {
                    // outQueue is checked before fileQueue, so it has priority. The wait is on
                    // outQueue's monitor, so anything added to either queue only wakes this thread
                    // through a notify on outQueue.
                    synchronized (outQueue) {
                        event = outQueue.takeNext();
                        if (event != null) {
                            break;
                        }

                        event = fileQueue.nextMessage();
                        if (event != null) {
                            break;
                        }

                        try {
                            outQueue.wait();
                        } catch (Exception e) {
                            // no op
                        }

                    }
                }

                // closed is checked again so that an item taken just before a close is not
                // written.
                if (!closed) {
                    writeWithTimestamp(dataOut, event);
                }
            }

        } catch (Exception ex) {
            System.out.println("native downlink failed: " + ex);
        }

        // Listeners are only told when the loop ended without a close, for example after a failed
        // write.
        if (!closed) {
            notifyListeners(new DownLinkEvent(this));
        }
    }

    private void writeWithTimestamp(DataOutputStream dataOut, Object obj) throws IOException
    {
        if (obj instanceof Packet) {
            Packet p = (Packet) obj;
            // Frame: a byte of 128 plus the type, then the data length plus 2 for the short para.
            // Type 3 with 10 bytes gives byte 131, int 12, the short, and then the 10 bytes.
            dataOut.write(128 + p.type);
            dataOut.writeInt(p.len + 2);
            dataOut.writeShort(p.para);
            if (p.len > 0) {
                dataOut.write(p.data, 0, p.len);
            }
            dataOut.flush();
            return;
        }

        // Objects that are neither Packet nor ControlMessage are skipped without writing anything.
        if (!(obj instanceof ControlMessage)) {
            return;
        }

        ControlMessage msg = (ControlMessage) obj;
        DownLinkWriter.writeControlMessage(dataOut, msg);
        dataOut.flush();
    }

    private static void writeControlMessage(DataOutputStream dataOut, ControlMessage msg) throws IOException
    {
        switch (msg.code) {
            case 100:
                // Code 100 is sent as the code byte with a zero length and no body.
                dataOut.writeByte(msg.code);
                dataOut.writeInt(0);
                break;

            case 8:
                String paraBuffer = "";
                Hashtable paraTable = (Hashtable) msg.payload;

                Enumeration paraKeys = paraTable.keys();
                while (paraKeys.hasMoreElements()) {
                    String key = (String) paraKeys.nextElement();
                    Object value = paraTable.get(key);

                    // Only String values are sent, each as "key: value\r\n", in the Hashtable's
                    // enumeration order.
                    if (value instanceof String) {
                        String strValue = (String) value;
                        paraBuffer = paraBuffer + key + ": " + strValue + "\r\n";
                    }
                }

                // UTF-16LE takes two bytes per char, so the length counts bytes: "a: b\r\n" has 6
                // chars and gives 12.
                byte[] paraData = paraBuffer.getBytes("UTF-16LE");
                dataOut.writeByte(msg.code);
                dataOut.writeInt(paraData.length);

                if (paraData.length > 0) {
                    dataOut.write(paraData, 0, paraData.length);
                }
                break;

            case 9:
                // Code 9 sends its payload after "param: ". Any other code writes nothing, though
                // the caller still flushes.
                String errorString = "param: " + (String) msg.payload;
                paraData = errorString.getBytes("UTF-16LE");
                dataOut.writeByte(msg.code);
                dataOut.writeInt(paraData.length);
                dataOut.write(paraData, 0, paraData.length);
                break;
        }
    }
}
