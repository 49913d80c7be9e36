/*
 * Reads an exact number of bytes from a stream, and packs and unpacks 32-bit ints, 16-bit shorts
 * and chars in a byte array at a given offset. Values are stored most significant byte first, so
 * each write/read pair round-trips.
 */
package unnamed;

public final class ByteConverter
{
    /**
     * len bytes of the stream, read as they arrive: a length that no data follows takes no memory
     * ahead of the data. Throws EOFException when the stream ends first.
     */
    public static byte[] readFully(java.io.InputStream in, int len) throws java.io.IOException {
        byte[] b = in.readNBytes(len);
        if (b.length < len) throw new java.io.EOFException();
        return b;
    }

    /**
     * Big-endian layout: 0x01020304 at offset 0 gives buffer[0]=1, buffer[1]=2, buffer[2]=3,
     * buffer[3]=4; offset+3 must lie inside the array.
     */
    public static void writeInt(byte[] buffer, int offset, int value)
    {
        buffer[offset + 3] = (byte) (value);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 0] = (byte) (value >>> 24);
    }

	public static void writeShort(byte[] buffer, int offset, short value)
	{
		buffer[offset + 1] = (byte) (value);
		buffer[offset + 0] = (byte) (value >>> 8);
	}

    public static void writeChar(byte[] buffer, int offset, char value)
    {
        buffer[offset + 1] = (byte) (value);
        buffer[offset + 0] = (byte) (value >>> 8);
    }

    public static int readInt(byte[] buffer, int offset)
    {
        // Masking each byte with 0xff stops sign extension; bytes ff ff ff fe give -2 because the
        // top byte shifted by 24 sets the sign bit.
        return ((buffer[offset + 3] & 0xff) << 0) + ((buffer[offset + 2] & 0xff) << 8)
            + ((buffer[offset + 1] & 0xff) << 16) + ((buffer[offset + 0] & 0xff) << 24);
    }

	public static short readShort(byte[] buffer, int offset)
	{
		// The cast restores the sign: bytes ff fe sum to 65534, which becomes -2 as a short.
		return (short) (((buffer[offset + 1] & 0xff) << 0) + ((buffer[offset + 0] & 0xff) << 8));
	}

    public static char readChar(byte[] buffer, int offset)
    {
        return (char) (((buffer[offset + 1] & 0xff) << 0) + ((buffer[offset + 0] & 0xff) << 8));
    }
}
