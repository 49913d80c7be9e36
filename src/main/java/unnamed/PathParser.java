/*
 * Splits the request line on '/' and spaces, skips two tokens, then reads user and room; for
 * example "GET /x/alice/lobby HTTP/1.1" yields alice and lobby, and missing tokens stay null.
 */
package unnamed;

import java.util.StringTokenizer;

public final class PathParser implements Identifiable {
	public String user;
	public String room;

	public PathParser(HttpRequest r) {
		StringTokenizer t = new StringTokenizer(r.requestLine,"/ ");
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
		return 1;
	}
}
