package unnamed;

import com.ixberel.wps.DownLinkEvent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * A thread that writes queued messages to one socket in one of three framings. outQueue is the
 * lock and wait/notify monitor shared by this writer, SenderThread, queueFile and close.
 */
public class DownLinkSender extends Thread
{
	public Socket socket;
	private ObjectOutputStream objectOut;
	public DataOutputStream dataOut;
	public boolean useDataStream = false;
	public String label;
	public boolean closed = false;

	/**
	 * Picks the framing when useDataStream is false: 7 uses an object stream, 8 a raw data stream.
	 */
	public int protocolVersion = 7;

	public DownLinkSender() {}
	public DownLinkSender(String label, Socket socket)
	{
		this.label = label;
		this.socket = socket;
	}
	public DownLinkSender(String label, Socket socket, Object attachment)
	{
		this(label, socket);
		this.attachment = attachment;
	}
	public DownLinkSender(String label, Socket socket, Object attachment, boolean oneShot, int protocolVersion ) {
		this (label, socket);
		this.attachment = attachment;
		this.oneShot = oneShot;
		this.protocolVersion = protocolVersion;
	}
	public MessageQueue outQueue = new MessageQueue(50, 100, 50);
	public transient Vector listeners;
	public Object attachment;
	public UserSlot session;
	public FileTransferQueue fileQueue = new FileTransferQueue();
	
	public boolean oneShot = false;
	public SenderThread senderThread = new SenderThread();
	
	
						
	/**
	 * Enqueues under the outQueue lock and notifies, so a writer waiting on an empty queue wakes
	 * and sends the file's first packet.
	 */
	public final void queueFile(FileRecord transfer)
	{
		synchronized (outQueue)
		{
			fileQueue.enqueue(transfer);
			outQueue.notifyAll();
		}
	}
	
	/**
	 * When oneShot is false, both the UDP sender and this writer thread start. Otherwise no thread
	 * starts: the OK response is written and the socket closed on the calling thread.
	 */
	public void start() 
	{ 
		if( oneShot==false )
		{
			senderThread.start();
			
			super.start(); 
		}
		else                // one-shot request: send the response and close the socket right away
		{
			try 
			{
				HttpHelper.writeOkResponse(socket.getOutputStream());	
				
				socket.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// close after a delay
	public final void closeLater()
	{
		// Sleeps 5000 ms on its own thread so the caller is not blocked; an interrupted sleep
		// still closes.
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(5000);
				}
				catch(Exception e)
				{
					
				}						
				
				close();
			}
			
		}.start();
	}
	
