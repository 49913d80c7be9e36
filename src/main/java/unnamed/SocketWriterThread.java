/*
 * Sends queued messages down a socket link. run writes an HttpHelper response, wraps the socket in
 * an ObjectOutputStream and sends a test control message. It then repeatedly takes the next
 * message from queue, waiting on the queue's monitor while it is empty, and writes it with
 * writeMessage. The loop ends when stopped is set or a write fails; a failure while not stopped is
 * reported to the registered DownLinkListeners. start is overridden and does not begin the thread:
 * it answers the socket with an OK response and closes it.
 */
package unnamed;

import com.ixberel.wps.DownLinkEvent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Polls messages out of the message queue through the socket link.
 *
 * @see GWPacketReaderThread
 *
 */
public final class SocketWriterThread extends Thread
{

    private Socket socket;
    private ObjectOutputStream output;
    private MessageQueue queue;
    /** Registered listeners to be notified of down link event. */
    private transient Vector listeners;
    /**
     * Checked before and after each take; setting it does not wake a thread blocked in queue.wait,
     * which needs a notify on queue.
     */
    public boolean stopped = false;

    public SocketWriterThread()
    {
        // Both constructors build the MessageQueue with the same arguments.
        queue = new MessageQueue(10, 3000, 10);
    }

    public SocketWriterThread(String name, Socket socket)
    {
        this.queue = new MessageQueue(10, 3000, 10);
        this.socket = socket;
    }

    @Override
    public final void start()
    {
        try
        {
            HttpHelper.writeOkResponse(socket.getOutputStream());
            this.socket.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void writeMessage(ObjectOutputStream output, Object obj) throws IOException
    {
        long tmStart = System.currentTimeMillis();
        // A Packet goes out as the byte 99, then para as a short, type as a char, len as an int
        // and len bytes of data; a packet with len 0 sends only these header fields. A
        // ControlMessage goes out as its code byte and a serialized payload. Any other object
        // writes nothing, and each message is flushed at once.
        if (obj instanceof Packet)
        {
            output.writeByte(99);
            Packet pkt = (Packet) obj;
            output.writeShort(pkt.para);
            output.writeChar(pkt.type);
            output.writeInt(pkt.len);
            if (pkt.len > 0)
            {
                output.write(pkt.data, 0, pkt.len);
            }
            output.flush();
        }
        else if (obj instanceof ControlMessage)
        {
            ControlMessage msg = (ControlMessage) obj;
            output.writeByte(msg.code);
            output.writeObject(msg.payload);
            output.flush();
        }
    }

    @Override
    public final void run()
    {
        Object msg = null;
        try
        {
            // The response goes to the raw stream before the ObjectOutputStream wraps it, so it
            // precedes the object stream header that the wrapper writes.
            HttpHelper.writeJpegResponse(socket.getOutputStream());
            output = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            writeMessage(output, new ControlMessage(100, "TEST"));
            while (true)
            {
                /* Take one or more messages from the queue. */
                while (true)
                {
                    if (stopped)
                    {
                        break;
                    }
                    // wait is called while holding the queue's monitor, as Java requires;
                    // producers must notify on queue after adding, or this thread sleeps until
                    // some other notify.
                    synchronized (queue)
                    {
                        /* Get first message in queue. */
                        msg = queue.takeNext();
                        if (msg == null)
                        {
                            try
                            {
                                queue.wait();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                if (stopped)
                {
                    break;
                }
                // An IOException here leaves both loops and lands in the catch below.
                writeMessage(output, msg); // if was exception, will go to the catch
            }
        }
        catch (Exception e)
        {
        }

        // Listeners hear only about unexpected ends, not about a stop requested through stopped.
        if (!stopped)
        {
            notifyListeners(new DownLinkEvent(this));
        }
    }

    /**
     * The list and its size are read once up front, and each listener runs on this writer's
     * thread.
     */
    private void notifyListeners(DownLinkEvent e)
    {
        if (listeners != null)
        {
            Vector listeners2 = listeners;
            int count = listeners2.size();
            for (int i = 0; i < count; i++)
            {
                ((DownLinkListener) listeners2.elementAt(i)).onDownLink(e);
            }
        }
    }
}
