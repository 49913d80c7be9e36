package unnamed;

/**
 * The uplink handler of the NIO core: PathParser reads the user and room of the request line and
 * hands the link to the conference server, which takes it as an uplink by its command.
 */
public final class UplinkHandler implements Identifiable {
	public PathParser path;

	public UplinkHandler(HttpRequest r) {
		path = new PathParser(r);
	}

	public final int getId() {
		return 2;
	}
}