	/**
	 * closed makes this run once. It is set before notifyAll, so a writer blocked in
	 * outQueue.wait() wakes, sees it and leaves its loop. run() then skips the listeners, as the
	 * close was local. Each step swallows its own exception, so later steps still run.
	 */
	public final void close() {
		if (closed) return;
		
		closed = true;

		synchronized (outQueue)
		{
			outQueue.notifyAll();
		}
		
		try {
			objectOut.close();
			objectOut = null;
		} catch (Exception xx) {}
		
		try {
			socket.close();
			socket = null;
		} catch (Exception xx) {}
		
		try
		{
			if(senderThread.isAlive() == true)
			{
				senderThread.stopSender();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Protocol-8 framing: 1-byte type, 2-byte para, 4-byte length, then len data bytes from offset
	 * p.flags. ControlMessage uses type -2 with the serialized payload as body: a 40-byte payload gives
	 * 7 + 40 = 47 bytes. Other classes are dropped unflushed.
	 */
	public static void	writeMessage(DataOutputStream out, Object message) throws IOException {
		if (message instanceof Packet)
		{
			Packet p = (Packet)message;
	
			out.writeByte(p.type);						// MESSAGE TYPE 	(1 BYTE)
			out.writeShort(p.para);				// PARA 			(2 BYTE)
			out.writeInt(p.len);					// PACKET LENGTH 	(4 BYTE)
			if (p.len > 0)
				out.write(p.data, p.flags, p.len);		// PACKET DATA 
		}
		else if (message instanceof ControlMessage)
		{
			ControlMessage msg = (ControlMessage)message;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream objout = new ObjectOutputStream(baos);
			objout.writeObject(msg.payload);
			objout.close();
			byte[] msgData = baos.toByteArray();
			out.writeByte(-2);								// MESSAGE TYPE		(1 BYTE)
			out.writeShort((short)msg.code);				// COMMAND ID		(2 BYTE)
			out.writeInt(msgData.length);					// PAYLOAD LENGTH	(4 BYTE)
			out.write(msgData, 0, msgData.length);			// PAYLOAD
		}
		else
			return;
		out.flush();
	}
	
	public long lastActivity = 0;
	
	private void writeWithTimestamp(DataOutputStream out, Object message) throws IOException
	{ 		
		//when message written, update the timestamp
		lastActivity = System.currentTimeMillis();	
		writeMessage(out, message); 
	}
	
	/**
	 * Protocol-7 framing on the shared object stream. Packets carry marker byte 99, para, a 2-byte
	 * char type, length and data from offset 0. For ControlMessage, writeByte sends only the low 8 bits
	 * of code.
	 */
	public final void writeObjectMessage(ObjectOutputStream out, Object message) throws IOException
	{
		//when message written, update the timestamp
		lastActivity = System.currentTimeMillis();
		
		if (message instanceof Packet) {
			out.writeByte(99);							// MESSAGE TYPE 	(1 BYTE)
			Packet p = (Packet) message;
			out.writeShort(p.para);						// PARA 			(2 BYTE)
			out.writeChar(p.type);									// PACKET TYPE 		(2 BYTE)
			out.writeInt(p.len);									// PACKET LENGTH 	(4 BYTE)
			if (p.len > 0)
				out.write(p.data, 0, p.len);	// PACKET DATA
		}
		else if (message instanceof ControlMessage)
		{
			ControlMessage msg = (ControlMessage) message;
			out.writeByte(msg.code);			// COMMAND ID		(1 BYTE)
			out.writeObject(msg.payload);				// PAYLOAD
		}
		else 
			return;
		out.flush();
	}
	
	/**
	 * Empties both queues in one locked pass: all outQueue messages, then file messages until
	 * nextMessage returns null. That reads every pending file to its end into this Vector.
	 */
	public final Vector drainPending()
	{
		// update the timestamp
		lastActivity = System.currentTimeMillis();
		
		Vector messages = new Vector();
		
		Object message;
		synchronized (outQueue)
		{
			while ( (message = outQueue.takeNext()) != null )
			{
				messages.addElement(message);
			}
			
			while ((message = this.fileQueue.nextMessage()) != null)
			{
				messages.addElement(message);
			}
			return messages;
		}
	}
	
		
	/**
	 * HTTP-style chunk: hex size and CRLF, the frame, then CRLF. A Packet's size is len + 9
	 * (1+2+2+4 header bytes): len 16 gives "19\r\n". A ControlMessage's size is payload length + 5
	 * (1-byte code + 4-byte length).
	 */
	public final void writeFramed(DataOutputStream out, Object message) throws IOException
	{
		//when message written, update the timestamp
		lastActivity = System.currentTimeMillis();
		
		if (message instanceof Packet)
		{
			Packet p = (Packet)message;
			// SEND AS IF IT WERE A CHUNK OF DATA
			out.write((Integer.toString(p.len + 9, 16) + "\r\n").getBytes());
			out.writeByte(99);						// MESSAGE TYPE 	(1 BYTE)
			out.writeShort(p.para);				// PARA 			(2 BYTE)
			out.writeChar(p.type);						// PACKET TYPE 		(2 BYTE)
			out.writeInt(p.len);					// PACKET LENGTH 	(4 BYTE)
			if (p.len > 0)
				out.write(p.data, 0, p.len);					// PACKET DATA
		}
		else if (message instanceof ControlMessage)
		{
			ControlMessage msg = (ControlMessage)message;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream objout = new ObjectOutputStream(baos);
			objout.writeObject(msg.payload);
			objout.flush();
			byte[] msgData = baos.toByteArray();
			out.write((Integer.toString(msgData.length + 5, 16) + "\r\n").getBytes());
			out.writeByte(msg.code);						// COMMAND ID		(1 BYTE)
			out.writeInt(msgData.length);					// PAYLOAD LENGTH	(4 BYTE)
			out.write(msgData);								// PAYLOAD
		}
		else
			return;

		// TRAILING CHUNK BOUNDARY
		out.write(("\r\n").getBytes());
		out.flush();
	}

	/**
	 * Writes the handshake response and a TEST message (code 100), then sends one message per
	 * pass. useDataStream takes precedence over protocolVersion.
	 */
	public void run() {

		Object message = null;

		try
		{
			// WRITE RESPONSE
			BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
			if (useDataStream)
			{
				HttpHelper.writeChunkedResponse(out);
			}
			else
			{
				HttpHelper.writeJpegResponse(out);
			}

			// SEND INITIAL TEST MESSAGE
			if (useDataStream)
			{
				dataOut = new DataOutputStream(out);
				writeFramed(dataOut, new ControlMessage(100, "TEST"));
			}
			else if(protocolVersion == 7)
			{
				objectOut = new ObjectOutputStream(out);
				writeObjectMessage(objectOut, new ControlMessage(100, "TEST"));
			}
			else if(protocolVersion == 8)
			{
				dataOut = new DataOutputStream(out);
				writeWithTimestamp(dataOut, new ControlMessage(100, "TEST"));
			}

			message = null;
			
			//send remaining messages in the queue
			while (closed==false)
			{
				// GET NEXT MESSAGE TO SEND
				synchronized (outQueue) {
					// The normal queue is checked before the file queue, so file chunks go out
					// only when no other message is waiting. After a wait the loop rechecks
					// closed.
					if ( ((message=outQueue.takeNext()) == null) &&
						((message=this.fileQueue.nextMessage()) == null)) {
						try {
							outQueue.wait();
						}
						catch (Exception xx) {}
						continue;
					}
				}
				
				// close() may have run after the message was taken.
				if (closed) break;
				
				// SEND OUT THE NEXT MESSAGE
				if (useDataStream)
				{
				   writeFramed(dataOut, message);
				}
				else if(protocolVersion == 7)
				{
				   writeObjectMessage(objectOut, message);
				}
				else if(protocolVersion == 8)
				{
				   writeWithTimestamp(dataOut, message);
				}
			}
		}
		catch (Exception xx) {}


		// A write or handshake failure ends the loop; listeners hear of it only if close() was not
		// called.
		if (closed==false) {
			// INVOKE THE CLOSE LISTENERS
			notifyListeners(new DownLinkEvent(this));
		}
	}
			
	/**
	 * 'U' packets set this to true; nothing in this class clears it.
	 */
	public final void setPaused(boolean flag)
	{
		outQueue.highPriorityFirst = flag;
	}
	
	/**
	 * Routes by packet type. X/Y/Z are dropped when checkFileTransfer returns 1. F/S/D are dropped
	 * unless app sharing is enabled and checkAppSharing does not return 1. N goes to the
	 * high-priority queue, read only by SenderThread. V/v go low priority. U is not queued.
	 * Everything else goes to the normal queue. session must be set for these types.
	 */
	public final void dispatch(Object message)
	{
		if (message instanceof Packet)
		{
			Packet p = (Packet)message;
			switch (p.type)
			{
				// file transfer
				case 'X': // file info
				case 'Y': // file data
				case 'Z': // file end
					if (AclManager.checkFileTransfer(this.session.slot)==1)
					{
						return;
					}
					break;
					
				//AP SESSION
				case 'F':
				case 'S':
				case 'D':
					if (!session.user.appSharingEnabled) {
						return;
					}
					
					if (AclManager.checkAppSharing(this.session.slot)==1)
					{
						return;
					}
					break;
					
				//AUDIO
				case 'N':
					if (!session.user.audioEnabled) {
						return;
					}
					outQueue.offerHighPriority(p);
					return;
				case 'U':	// pause
					setPaused(true);
					return;
				case 'V':
				case 'v':
					outQueue.offerLowPriority(p);
					return;
			}
			outQueue.offerNormal(p);
		}
		else
		{
			outQueue.offerNormal(message);
		}
	}
	
	/**
	 * Only oneShot links expire: after 5*60*1000 = 300000 ms without a write, listeners are told
	 * instead of queuing another TEST. lastActivity 0 means nothing written yet, so no expiry.
	 */
	public final void sendKeepAlive() throws IOException {
		// Max length to keep open before forcing client reconnect
		if ((oneShot) &&
			(lastActivity != 0) &&
			(System.currentTimeMillis() - lastActivity > 5*60*1000)) {
			notifyListeners(new DownLinkEvent(this));
			return;
		}
		dispatch(new ControlMessage(100, "TEST"));
	}
	
	/**
	 * Copy-on-write, so notifyListeners can iterate its snapshot without locking; duplicates are
	 * ignored.
	 */
	public synchronized final void addListener(DownLinkListener listener) {
		Vector newListeners = (listeners==null) ?
			new Vector(2) : (Vector)listeners.clone();
		if (!newListeners.contains(listener)) {
			newListeners.addElement(listener);
			listeners = newListeners;
		}
	}

	public final void notifyListeners(DownLinkEvent event) {
		if (listeners != null) {
			Vector v = listeners;
			for (int i=0, n=v.size(); i<n; i++) {
				DownLinkListener l = (DownLinkListener)v.elementAt(i);
				l.onDownLink(event);
			}
		}
	}
	
	
	// Sends high-priority packets over UDP
	public class SenderThread extends Thread
	{
		public InetAddress ia = null;
		public int port;
		public DatagramSocket ds = null;
		
		public final void stopSender()
		{
			if (ds != null)
				ds.close();
			this.stop();
		}
		
		/**
		 * Takes only high-priority messages and discards non-Packets. A datagram is an 8-byte
		 * header (para, type, length) plus data from offset p.flags: len 100 gives 108 bytes. Send
		 * errors are printed and the loop continues.
		 */
		public final void run()
		{
			Object message = null;
			Packet p = null;
			
			while (true)
			{
				message = null;
				
				// GET NEXT MESSAGE TO SEND 
				synchronized (outQueue) {

					if ((message=outQueue.takeHighPriority()) == null)
					{
						try {
							outQueue.wait();
						}
						catch (Exception xx) {	}
						continue;
					}					
				}
				
				
				try
				{
					// SEND OUT THE NEXT MESSAGE
					if ( !(message instanceof Packet) )
					{
						continue;
					}
					
					p = (Packet) message;
					
					// 8-byte header: para, type, length
					byte[] b = new byte[8 + p.len];
					
					ByteConverter.writeShort(b, 0, p.para);
					ByteConverter.writeChar(b, 2, p.type);
					ByteConverter.writeInt(b, 4, p.len);
					// PACKET DATA
					if (p.len > 0)
						System.arraycopy(p.data, p.flags, b, 8, p.len);
					
					DatagramPacket dp = new DatagramPacket(b,b.length,ia,port);
					ds.send(dp);
					
				}
				catch (Exception xx) 
				{
					xx.printStackTrace();
				}
				
			}	
		}
	}
}
