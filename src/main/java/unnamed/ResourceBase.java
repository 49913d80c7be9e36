package unnamed;

/**
 * A class loader over resources that a subclass reads: classes the parent loader does not
 * know are defined from the bytes of their .class resource.
 */
public abstract class ResourceBase extends ClassLoader
{
	public ResourceBase()
	{
		super(ResourceBase.class.getClassLoader());
	}

	public abstract byte[] readResource(String id);

	public final String toResourceName(String className)
	{
		return className.replace('.', '/') + ".class";
	}

	public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		Class c = findLoadedClass(name);
		if (c == null) {
			try {
				c = getParent().loadClass(name);
			} catch (ClassNotFoundException e) {
				byte[] data = readResource(name);
				if (data == null) {
					throw e;
				}
				c = defineClass(name, data, 0, data.length);
			}
		}
		if (resolve) {
			resolveClass(c);
		}
		return c;
	}
}
