package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public final class SessionRecorder
{
    /**
     * Write the record file header with the start time.
     */

    public static void writeHeader (DataOutputStream out)
    {
        try
        {
            // Identify the file type
            out.write ('S');
            out.write ('S');
            out.write ('R');
            out.write ('2');

            // Write start time
            out.writeLong (System.currentTimeMillis ());
            // Reserved
            out.writeInt (0);
            // Reserved
            out.writeInt (0);
            // Reserved
            out.writeInt (0);
            // Reserved
            out.writeInt (0);
            // Reserved
            out.writeInt (0);
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace ();
        }
    }

    /**
     * Write a packet to a record file.
     * @param out to write to
     * @param time time tag of the packet
     */
    public static void writePacket
    (DataOutputStream out, long time, Packet msg)
    {
        try
        {
            // Record packet with time tag
            out.writeInt (msg.len + 3);
            out.write ((byte)msg.type);
            out.writeShort (msg.para);
            if (msg.len > 0) out.write (msg.data, msg.flags, msg.len);
            out.writeLong (time);
            out.flush ();
        }
        catch (IOException ioex) {ioex.printStackTrace();}
    }

    public static void writeObjectPacket
    (DataOutputStream out, long time, int type, Object o)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream ();
            ObjectOutputStream oos = new ObjectOutputStream (bos);
            oos.writeObject (o);
            oos.flush ();
            byte[] raw = bos.toByteArray ();
            oos.close ();

            // Record packet with time tag
            out.writeInt (raw.length + 2);
            out.write (-2);
            out.write ((byte)type);
            out.write (raw);
            out.writeLong (time);
            out.flush ();
        }
        catch (IOException ioe) {ioe.printStackTrace();}
    }
}
