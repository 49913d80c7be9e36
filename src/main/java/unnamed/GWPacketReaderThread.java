/*
 * Reads framed packets from one client socket on its own thread and passes each one to
 * gwDispatcher along with the client name and socket. run first writes the handshake response,
 * then loops in readPackets until a -1 type byte, end of stream or any error, and always finishes
 * with close. gwDispatcher must be assigned before the thread starts.
 */
package unnamed;

import com.ixberel.wps.gateway.GWPacket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class GWPacketReaderThread extends Thread
{
    public Socket socket = null;
    public String clientName = "";
    public GatewayHandler gwDispatcher = null;

    public boolean closed = false;
    public DataInputStream dataIn = null;

    public GWPacketReaderThread(String c, Socket s)
    {
        clientName = c;
        socket = s;
        try
        {
		    dataIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        }
        catch(Exception e)
        {
        }
    }

	public void close()
	{
		// Stopping is only done when another thread calls close; when run itself calls close, the
		// thread simply returns afterwards.
		if(Thread.currentThread() != this)
		{
		    stop();
		}

		closed = true;
		try
		{
		    dataIn.close();
		    dataIn = null;
		}
		catch(Exception e)
		{
		}

		try
		{
		    socket.close();
            socket = null;
		}
		catch(Exception e)
		{
		}
	}

    public final void dispatchPacket(GWPacket p)throws IOException
    {
        gwDispatcher.handle(clientName, p, socket);
    }

    public void sendHandshake()throws IOException
    {
    	HttpHelper.writeOkResponse(socket.getOutputStream());
    }



    private void readPackets() throws Exception
	{
	    while(!closed)
	    {
	        GWPacket p = new GWPacket();

            // a gateway type of -1 ends the stream
            p.gwtype = dataIn.readByte();
            // The header after the type byte is read big-endian as two shorts, a byte, a short and
            // an int, eleven bytes in all, followed by len payload bytes; a zero or negative len
            // leaves data unset.
            if(p.gwtype != -1)
            {
            	p.gwgroup = dataIn.readShort();
                p.gwuser = dataIn.readShort();
                p.type = dataIn.readByte();
                p.para = dataIn.readShort();
                p.len = dataIn.readInt();
                if(p.len > 0)
                {
                    p.data = ByteConverter.readFully(dataIn, p.len);
                }
                dispatchPacket(p);
            }
    	 	else {
    	 		break;
    	 	}
	    }
	}

    public void run()
    {
        try
        {
            sendHandshake();
			readPackets();
        }
        catch(EOFException e)
        {
        }
        catch(Exception e)
        {
        }
        close();
    }
}
