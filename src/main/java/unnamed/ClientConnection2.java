package unnamed;

import java.util.StringTokenizer;

/**
 * The uplink handler of the NIO core: reads the command, user and room of the request line.
 */
public final class ClientConnection2 implements Identifiable {
	public String command;
	public String user;
	public String room;

	public ClientConnection2(HttpRequest r) {
		StringTokenizer t = new StringTokenizer(r.requestLine, "/ ");
		if (t.hasMoreTokens()) {
			t.nextToken();
		}
		if (t.hasMoreTokens()) {
			command = t.nextToken();
		}
		if (t.hasMoreTokens()) {
			user = t.nextToken();
		}
		if (t.hasMoreTokens()) {
			room = t.nextToken();
		}
	}

	public final int getId() {
		return 2;
	}
}
