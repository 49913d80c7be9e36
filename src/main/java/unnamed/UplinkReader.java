/*
 * Reads one client's uplink socket on its own thread and routes what arrives. Packet records go to
 * audioRouter, tagged with the sender's temporary id. Serialized objects are read through the
 * Deserializer.MESSAGES filter and go to dispatcher with the room, client name and socket. The
 * constructor picks the stream: a DataInputStream for raw mode or protocol 8, otherwise an
 * ObjectInputStream. run writes the OK handshake, reads with the loop that matches the mode until
 * closed or an end marker, then closes. No constructor sets dispatcher or audioRouter, so both
 * must be assigned before start.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;

public class UplinkReader extends Thread
{
    public Socket socket = null;
    public String clientName;
    public ObjectInputStream objectIn = null;
    public RoomServer dispatcher = null;
    public ConferenceRoom room;
    public AudioRouter audioRouter = null;
    /**
     * Selects the read loop in run: 7 reads the object stream and 8 the data stream; raw mode
     * overrides both.
     */
    public int protocol = 7;
    /**
     * -1 means not yet resolved; see resolveTmpId.
     */
    public short tmpId = -1;

    /**
     * Every read loop checks this before each message, and close sets it.
     */
    public boolean closed = false;
    public boolean rawMode = false;
    public DataInputStream dataIn = null;
    /**
     * Bytes still unread in the current raw-mode chunk; zero means the next read starts with a
     * chunk header.
     */
    public int pending=0;
	public UplinkReader()
    {
    }

	public UplinkReader(String clientName, Socket socket, ConferenceRoom room, int protocol)
    {
		this(clientName,socket,room,false, protocol);
    }

    public UplinkReader(String clientName, Socket socket, ConferenceRoom room, boolean raw, int protocol)
    {
        this.clientName = clientName;
        this.socket = socket;
        this.room = room;
        rawMode = raw;
        this.protocol = protocol;
        try
        {
        // Raw mode and protocol 8 read binary framing directly, so only protocol 7 gets an object
        // stream, whose constructor reads the client's stream header.
        if(rawMode || this.protocol==8)
        {
		    dataIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        }
        else
        {
            objectIn = new ObjectInputStream( new BufferedInputStream(socket.getInputStream()));
            objectIn.setObjectInputFilter(Deserializer.MESSAGES);
        }
        }
        catch(Exception e)
        {
        }
    }
    public final void readFrameLoop() throws Exception
	{
	    String len;
	    int    flen, type;
	    while(!closed)
	    {
	        // each chunk starts with its byte count in hex on a line of its own
	        if(pending == 0)
	        {
	            len = dataIn.readLine();
                // The header is hex, so a line "1a" gives 26 bytes for this chunk.
                pending = Integer.parseInt(len, 16);
	        }

	        type = dataIn.readByte();
	        // Byte 127 ends the stream, and run then closes the reader.
	        if(type == 127)
	        {
	            break;
	        }
	        else if ( type == 'O')
			{
				Packet p = new Packet();
				p.para = dataIn.readShort();
				p.type = dataIn.readChar();
	            flen = dataIn.readInt();
				p.len = flen;
				if(flen > 0)
				{
					p.data = ByteConverter.readFully(dataIn, flen);
				}
				// A packet record is 1 type byte, 2 for para, 2 for the char type and 4 for the
				// length, so 9 plus the data; with pending 26 and flen 17 the chunk is used up.
				pending -= 9+flen ;
				// end of chunk: skip the trailing line break
				if(pending == 0){
					dataIn.readByte();
					dataIn.readByte();
				}

				dispatchPacket(resolveTmpId(), type, p);
			}
			else
			{
	            flen = dataIn.readInt();
				byte[] buff = ByteConverter.readFully(dataIn, flen);
	            // An object record is the type byte and a 4-byte length, so 5 plus the payload.
	            pending -= 5+flen ;
				if(pending == 0){
					dataIn.readByte();
					dataIn.readByte();
				}
				ByteArrayInputStream byis = new ByteArrayInputStream(buff);
				ObjectInputStream ois = new ObjectInputStream(byis);
				ois.setObjectInputFilter(Deserializer.MESSAGES);
				Object o = ois.readObject();
				ois.close();

	        	// The record's type byte becomes the command key.
	        	dispatchObject(type, o);
			}
	    }
	}
	public void close()
	{
		// stop is called only when another thread closes the reader, because a thread stopping
		// itself would skip the cleanup below.
		if(Thread.currentThread() != this)
		{
		    stop();
		}

		closed = true;
		// Each resource is closed in its own try, so one failure does not leave the others open.
		try
		{
		    if(objectIn != null)
		    {
		        objectIn.close();
		    }
            objectIn = null;
		}
		catch(Exception e)
		{
		}

		try
		{
		    if(dataIn != null)
		    {
		        dataIn.close();
		    }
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

	public final short resolveTmpId()
	{
	    if( tmpId == -1)
	    {
	        // The id is looked up by client name; if the user is not in the room yet, tmpId stays
	        // -1 and the next packet retries.
	        UserSlot sl = room.getUserByKey(clientName);
	        if(sl != null)
	        {
	            tmpId = sl.user.getTmpID();
	        }
	    }

	    return tmpId;
	}


    public final void dispatchPacket(short id, int type, Packet p) throws IOException
    {
        audioRouter.routePacket(id, room, type, p );
    }

    public void dispatchObject(int key, Object o)throws IOException
    {
        dispatcher.processCommand(room, clientName, key, o, socket);
    }

    public void sendHandshake()throws IOException
    {
    	HttpHelper.writeOkResponse(socket.getOutputStream());
    }

    public final boolean readPacket(DataInputStream input)
    throws IOException, ClassNotFoundException
    {
        int    cMsg = -1;
        cMsg = input.readByte();
        // readByte is signed, so -1 is the byte 0xFF, which makes readDataLoop stop.
        if(cMsg == -1)
        {
            return false;
        }
        else if ( cMsg == -2 )
		{

            // -2 (byte 0xFE) marks an object message whose short id is passed on as the command
            // key.
            short id  = input.readShort();
            int   len = input.readInt();
            byte[] buf = ByteConverter.readFully(input, len);

            ByteArrayInputStream byis = new ByteArrayInputStream(buf);
            ObjectInputStream ois = new ObjectInputStream(byis);
            ois.setObjectInputFilter(Deserializer.MESSAGES);

            Object o = ois.readObject();
            ois.close();

        	dispatchObject(id, o);
		}
        else
        {

            // Any other byte is itself the packet type, followed by para, length and data.
            Packet p = new Packet();
            p.type = (char)cMsg;
            p.para = input.readShort();
            p.len = input.readInt();
            if(p.len > 0)
            {
            p.data = ByteConverter.readFully(input, p.len);
            }
	        dispatchPacket(resolveTmpId(), p.type, p );
        }
        return true;
    }

	private void readDataLoop() throws Exception
	{
	    while(!closed)
	    {

		    if(!readPacket(dataIn))
		    {
		        break;
		    }
	    }
	}

	public void readObjectLoop() throws Exception
	{
	    while(!closed)
	    {

	        int    cMsg = -1;

	        // readByte on an ObjectInputStream reads its block data, so raw bytes and serialized
	        // objects share one stream.
	        cMsg = objectIn.readByte();

	        if(cMsg == 127)
	        {
	            break;
	        }

			// 79 is 'O'; unlike readPacket, the type dispatched here is this marker byte, not
			// p.type.
			if ( cMsg == 79 )
			{
	            Packet p = new Packet();
	            p.para = objectIn.readShort();
	            p.type = objectIn.readChar();
	            p.len = objectIn.readInt();

	            if(p.len > 0)
	            {
	                p.data = ByteConverter.readFully(objectIn, p.len);
	            }
		    	dispatchPacket(resolveTmpId(), cMsg, p);
			}
			else
			{
        	    // Any other marker is the command key of the serialized object that follows.
        	    dispatchObject(cMsg, objectIn.readObject());
			}
        }
	}

    public void run()
    {
        try
        {
            sendHandshake();
            if(rawMode)
            {
                readFrameLoop();
            }
            else if(protocol==7)
            {
                readObjectLoop();
            }
			else if(protocol==8)
			{
				readDataLoop();
			}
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
