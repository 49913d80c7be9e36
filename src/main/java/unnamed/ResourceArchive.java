package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the entries of a zip or jar file.
 */
public final class ResourceArchive
{
	public String path;

	public ResourceArchive(String path)
	{
		this.path = path;
	}

	/** The bytes of the named entry, or null when the archive does not hold it. */
	public final byte[] readEntry(String name)
	{
		try (ZipFile zip = new ZipFile(path)) {
			ZipEntry entry = zip.getEntry(name);
			if (entry == null) {
				return null;
			}
			InputStream in = zip.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
