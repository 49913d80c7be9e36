/*
 * Tracks instant-messaging sessions for moderators and pushes framed binary messages to each
 * connected user's downlink. A user first gets a token from issueToken, then presents those bytes
 * when registering a downlink; the two token maps, the downlink map and the writer-thread map are
 * kept in step by registerDownlink, removeDownlink and disconnect. Status changes, friend lists,
 * chat messages and conference invitations are all encoded into byte payloads and handed to
 * sendToUser. sendToUser queues each payload on a per-user DownlinkWriter thread, which writes a
 * type byte, a 4-byte length and the payload.
 */
package unnamed;

import com.ixberel.ims.Moderator;
import com.ixberel.ims.WPConference;
import com.ixberel.wps.SystemManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ImSessionManager {
	public boolean verbose = false;
	/**
	 * User name to its registered Downlink; an entry is needed before any DownlinkWriter for that
	 * user can send.
	 */
	public Hashtable downlinks = new Hashtable();
	/**
	 * Token string to user name, with nameToToken as the reverse map; a name counts as connected
	 * only while it has a token.
	 */
	public Hashtable tokenToName = new Hashtable();
	public Hashtable nameToToken = new Hashtable();
	/**
	 * User name to its current DownlinkWriter; guarded by its own monitor in sendToUser.
	 */
	public Hashtable senderThreads = new Hashtable();
	public ModeratorDirectory moderators = new ModeratorDirectory();
	public FriendDao friends = new FriendDao();
	/**
	 * Cap on the number of names holding a token, checked by canAccept.
	 */
	public static int maxClients = 20;

	public final boolean verifyLogin(String moderatorName, String password) {
		return moderators.authenticate(moderatorName, password);
	}

	public final boolean setStatus(String moderatorName, int status) {
		// Followers are notified with a type 3 message only when the directory reports success.
		boolean wasAvailable = moderators.setStatus(moderatorName, status);
		if (wasAvailable)
			broadcastNotice(friends.getFollowers(moderatorName), moderatorName, status);
		return wasAvailable;
	}

	public final Moderator getModerator(String moderatorName) {
		return moderators.getModerator(moderatorName);
	}

	private Vector getFriends(String moderatorName) {
		return friends.getFriendModerators(moderatorName);
	}

	public final boolean addFriends(String moderatorName, Vector friendNames) {
		// On success the moderator gets a fresh type 2 friend list, as in removeFriends below.
		boolean wasAvailable = friends.addFriends(moderatorName, friendNames);
		if (wasAvailable)
			sendFriendList(moderatorName);
		return wasAvailable;
	}

	public final boolean removeFriends(String moderator, Vector friends) {
		boolean wasAvailable = this.friends.removeFriends(moderator, friends);
		if (wasAvailable)
			sendFriendList(moderator);
		return wasAvailable;
	}

	public final boolean relayMessage(String senderName, String senderDisplayName, String receiverName, String message) {
		// The sender name fills both the sender and origin fields of the type 7 message; the
		// result is always true.
		sendAccountInfo(receiverName, senderName, senderDisplayName, senderName, message);
		return true;
	}

	public final boolean createConference(String userName, Vector participants) {
		ModeratorDirectory dao = new ModeratorDirectory();
		Moderator p = dao.getModerator(userName);
		WPConference conf = WPConference.newInstance();

		try {
			// With useAD the display name's UTF-8 bytes are reread as ISO8859_1, the reverse of
			// getDisplayName; any exception leaves the topic unset.
			if (SystemManager.getDefaultInstance().useAD)
				conf.setTopic(new String(p.getDisplayName().getBytes("UTF-8"), "ISO8859_1"));
			else
				conf.setTopic(p.getDisplayName());
		} catch (Exception e) {
		}

		// random passwords: the invitation hands the password on, the join the moderator's
		conf.setPassword(new java.math.BigInteger(64, new java.security.SecureRandom()).toString(36));
		conf.setPpassword(new java.math.BigInteger(64, new java.security.SecureRandom()).toString(36));
		conf.setType("TEMP");

		ConferenceDao cd = new ConferenceDao();
		boolean created = false;
		// try up to 10 random names until one can be stored
		for (int i = 0; i < 10; i++) {
			// Math.random() * 899999999 rounds to 0..899999999, so t lies in 100000000..999999999
			// and every name is "_CIM_" plus nine digits.
			long t = 100000000 + Math.round(Math.random() * 899999999);
			conf.setName("_CIM_" + t);
			if ((created = cd.saveConference(userName, conf)) == true)
				break;
		}

		if (created == false)
			return false;

		// The invitation carries the invitation password, not the moderator password.
		broadcastConference(participants, userName, getDisplayName(p), conf.getName(), conf.getPassword());
		return true;
	}

	public final Vector listModerators() {
		return moderators.listModerators(0, 100000);
	}

	public final boolean canAccept(String name) {
		// A name that already holds a token is always accepted; a new one only while fewer than
		// maxClients tokens exist, so with 20 tokens and maxClients 20 it is refused.
		if (nameToToken.containsKey(name))
			return true;
		if (nameToToken.size() >= maxClients)
			return false;
		else
			return true;
	}

	public final byte[] issueToken(String userName) {
		// A second login for the same name ends the earlier session first.
		if (nameToToken.containsKey(userName))
			disconnect(userName);
		// unique token of 10 lowercase letters, used to match the user's downlink
		SecureRandom random = new SecureRandom();
		byte[] data = new byte[10];
		String id;
		do {
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) (97 + random.nextInt(26));
			id = new String(data);
		} while (tokenToName.containsKey(id));
		tokenToName.put(id, userName);
		nameToToken.put(userName, id);

		// The returned bytes equal the token string, and registerDownlink matches them with new
		// String(link.data).
		return data;
	}

	private void broadcastConference(Vector remoteUsers, String localUser, String displayName, String name, String password) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Each of the four strings is written as a 4-byte length followed by its
			// default-charset bytes.
			byte[] b = localUser.getBytes();
			dos.writeInt(b.length);
			dos.write(b);

			b = displayName.getBytes();
			dos.writeInt(b.length);
			dos.write(b);

			b = name.getBytes();
			dos.writeInt(b.length);
			dos.write(b);

			b = password.getBytes();
			dos.writeInt(b.length);
			dos.write(b);

			dos.flush();
			dos.close();
			b = baos.toByteArray();

			// The creator receives the same type 9 invitation as every participant.
			sendToUser(localUser, 9, b);
			for (int i = 0; i < remoteUsers.size(); i++) {
				String uid = (String) remoteUsers.elementAt(i);
				sendToUser(uid, 9, b);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	private void broadcastNotice(Vector remoteUsers, String localUser, int status) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			byte[] b = localUser.getBytes();
			dos.writeInt(b.length);
			dos.write(b);

			// write(int) keeps only the low 8 bits, so the status goes out as one byte.
			dos.write(status);

			dos.close();
			b = baos.toByteArray();

			for (int i = 0; i < remoteUsers.size(); i++) {
				String uid = (String) remoteUsers.elementAt(i);
				sendToUser(uid, 3, b);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	private void sendFriendList(String recipientUserName) {
		try {
			Vector v = getFriends(recipientUserName);
			if (v != null) {
				if (verbose)
					System.out.println("Send Friend List");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// The friend count is a single byte; only its low 8 bits are written.
				dos.write(v.size());
				for (int i = 0; i < v.size(); i++) {
					Moderator p = (Moderator) v.elementAt(i);
					byte[] b = p.getName().getBytes();
					dos.writeInt(b.length);
					dos.write(b);
					b = getDisplayName(p).getBytes();
					dos.writeInt(b.length);
					dos.write(b);
					// Friends without a token are reported with status 1 whatever their stored
					// status.
					dos.write(nameToToken.containsKey(p.getName()) ? p.getStatus() : 1);
				}
				dos.close();
				sendToUser(recipientUserName, 2, baos.toByteArray());
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	private void sendAccountInfo(String recipientName, String senderName, String displayName, String originName, String message) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			byte[] b = senderName.getBytes();
			// The three name fields use a one-byte length prefix while the message body uses a
			// 4-byte length.
			dos.write(b.length);
			dos.write(b);
			b = displayName.getBytes();
			dos.write(b.length);
			dos.write(b);
			b = originName.getBytes();
			dos.write(b.length);
			dos.write(b);

			b = message.getBytes();
			dos.writeInt(b.length);
			dos.write(b);

			dos.flush();
			dos.close();

			sendToUser(recipientName, 7, baos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void registerDownlink(Downlink link) {
		String userName = (String) tokenToName.get(new String(link.data));
		// An unknown token gets its link closed and nothing is stored.
		if (userName == null) {
			link.close();
			return;
		}
		// The link must be stored before setStatus and sendFriendList, because a DownlinkWriter
		// looks the link up when it is built.
		downlinks.put(userName, link);
		setStatus(userName, 0);
		sendFriendList(userName);
	}

	public final void removeDownlink(byte[] data) {
		String userName;
		String token = new String(data);

		userName = (String) tokenToName.get(token);
		if (userName == null)
			return;

		tokenToName.remove(token);
		nameToToken.remove(userName);
		if (senderThreads.containsKey(userName))
			senderThreads.remove(userName);

		Downlink link = (Downlink) downlinks.get(userName);
		// Without a registered link the token is still dropped but no offline status is announced.
		if (link == null)
			return;
		downlinks.remove(userName);

		link.close();
		setStatus(userName, 1);
		if (verbose)
			System.out.println("removeDownlink Completed");
	}

	private void disconnect(String userName) {
		try {
			String token = (String) nameToToken.get(userName);
			tokenToName.remove(token);
			nameToToken.remove(userName);
			if (senderThreads.containsKey(userName))
				senderThreads.remove(userName);

			Downlink link = (Downlink) downlinks.get(userName);
			if (link == null)
				return;
			downlinks.remove(userName);

			DataOutputStream dos = link.output;
			// A type 11 frame with zero-length payload is written straight to the link, bypassing
			// the writer queue, before closing it.
			dos.writeByte(11);
			dos.writeInt(0);
			dos.flush();

			link.close();
			setStatus(userName, 1);
			if (verbose)
				System.out.println("send " + 11);
		} catch (Exception err) {
			// Failures here, including a failed write, are only printed in verbose mode.
			if (verbose)
				err.printStackTrace();
		}
	}

	// queues the message on the user's writer thread, starting a new one when none is running
	private void sendToUser(String userName, int type, byte[] data) {
		// Messages for names with no token are silently dropped.
		if (!nameToToken.containsKey(userName))
			return;
		synchronized (senderThreads) {
			DownlinkWriter writer = (DownlinkWriter) senderThreads.get(userName);
			if (writer == null) {
				writer = new DownlinkWriter(userName);
				// A writer is stopped at birth when the user has no downlink or no output stream;
				// the message is then dropped.
				if (writer.stopped)
					return;
				senderThreads.put(userName, writer);
				writer.enqueue(type, data);
				writer.start();
				return;
			}
			// enqueue fails once the writer has drained its queue and exited or hit a write error,
			// so a fresh writer and thread replace it.
			if (!writer.enqueue(type, data)) {
				senderThreads.remove(userName);
				writer = new DownlinkWriter(userName);
				if (writer.stopped)
					return;
				senderThreads.put(userName, writer);
				writer.enqueue(type, data);
				writer.start();
			}
		}
	}

	/**
	 * Sends a type 255 frame with an empty payload to every user holding a token.
	 */
	public final void sendToAll() throws IOException {
		byte[] b = new byte[0];
		for (Enumeration userNames = tokenToName.elements(); userNames.hasMoreElements();) {
			String s = (String) userNames.nextElement();
			sendToUser(s, 255, b);
		}
	}

	private static String getDisplayName(Moderator p) {
		try {
			if (SystemManager.getDefaultInstance().useAD)
				return p.getDisplayName();
			// Without useAD the stored ISO8859_1 bytes are reread as UTF-8; on any error the raw
			// name is returned.
			return new String(p.getDisplayName().getBytes("ISO8859_1"), "UTF-8");
		} catch (Exception err) {
			return p.getDisplayName();
		}
	}

	private static final class PendingMessage {
		public int type;
		public byte[] payload;
	}

	/**
	 * Writes queued frames for one user on its own thread and ends as soon as the queue is empty,
	 * so each burst of messages may start a new writer.
	 */
	private final class DownlinkWriter extends Thread {
		public boolean stopped = false;
		public Vector queue = new Vector();
		public DataOutputStream output;
		public Downlink downlink;

		DownlinkWriter(String userName) {
			this.downlink = (Downlink) downlinks.get(userName);
			if (downlink == null) {
				this.stopped = true;
				return;
			}
			this.output = this.downlink.output;
			if (output == null)
				this.stopped = true;
			else
				this.stopped = false;
		}

		public final boolean enqueue(int type, byte[] data) {
			synchronized (queue) {
				if (stopped)
					return false;
				PendingMessage msg = new PendingMessage();
				msg.type = type;
				msg.payload = data;
				queue.addElement(msg);
			}
			return true;
		}

		@Override
		public final void run() {
			while (true) {
				PendingMessage msg = null;
				synchronized (queue) {
					if (queue.size() == 0) {
						// stopped is set under the queue lock so any later enqueue sees it and
						// returns false instead of queuing a message no thread would send.
						stopped = true;
						return;
					}
					// Messages are taken oldest first, keeping the order in which sendToUser
					// queued them.
					msg = (PendingMessage) queue.elementAt(0);
					queue.removeElementAt(0);
				}
				try {
					writeMessage(msg);
				} catch (Exception err) {
					stopped = true;
					// A write failure tears the whole session down through removeDownlink,
					// announcing the user offline.
					removeDownlink(downlink.data);
					return;
				}
			}
		}

		private void writeMessage(PendingMessage msg) throws Exception {
			output.writeByte(msg.type);
			output.writeInt(msg.payload.length);
			output.write(msg.payload, 0, msg.payload.length);
			output.flush();
			if (verbose)
				System.out.println("Sent sendIMMessage Out");
		}
	}
}
