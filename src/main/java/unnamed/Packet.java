/*
 * Mutable packet passed between routers: para (an address or sender id), a type char defaulting to
 * 'C', flags, len and data. Routing code rewrites para in place. The byte-array constructor takes
 * len from the array, so a null array throws.
 */
package unnamed;

public final class Packet {
    public short para = 0;
    public char type = 'C';
    public int flags = 0;
    public int len = 0;
    public byte[] data = null;

    public Packet() {
    }

    public Packet(final short para, final int len, final byte[] data) {
        this.para = para;
        this.len = len;
        this.data = data;
    }

    public Packet(final byte[] data) {
        len = data.length;
        this.data = data;
    }
}
