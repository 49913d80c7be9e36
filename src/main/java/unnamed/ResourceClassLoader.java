/*
 * Serves entries of a ResourceArchive as byte arrays or as in-memory streams.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ResourceClassLoader extends ResourceBase
{
	private ResourceArchive archive;

	public ResourceClassLoader(String archive)
	{
		this.archive = new ResourceArchive(archive);
	}

	/**
	 * Maps the id through toResourceName before the lookup, whereas getResourceAsStream looks up
	 * the id exactly as given.
	 */
	public final byte[] readResource(String id)
	{
		String name = toResourceName(id);		
		return archive.readEntry(name);
	}
	
	public final InputStream getResourceAsStream(String id)
	{
		byte[] data = archive.readEntry(id);
		if (data == null) return null; // no such entry, as ClassLoader answers
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		
		return in;
	}
}
