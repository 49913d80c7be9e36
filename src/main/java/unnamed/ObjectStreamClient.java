/*
 * A mode-7 UplinkReader that opens an ObjectOutputStream on its socket after writing the response
 * header. When the base read loop ends, it writes the participant's pending messages to that
 * stream. close sends byte 127 before the base close.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Vector;

public final class ObjectStreamClient extends UplinkReader
{
    public ObjectOutputStream objectOut;

	public ObjectStreamClient(String id, Socket socket, ConferenceRoom room)
	{
		super(id, socket, room, 7);
	}

    @Override
    public final void close()
    {
        try {
            // Write errors are ignored so that super.close() always runs.
            objectOut.writeByte(127);
            objectOut.flush();
        } catch (Exception e) {
            // ignore
        }

        super.close();
    }

    @Override
    public final void sendHandshake() throws IOException
    {
        HttpHelper.writeJpegResponse(socket.getOutputStream());

        try {
            // Opened after the response header, so the object stream's header follows it on the
            // wire. If opening fails, objectOut stays null.
            objectOut = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public final void readObjectLoop() throws Exception
    {
        super.readObjectLoop();

        // Pending messages are drained from the room's sender for this clientName and written in
        // the order they were queued.
        DownLinkSender sender = room.getParticipantByKey(clientName);
        Vector messages = sender.drainPending();
        for (int i = 0; i < messages.size(); i++) {
            Object event = messages.elementAt(i);
            sender.writeObjectMessage(objectOut, event);
        }
    }
}
