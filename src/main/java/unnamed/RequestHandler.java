package unnamed;

import com.ixberel.ims.Moderator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * The uplink of an instant messaging client (wpimu). Requests and replies are framed as the
 * downlink's messages are: a type byte, an int length and the payload, in which a string is an
 * int length and its bytes, and a list an int count and its strings. Requests: 1 login (name,
 * password; answered by 1: a byte 0 and the downlink token, 1 for a wrong login, 2 when the
 * server is full), then 3 status (a byte), 4 add friends and 5 remove friends (a list),
 * 6 followers (answered by 6: a list), 7 message (receiver, text), 8 moderators (answered by 8:
 * a count, then name and display name each), 9 ad-hoc conference (a list of the invited;
 * answered by 9: a byte 0 when it was made) and 10 logout, which ends the link as a type it does
 * not know does.
 */
public final class RequestHandler extends Thread {
    public Socket socket;
    public ImSessionManager service;
    public String userName = null;
    public byte[] token = null;
    public DataOutputStream output;

    public RequestHandler(Socket socket) {
        this.socket = socket;
    }

    public final void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            output = new DataOutputStream(socket.getOutputStream());
            HttpHelper.writeDownloadResponse(output);
            while (true) {
                int type = in.readUnsignedByte();
                byte[] payload = ByteConverter.readFully(in, in.readInt());
                if (!handle(type, new DataInputStream(new java.io.ByteArrayInputStream(payload)))) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client closed its uplink
        } finally {
            if (token != null) {
                service.removeDownlink(token);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private boolean handle(int type, DataInputStream in) throws IOException {
        if (userName == null && type != 1) {
            return false;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        switch (type) {
            case 1:
                String name = readString(in);
                String password = readString(in);
                if (!service.canAccept(name)) {
                    out.write(2);
                } else if (!service.verifyLogin(name, password)) {
                    out.write(1);
                } else {
                    userName = name;
                    token = service.issueToken(name);
                    out.write(0);
                    out.write(token);
                }
                break;
            case 3:
                service.setStatus(userName, in.readUnsignedByte());
                return true;
            case 4:
                service.addFriends(userName, readList(in));
                return true;
            case 5:
                service.removeFriends(userName, readList(in));
                return true;
            case 6:
                Vector followers = service.friends.getFollowers(userName);
                out.writeInt(followers.size());
                for (int i = 0; i < followers.size(); i++) {
                    writeString(out, (String) followers.elementAt(i));
                }
                break;
            case 7:
                String receiver = readString(in);
                service.relayMessage(userName, service.getModerator(userName).getDisplayName(), receiver, readString(in));
                return true;
            case 8:
                Vector moderators = service.listModerators();
                out.writeInt(moderators.size());
                for (int i = 0; i < moderators.size(); i++) {
                    Moderator m = (Moderator) moderators.elementAt(i);
                    writeString(out, m.getName());
                    writeString(out, m.getDisplayName());
                }
                break;
            case 9:
                out.write(service.createConference(userName, readList(in)) ? 0 : 1);
                break;
            case 10: // logout
            default:
                return false;
        }
        byte[] b = reply.toByteArray();
        output.writeByte(type);
        output.writeInt(b.length);
        output.write(b);
        output.flush();
        return true;
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = ByteConverter.readFully(in, in.readInt());
        return new String(b);
    }

    private static Vector readList(DataInputStream in) throws IOException {
        Vector v = new Vector();
        for (int n = in.readInt(); n > 0; n--) {
            v.addElement(readString(in));
        }
        return v;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes();
        out.writeInt(b.length);
        out.write(b);
    }
}
