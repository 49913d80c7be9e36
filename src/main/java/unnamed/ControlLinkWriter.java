/*
 * Writer end of a gateway control link: sendHandshake answers the socket with an HttpHelper
 * response and wraps the socket stream for later writes, and close sends a final byte before the
 * inherited close.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public final class ControlLinkWriter extends GWPacketReaderThread
{

    public DataOutputStream output;

    public ControlLinkWriter(String id, Socket socket)
    {
        super(id, socket);
    }

    @Override
    public final void close()
    {
        try
        {
            // The -1 byte is flushed before super.close runs; if output was never created, the
            // resulting exception is swallowed and the socket still closes.
            output.writeByte(-1);
            output.flush();
        }
        catch (Exception e)
        {
        }

        super.close();
    }

    @Override
    public final void sendHandshake() throws IOException
    {
        // The response goes to the raw stream before output wraps it, so it precedes anything sent
        // through output.
        HttpHelper.writeJpegResponse(socket.getOutputStream());
        try
        {
            output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }
        catch (Exception exc)
        {
        }
    }
}
