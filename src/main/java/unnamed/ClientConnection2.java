package unnamed;

import java.util.StringTokenizer;

/**
 * The uplink handler of the NIO core: reads the command, user and room of the request line and
 * hands the link to the conference server.
 */
public final class ClientConnection2 implements Identifiable {
	public String user;
	public String room;

	public ClientConnection2(HttpRequest r) {
		StringTokenizer t = new StringTokenizer(r.requestLine, "/ ");
		if (t.hasMoreTokens()) {
			t.nextToken();
		}
		if (t.hasMoreTokens()) {
			t.nextToken();
		}
		if (t.hasMoreTokens()) {
			user = t.nextToken();
		}
		if (t.hasMoreTokens()) {
			room = t.nextToken();
		}
		r.handOver(user, room);
	}

	public final int getId() {
		return 2;
	}
}
