package unnamed;

import java.util.StringTokenizer;

public final class PathParser implements Identifiable {
	public PathParser(HttpRequest r) {
		StringTokenizer t = new StringTokenizer(r.requestLine,"/ ");
		if (t.hasMoreTokens()) {
			t.nextToken();
		}
		if (t.hasMoreTokens()) {
			t.nextToken();
		}
		if (t.hasMoreTokens()) {
			t.nextToken();
		}
		if (t.hasMoreTokens()) {
			t.nextToken();
		}
	}
	public final int getId() {
		return 1;
	}
}
