package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/** converts a byte buffer into an object.
	returns null if the deserialization encountered an error.
*/
public final class Deserializer {

	public static Object deserialize(byte[] buf) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			ObjectInputStream ois = new ObjectInputStream(bis);
			Object ret = ois.readObject();
			ois.close();
			return ret;
		} catch (Exception e) {
			return null;
		}
	}
}//end of class Deserializer
