package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.StringTokenizer;

public class HttpRequest
{
	public SocketChannel conn = null;
	public Identifiable handler = null;
	public ByteBuffer tmpBuffer = ByteBuffer.allocate(8192);
	public HeaderMap headers = new HeaderMap();
	public String requestLine;
	public String requestURL;
	public SelectionKey key;
	
	public HttpRequest(SocketChannel soc)
	{
		conn = soc;
	}
	
	public void onReady()
	{
	}
	
	public final void parseRequest(String header)
	{
		StringTokenizer st = new StringTokenizer(header, "\r\n");
	
		requestLine = st.nextToken();
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			int colonIndex;
			if ((colonIndex = s.indexOf(':')) > 0) {
				String k = s.substring(0, colonIndex);
				String v = s.substring(colonIndex + 1);
				if ("ContentLength".equalsIgnoreCase(k.trim())) {
					Integer.parseInt(v.trim());
				}
			}
		}
		
		StringTokenizer st1 = new StringTokenizer(requestLine, "/ ");
		st1.nextToken();
		requestURL = st1.nextToken();
	}
	
	public final void sendOkResponse()
	{
		final String crlf = "\r\n";
		String res = "HTTP/1.0 200 OK" + crlf + 
						"Content-Length: " + "99999999" + crlf + 
						"Content-Type: application/octet-stream" + crlf  + 
						crlf + 
						"OK";

		ByteBuffer buf = ByteBuffer.allocate(1024);
		byte [] rb = res.getBytes();
		buf.put(rb);
		buf.flip();
		writeBuffer(buf);
	}
	
	public final void writeBuffer(ByteBuffer buf)
	{
		try {
			conn.write(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// -1 error or peer closed
	// 0 nothing read
	// other, header incomplete or handler result
	public final int readRequest()
	{
		if(handler == null) {
			int len;
			try {
				len = conn.read(tmpBuffer);
				if(len == 0) return 0;//blocked
				if(len < 0) return -1;//peer closed
			} catch(IOException e) {
				return -1;
			}
				
			tmpBuffer.flip();//prepare to read
			String requestStr = new String(tmpBuffer.array(), 0, tmpBuffer.limit());
			int index = requestStr.indexOf("\r\n\r\n");
			if(index > 0) {
				parseRequest(requestStr.substring(0, index));
				tmpBuffer.position(index+4);
				tmpBuffer.compact();//prepare to write					
				onReady();
				return handler != null ? handler.getId() : -1;
			} else {
				tmpBuffer.compact();//keep the partial header; the next read appends to it
				return 1;
			}
		} else {
			return handler.getId();//the handler has the link already
		}
	}
	
	/**
	 * Leaves the link to the conference server's request router, as a blocking socket, once the
	 * selector has let go of the channel; the router writes the link's one response, as on the
	 * first core, and the client sends its first packet after it. As the first core does for each
	 * link, the licence is checked (where a CoreServer runs) and no link is taken while disabled.
	 */
	public final void handOver(final String user, final String room)
	{
		key.cancel();
		key.selector().wakeup();
		new Thread() {
			public void run() {
				try {
					while (conn.isRegistered()) {
						Thread.sleep(5);
					}
					conn.configureBlocking(true);
					if (CoreServer.instance != null)
						ConferenceServer.instance.checkLicense();
					if (ConferenceServer.disabled) {
						conn.close();
						return;
					}
					RequestRouter router = ConferenceServer.instance.streamManager;
					if (requestURL.equals("wpsdl8")) {
						router.startAudioReceiver(FileNames.decode(user), conn.socket(), FileNames.decode(room), false, 8);
					} else {
						router.startAudioPlayer(FileNames.decode(user), conn.socket(), FileNames.decode(room), 8);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
