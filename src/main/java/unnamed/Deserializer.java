package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/** converts a byte buffer into an object.
	returns null if the deserialization encountered an error.
*/
public final class Deserializer {

	/** the classes that the conference messages are made of; any other class is refused. */
	public static final ObjectInputFilter MESSAGES = ObjectInputFilter.Config.createFilter(
			"java.lang.*;java.util.*;java.awt.*;com.ixberel.**;unnamed.*;!*");

	public static Object deserialize(byte[] buf) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			ObjectInputStream ois = new ObjectInputStream(bis);
			ois.setObjectInputFilter(MESSAGES);
			Object ret = ois.readObject();
			ois.close();
			return ret;
		} catch (Exception e) {
			return null;
		}
	}
}//end of class Deserializer
