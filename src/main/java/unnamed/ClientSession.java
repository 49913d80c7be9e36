/*
 * Reads framed messages from a client socket and hands each to UplinkReader's dispatch methods. A
 * frame starts with a command byte and a four-byte big-endian length. Command 127 ends the loop,
 * commands above 127 become Packet objects, and the rest carry UTF-16LE "key: value" text that
 * parseMessage turns into an object. The constructor must have wrapped the socket stream before
 * readObjectLoop runs.
 */
package unnamed;

import com.ixberel.wpcommon.MembershipRequest;
import com.ixberel.wpcommon.UserInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class ClientSession extends UplinkReader {
    public ClientSession(String clientName, Socket socket,
            ConferenceRoom room) {
        this.clientName = clientName;
        this.socket = socket;
        this.room = room;

        // If the socket's input stream cannot be obtained, the trace is printed and dataIn is left
        // unassigned.
        try {
            this.dataIn = new DataInputStream(
                    new BufferedInputStream(socket.getInputStream()));
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
    }

    public final void readObjectLoop() throws Exception {
        int bufsiz = 4096;
        byte[] buf = new byte[bufsiz];
        while (!closed) {
            char cmd = (char) dataIn.read();
            int len = dataIn.readInt();

            if (cmd == 127) {
                break;
            }

            // Packet frames count the two-byte para inside len, so the data is len - 2 bytes. For
            // example, command 130 with length 10 gives type 2, a short para and 8 data bytes.
            if (cmd > 127) {
                Packet packet = new Packet();
                packet.type = (char) (cmd - 128);
                packet.len = len - 2;
                packet.para = dataIn.readShort();

                if (packet.len > 0) {
                    packet.data = readBytes(dataIn, packet.len);
                }
                dispatchPacket(resolveTmpId(), cmd, packet);

                continue;
            }

            // buf is reused across frames. A longer frame replaces it with an exact-size array and
            // raises bufsiz, so later frames up to that size fit; only the first len bytes belong
            // to the current message.
            if (len > 0) {
                if (len > bufsiz) {
                    buf = readBytes(dataIn, len);
                    bufsiz = len;
                } else {
                    dataIn.readFully(buf, 0, len);
                }
            }
            Object obj = parseMessage(cmd, buf, len);
            dispatchObject(cmd, obj);
        }
    }

    /**
     * Reads exactly len bytes in chunks of at most 4096 and throws EOFException if the stream ends
     * first; len 0 gives an empty array.
     */
    private static byte[] readBytes(DataInputStream in, int len)
            throws IOException {
        byte[] chunk = new byte[Math.min(len, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private static Object parseMessage(int cmd, byte[] buf, int len) throws Exception {
        String msg = new String(buf, 0, len, "UTF-16LE");
        StringTokenizer tokens = new StringTokenizer(msg, "\r\n");
        Hashtable params = new Hashtable();

        while (tokens.hasMoreElements()) {
            String line = tokens.nextToken();
            // Each CR- or LF-separated line is split at its first colon, and the value skips the
            // colon plus one more character. So "userName: bob" gives key "userName" and value
            // "bob", and a line with no colon is dropped.
            int idx = line.indexOf(":");
            if (idx == -1) {
                continue;
            }
            String key = line.substring(0, idx);
            String value = "";
            if (line.length() > idx + 2) {
                value = line.substring(idx + 2);
            }
            params.put(key, value);
        }

        // Only command 21 builds an object, a MembershipRequest; every other command returns null.
        // A missing or non-numeric userTime makes Long.parseLong throw NumberFormatException,
        // which escapes readObjectLoop.
        switch (cmd) {
        case 21:
            String conferenceName = (String) params.get("conferenceName");
            String conferenceSid = (String) params.get("conferenceSID");
            MembershipRequest request = new MembershipRequest(conferenceName,
                    conferenceSid, new UserInfo());
            request.helpInfo = (String) params.get("helpInfo");
            request.userInfo.username = (String) params.get("userName");
            request.userInfo.time = Long.parseLong(
                    (String) params.get("userTime"));
            request.userInfo.ip = (String) params.get("userIP");
            return request;
        }
        return null;
    }
}
