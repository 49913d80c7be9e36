/*
 * Serves the conference rooms. processRequest sends each client request, by its type code, to a
 * handler that changes the room and tells the other members through broadcastExcept, or one member
 * through sendToUser. A direct member gets a control message on its downlink. A member behind a
 * gateway is reached through a serialized gateway packet queued on that gateway's connection,
 * picked by the high byte of the member's temporary id. Registry, gateway table, license limits
 * and retry tokens are static and shared by every instance. roomManager and gatewayTable must be
 * set through their setters before requests arrive.
 */
package unnamed;

import com.ixberel.jni.tcon.TCon;
import com.ixberel.wpcommon.Answer;
import com.ixberel.wpcommon.FileInfo;
import com.ixberel.wpcommon.MemberRequest;
import com.ixberel.wpcommon.MembershipRequest;
import com.ixberel.wpcommon.MessageRequest;
import com.ixberel.wpcommon.PollingRequest;
import com.ixberel.wpcommon.PresentRequest;
import com.ixberel.wpcommon.PresentResponse;
import com.ixberel.wpcommon.PrivateMessageRequest;
import com.ixberel.wpcommon.Question;
import com.ixberel.wpcommon.RemoteControlRequest;
import com.ixberel.wpcommon.RemoteControlResponse;
import com.ixberel.wps.Conference;
import com.ixberel.wps.DownLinkEvent;
import com.ixberel.wps.SystemManager;
import com.ixberel.wps.ft.FileReceiverEvent;
import com.ixberel.wps.gateway.GWPacket;
import com.ixberel.wpsapi.DummySystemMonitor;
import com.ixberel.wpsapi.ISystemMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class RoomServer implements CommandHandler,
		DownLinkListener {

	public static RoomRegistry roomManager;
	public static AclManager hostValidator;
	/**
	 * Set by joinRoom once the expiry has passed; while it is true, every join is refused.
	 */
	public static boolean licenseExpired;
	public static SessionRegistry gatewayTable;

	/**
	 * Filled by the constructor; joins and leaves are reported to it.
	 */
	public static ISystemMonitor systemMonitor;

	/**
	 * Bound on active rooms. A join is refused only when the active count already exceeds it.
	 */
	public static int licenseLimit;
	/**
	 * A join is refused once the user count reaches this value, so at most this many users are
	 * admitted.
	 */
	public static int seatLimit;

	/**
	 * Epoch milliseconds, compared with the system clock; zero turns the expiry check off.
	 */
	public static long licenseExpiry;

	public static RoomServer instance;
	
	/**
	 * Held for the whole of each broadcastExcept, so two broadcasts never write at the same time.
	 */
	public static Object membershipLock = new Object();

	/**
	 * Tokens from createRetryToken, stored as both key and value. joinRoom removes a token when it
	 * is used.
	 */
	public static Hashtable retryTokens;

	static {
		// Runs once when the class loads, after the field initializers above. membershipLock is
		// then replaced by a fresh object.
		Branding.setProductName(PropLoader.getName());
		PropLoader.getEMeetingName();
		licenseExpired = false;
		systemMonitor = null;
		licenseLimit = 10000;
		seatLimit = 6000;
		licenseExpiry = 0;
		instance = null;
		membershipLock = new Object();
		// retryTokens is created only here, so it exists before any join or token request.
		retryTokens = new Hashtable();
	}

	public RoomServer() {

		loadSystemMonitor();
	}

	/**
	 * Loads the system settings, then creates the configured monitor class by name through its
	 * no-argument constructor. Any failure in the lookup or the creation, a null or unknown class
	 * name included, falls back to a DummySystemMonitor.
	 */
	private static void loadSystemMonitor() {
		String className;
		SystemManager sm = new SystemManager();
		sm.load();
		className = sm.getSystemMonitor();
		try {
			// Load class up
			systemMonitor = (ISystemMonitor) Class.forName(className)
					.newInstance();
		} catch (Exception e) {
			systemMonitor = new DummySystemMonitor();
		}
	}

	/**
	 * The instance is created on the first call, and its constructor loads the system monitor.
	 */
	public static RoomServer getInstance() {
		if (instance == null)
			instance = new RoomServer();
		return instance;
	}

	/**
	 * Request factories keyed by application name, filled by registerApplication and read by
	 * joinRoom.
	 */
	public Hashtable applications = new Hashtable();

	public TCon groupRegistry;

	/**
	 * Wraps the group, the control value and the member's user in a membership request and sends
	 * it to that member alone as type 117. An IOException is only printed.
	 */
	public static void sendMembershipRequest(ConferenceRoom room, UserSlot m,
			String group, String control) {
		MembershipRequest mr;
		try {
			mr = new MembershipRequest(group, control, m.user);
			sendToUser(room, m.user.getKey(), 117, mr);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes a member and tells the others: type 16 with the user, then type 6 for each of the
	 * nine presentation slots, 0 to 8, that the user held. Then comes rememberAndRemove, the
	 * member list broadcast, and the monitor and log entries. The key "dummy" excludes only a
	 * member with that exact key, so these broadcasts in effect reach the whole room.
	 */
	public static void removeUser(ConferenceRoom room, UserSlot m) {
		int i;
		UserData w;
		String strKey = m.getUserKey();

		// Any exception stops the remaining steps and is swallowed, so the monitor and the log may
		// be skipped.
		try {
			// Remove user from memebrship (don't change version)
			broadcastExcept(room, "dummy", 16, m.user);
			// Remove the user from presentation list
			for (i = 0; i <= 8; i++) {
				w = room.getSlot(i);
				if (w == null)
					continue;
				if (strKey.equals(w.user.getKey())) {
					room.setSlot(i, null);
					broadcastExcept(room, "dummy", 6,
							new PresentResponse(i, w.user, w.payload));

				}
			}
			// Remove user from the user list
			room.rememberAndRemove(strKey);
			// only users connected directly (not through a gateway) trigger a membership update
			if ((m.user.tmpID & 0xff00) == 0)
				broadcastExcept(room, strKey, 3,
						buildMemberList(room.getUsers()));

			systemMonitor.userLeft(room.conferenceId, m.user.getUsername(),
					m.user.getIP());
			writeLog("action=leave room=" + room.conferenceId + " user="
					+ m.user.getUsername());
		} catch (Exception e) {
		}
	}

	/**
	 * Takes the room out of the registry first; a null result means there is no such room and
	 * nothing is done. Each member gets type 16 from a clone of the user list, so a send that
	 * changes the room's list does not disturb the loop. A failure for one member is printed and
	 * the loop goes on.
	 */
	public static void closeRoom(String strKey) {
		ConferenceRoom room = roomManager.removeRoom(strKey);
		if (room != null) {
			int i;
			UserSlot m;
			Vector list = (Vector) room.getUsers().clone();
			for (i = 0; i < list.size(); i++) {
				m = (UserSlot) list.elementAt(i);
				strKey = m.getUserKey();

				try {
					sendToUser(room, m.user.getKey(), 16,
							m.user);
					systemMonitor.userLeft(room.conferenceId,
							m.user.getUsername(), m.user.getIP());
					writeLog("action=leave room=" + room.conferenceId + " user="
							+ m.user.getUsername());
				} catch (Exception ue) {
					ue.printStackTrace();
				}
			}
			room.setRecording(true);
		}
	}

	public static Vector getRoomSummaries() {
		return roomManager.listRoomSummaries();
	}

	/**
	 * joinRoom looks up a factory by the first two characters of the conference id, so only a
	 * two-character name can ever match. Registering a name again replaces its factory.
	 */
	public final void registerApplication(String application,
			RequestFactory callback) {
		applications.put(application, callback);
	}

	/**
	 * Assigns the static field, so the registry is shared by every instance.
	 */
	public final void setRoomManager(RoomRegistry roomManager) {
		this.roomManager = roomManager;
	}

	public final void setHostValidator(AclManager hostValidator) {
		this.hostValidator = hostValidator;
	}

	public final void setGatewayTable(SessionRegistry gatewayTable) {
		this.gatewayTable = gatewayTable;
	}

	/**
	 * Sends one message to every member except the one whose key is strKey. In an active room the
	 * message is first recorded with a timestamp if the room gives a record stream. Direct members
	 * get a control message on their downlink, and members without a downlink are skipped. Then
	 * each distinct gateway id from getUserKeys gets one packet carrying the sender's temporary
	 * id, or 0 when strKey matches no member.
	 */
	private static void broadcastExcept(ConferenceRoom room, String strKey,
			int type, Object obj) throws IOException {
		synchronized (membershipLock) {
			int i, size;
			DownLinkSender downlink;
			DataOutputStream out;
			Vector list;
			UserSlot m;
			String key;
	
			if (room.active){
				out = room.openRecordStream();
				if (out != null) {
					SessionRecorder.writeObjectPacket(out, System.currentTimeMillis(), type, obj);
				}
			}
			short senderId = 0;
			Short gwid;
			Hashtable gateways;
			SubscriptionSet gw;
			m = room.getUserByKey(strKey);
			if (m != null)
				senderId = m.user.getTmpID();
			gateways = new Hashtable();
			list = room.getUsers();
			size = list.size();
			for (i = 0; i < size; i++) {
				m = (UserSlot) list.elementAt(i);
				key = m.getUserKey();
				if (key.equals(strKey))
					continue;
				downlink = room.getParticipantByKey(key);
				if (downlink == null)
					continue;
				
				downlink.dispatch(new ControlMessage(type, obj));
			}
			list = room.getUserKeys();
	
			size = list.size();
			for (i = 0; i < size; i++) {
				gwid = (Short) list.elementAt(i);
				// The local table makes sure a gateway gets the packet once, even if its id
				// appears more than once in the list.
				if (gateways.containsKey(gwid))
					continue;
				gw = gatewayTable.getById(gwid);
				if (gw == null)
					continue; // the gateway has gone
				gateways.put(gwid, gw);
				gw.connection.enqueue(buildGatewayPacket((byte) 0, 
						room.serverId.shortValue(), senderId, 
						type, obj));
			}
		}
	}

	/**
	 * Routes by temporary id. Below 0x100 the member is direct and gets the message on its
	 * downlink. Otherwise the high byte names the gateway: tmpid 0x0305 gives gateway id 0x0300,
	 * and a type 1 packet addressed to 0x0305 is queued there. A missing member, downlink or
	 * gateway makes the call return silently.
	 */
	private static void sendToUser(ConferenceRoom room, String strKey, int type,
			Object obj) throws IOException {
		DownLinkSender downlink;

		UserSlot m = room.getUserByKey(strKey);
		if (m == null)
			return; // the user has left
		short tmpid = m.user.getTmpID();
		if (tmpid < 0x100) {
			downlink = room.getParticipantByKey(strKey);
			if (downlink == null)
				return;
			downlink.dispatch(new ControlMessage(type, obj));
			return;
		}

		Short gwid = new Short((short) (tmpid & 0xff00));
		SubscriptionSet gw = gatewayTable.getById(gwid);
		if (gw == null)
			return;
		gw.connection.enqueue(buildGatewayPacket((byte) 1, room.serverId
				.shortValue(), tmpid, type, obj));
	}

	/**
	 * A gateway member's refusal goes to its gateway as a notice. A direct member gets type 9 with
	 * the reason on its downlink, or nothing if it has no downlink.
	 */
	private void sendRejection(SubscriptionSet gw, ConferenceRoom room,
			String strKey, String msg) throws IOException {
		if (gw != null) {
			sendGatewayNotice(gw, room, strKey, msg);
			return;
		}
		DownLinkSender downlink;
		downlink = room.getParticipantByKey(strKey);
		if (downlink != null) {
			downlink.dispatch(new ControlMessage(9, msg));
		}
	}

	// each member entry of a gateway packs the group id in the high 16 bits
	// and the user id in the low 16 bits
	public static void removeGatewayUsers(SubscriptionSet gw) {
		int i;
		short userid;
		short gid;
		ConferenceRoom room;
		String strKey;

		// Example: the entry 0x00030012 gives group 3 and user 0x12. The room with id 3 is looked
		// up, and the member with that temporary id is removed through the room's own removeUser,
		// not through this class's removeUser with its broadcasts.
		Enumeration list = gw.getMembers();
		while (list.hasMoreElements()) {
			i = ((Integer) list.nextElement()).intValue();
			gid = (short) (i >> 16);
			userid = (short) (i & 0xffff);
			room = roomManager.getRoomById(gid);
			strKey = room.getUserByTmpId(userid).getUserKey();
			room.removeUser(strKey);
		}

	}

	/**
	 * Queues a type 2 packet with the conference id and the member key when the gateway has a
	 * connection. In every case it adds the pair of the room's server id and the member's
	 * temporary id to the gateway's member set.
	 */
	private static void notifyGatewayJoin(SubscriptionSet gw,
			ConferenceRoom room, UserSlot m) {
		GatewayConnection connection = gw.connection;
		if (connection != null) {
			Vector v = new Vector();
			v.addElement(room.conferenceId);
			v.addElement(m.getUserKey());
			connection.enqueue(buildGatewayPacket((byte) 2, room.serverId
					.shortValue(), m.user.getTmpID(), 0, v));
		}
		gw.addMember(room.serverId.shortValue(), m.user.getTmpID());
	}

	/**
	 * Same as the join notice, with a type 3 packet and no payload. The pair is dropped from the
	 * member set even when there is no connection.
	 */
	private static void notifyGatewayLeave(SubscriptionSet gw,
			ConferenceRoom room, UserSlot m) {
		GatewayConnection connection = gw.connection;
		if (connection != null) {
			connection.enqueue(buildGatewayPacket((byte) 3, room.serverId
					.shortValue(), m.user.getTmpID(), 0, null));

		}
		gw.removeMember(room.serverId.shortValue(), m.user.getTmpID());
	}

	/**
	 * Type 4 packet with the conference id, the key and the reason, and with group and user both
	 * 0. Without a connection nothing is sent.
	 */
	private static void sendGatewayNotice(SubscriptionSet gw,
			ConferenceRoom room, String ids, String msg) {
		GatewayConnection connection;
		Vector v;

		connection = gw.connection;
		if (connection != null) {
			v = new Vector();
			v.addElement(room.conferenceId);
			v.addElement(ids);
			v.addElement(msg);
			(connection).enqueue(buildGatewayPacket((byte) 4, (short) 0,
					(short) 0, 0, v));
		}
	}

	/**
	 * Every packet has type -2 and carries the message type in para, cut down to a short. A
	 * non-null object is Java-serialized into data, with len set to its byte count. A null object
	 * gives len 0 and no data. If serialization fails, the stack trace is printed and null is
	 * returned.
	 */
	private static GWPacket buildGatewayPacket(byte gwtype, short gwgroup,
			short gwuser, int type, Object obj) {
		ByteArrayOutputStream out;
		ObjectOutputStream obj_out;

		try {
			GWPacket gwp = new GWPacket();
			gwp.gwtype = gwtype;
			gwp.gwgroup = gwgroup;
			gwp.gwuser = gwuser;
			gwp.type = -2;
			gwp.para = (short) type;
			if (obj != null) {
				out = new ByteArrayOutputStream();
				obj_out = new ObjectOutputStream(out);
				obj_out.writeObject(obj);
				obj_out.close();
				byte[] barray = out.toByteArray();
				gwp.len = barray.length;
				gwp.data = barray;
			} else {
				gwp.len = 0;
				gwp.data = null;
			}

			return gwp;

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Wraps the object as a control message and writes it with the downlink sender's static
	 * writer.
	 */
	private static void writeMessage(int type, Object obj, DataOutputStream output)
			throws IOException {
		ControlMessage msg = new ControlMessage(type, obj);
		DownLinkSender.writeMessage(output, msg);
	}

	/**
	 * Only query type 20 is answered; any other type gets no reply.
	 */
	public final void handleHostQuery(String command, int type, Object req,
			Socket socket, DataOutputStream output) throws IOException {
		switch (type) {
		case 20:
			replyHostAddress(socket, (String) req, output);
			return;
		}

	}

	private void replyHostAddress(Socket socket, String previous,
			DataOutputStream output) throws IOException {
		String address = socket.getInetAddress().getHostAddress();
		if (address.equals("127.0.0.1"))
			address = previous;
		writeMessage(1, address, output);
	}

	/**
	 * Object-protocol framing: one type byte, then the serialized object, flushed at once.
	 */
	private static void writeObjectMessage(int type, Object obj,
			ObjectOutputStream output) throws IOException {
		output.writeByte(type);
		output.writeObject(obj);
		output.flush();
	}

	/**
	 * Same as handleHostQuery, for clients on the object protocol.
	 */
	public final void handleHostQueryObject(String command, int type,
			Object req, Socket socket, ObjectOutputStream output)
			throws IOException {
		switch (type) {
		case 20:
			replyHostAddressObject(socket, (String) req, output);
			return;
		}

	}

	private void replyHostAddressObject(Socket socket, String previous,
			ObjectOutputStream output) throws IOException {
		String address = socket.getInetAddress().getHostAddress();
		if (address.equals("127.0.0.1"))
			address = previous;
		writeObjectMessage(1, address, output);
	}

	/**
	 * Entry point for direct clients; gw null marks the request as not coming through a gateway.
	 */
	public final void processCommand(ConferenceRoom room, String strKey,
			int type, Object request, Socket socket) throws IOException {
		processRequest(room, strKey, type, request, socket, null);

	}

	/**
	 * Each request is cast to the class its type code expects, so a mismatched object throws
	 * ClassCastException to the caller. Type 34 and unknown codes are ignored.
	 */
	public final void processRequest(ConferenceRoom room, String strKey, int type,
			Object request, Socket socket, SubscriptionSet gw)
			throws IOException {
		switch (type) {
		case 21:
			joinRoom(room, strKey, socket, gw, (MembershipRequest) request);
			break;
		case 22:
			leaveRoom(room, strKey, gw, (MembershipRequest) request);
			break;
		case 23:
			pollUpdates(room, strKey, (PollingRequest) request);
			break;
		case 24:
			postMessage(room, strKey, (MessageRequest) request);
			break;
		case 33:
			sendPrivateMessage(room, (PrivateMessageRequest) request);
			break;

		case 25:
			startPresentation(room, strKey, (PresentRequest) request);
			break;
		case 26:
			endPresentation(room, strKey, (PresentRequest) request);
			break;

		case 34:
			break;
		case 28:
			beginRemoteControl(room, strKey, (RemoteControlRequest) request);
			break;
		case 29:
			endRemoteControl(room, strKey, (RemoteControlRequest) request);
			break;

			// moderator functions
		case 31:
			assignChairman(room, strKey, (MemberRequest) request);
			break;
		case 30:
			kickMember(room, strKey, (MemberRequest) request);
			break;
		case 32:
			lockRoom(room, strKey);
			break;
		case 47:
			unlockRoom(room, strKey);
			break;

		case 41:
			updateState(room, (byte[]) (request));
			break;
		case 27:
			refreshUserInfo(room, (MembershipRequest) request);
			break;
		case 40:
			updateCap(room, (byte[]) (request));
			break;
		case 42:
			setConfPerfData(room, (Vector) request);
			break;
		case 43:
			postQuestion(room, strKey, (Question) request);
			break;
		case 44:
			postAnswer(room, strKey, (Answer) request);
			break;
		case 45:
			applyCapabilityBits(room, (Integer) request);
			break;
		case 46:
			forwardMembership(room, (MembershipRequest) request);
			break;

		// FILE
		case 48:
			sendFile(room, strKey, (FileInfo) request);
			break;
		case 49:
			deleteFile(room, (String) request);
			break;
		case 50:
			sendFileList(room);
			break;
		case 51:
			sendNotice(room, strKey, (String) request);
			break;

		case 52:
			setWhiteboardPages(room, (Vector) request);
			break;
		case 53:
			setWhiteboardIndex(room, (Integer) request);
			break;
		case 54:
			setSharedSlideIndex(room, (Integer) request);
		}
	}

	/**
	 * Stored only, and handed to each newcomer by joinRoom as WBPages. The static synchronized
	 * methods lock the class object, while instance ones such as joinRoom lock the RoomServer, so
	 * the two groups do not exclude each other.
	 */
	private synchronized static void setWhiteboardPages(ConferenceRoom room,
			Vector v) throws IOException {
		room.pending = v;
	}

	/**
	 * Kept for joinRoom's WBIndex entry; nothing is broadcast.
	 */
	private synchronized static void setWhiteboardIndex(ConferenceRoom room,
			Integer i) throws IOException {
		room.fileCount = i;
	}

	/**
	 * Kept for joinRoom's SSIndex entry; nothing is broadcast.
	 */
	private synchronized static void setSharedSlideIndex(ConferenceRoom room,
			Integer i) throws IOException {
		room.eventCount = i;
	}

	/**
	 * The payload is a UTF key followed by an int. The member's slot takes the int, which
	 * buildCapList later reports, and the raw bytes go unchanged to everyone as type 110. An
	 * unknown key changes and sends nothing.
	 */
	private synchronized static void updateCap(ConferenceRoom room, byte[] arr)
			throws IOException {
		int s;
		UserSlot m;
		DataInputStream input;
		ByteArrayInputStream des_bas;

		des_bas = new ByteArrayInputStream(arr);
		input = new DataInputStream(des_bas);
		String str = input.readUTF();
		s = input.readInt();
		input.close();

		m = room.getUserByKey(str);
		if (m != null) {
			m.slot = s;
			broadcastExcept(room, "dummy", 110, arr);

		}
	}

	/**
	 * Same layout as in updateCap. The int becomes the member's state, reported by buildStateList,
	 * and the bytes go out as type 112.
	 */
	private synchronized static void updateState(ConferenceRoom room, byte[] arr)
			throws IOException {
		int s;
		UserSlot m;
		DataInputStream input;
		ByteArrayInputStream des_bas;

		des_bas = new ByteArrayInputStream(arr);
		input = new DataInputStream(des_bas);
		String str = input.readUTF();
		s = input.readInt();
		input.close();

		m = room.getUserByKey(str);
		if (m != null) {
			m.state = s;
			broadcastExcept(room, "dummy", 112, arr);
		}

	}

	/**
	 * Delivers the request to the member named by its own user key as type 117, the code
	 * sendMembershipRequest also uses.
	 */
	private synchronized static void forwardMembership(ConferenceRoom room,
			MembershipRequest msg) throws IOException {
		sendToUser(room, msg.userInfo.getKey(), 117, msg);

	}

	/**
	 * Splits the configured list on commas and spaces and drops empty pieces, so "a.example,
	 * b.example" gives two entries. An empty list, or a first entry of ALL in any case, turns off
	 * the token checks.
	 */
	public static Vector getAllowedDomains() {
		SystemManager sm;
		String domains;
		StringTokenizer st;
		Vector v = new Vector();

		sm = SystemManager.getDefaultInstance();
		domains = sm.getAllowedDomain();
		st = new StringTokenizer(domains, ", ");
		while (st.hasMoreTokens()) {
			v.addElement(st.nextToken());
		}
		return v;
	}

	/**
	 * Returns "S" followed by a random number below one million. The token is recorded only under
	 * the condition in which joinRoom demands one: a domain list whose first entry is not ALL.
	 */
	public static String createRetryToken() {
		String s;
		Vector v;

		s = "S" + new SecureRandom().nextInt(1000000);
		v = getAllowedDomains();
		if ((v.size() > 0) && !"ALL".equalsIgnoreCase((String) v.elementAt(0)))
			retryTokens.put(s, s);
		return s;
	}

	/**
	 * Admits a member only after every check passes, in this order: retry token, recent removal,
	 * duplicate name, address permissions, license expiry, seat limit, room limit and the
	 * application's handler. It then adds the member, sends it a type 8 welcome table and the
	 * current presentations, and tells the others.
	 */
	private synchronized void joinRoom(ConferenceRoom room, String strKey,
			Socket socket, SubscriptionSet gw, MembershipRequest mr)
			throws IOException {

		int i, cap, perm;

		Conference conf;
		Vector v;

		v = getAllowedDomains();
		if ((v.size() > 0) && !"ALL".equalsIgnoreCase((String) v.elementAt(0))) {
			if (mr.helpInfo == null) {
				sendRejection(gw, room, strKey, "no retry");
				return;
			}
			// each join spends a token that a launch answer issued
			if (!retryTokens.containsKey(mr.helpInfo)) {
				// Someone trying to join without StWps cookie
				sendRejection(gw, room, strKey, "no retry");
				return;
			}
			// A second join with the same token then fails the check above and is refused as no
			// retry.
			retryTokens.remove(mr.helpInfo);
		}

		// recreate room
		if (room == null) {
			room = roomManager.openRoom(mr.group);
		}
		// if userkey==null then pull it out from request object
		if (strKey == null)
			strKey = mr.userInfo.getKey();

		// Deny the client if he/she was just kicked off
		if (room.wasRecentlyRemoved(strKey)) {
			sendRejection(gw, room, strKey, "kicked");
			return;
		}

		// Remove duplicate user
		UserSlot m = room.findUserByName(mr.userInfo.getUsername());
		// The same name from the same IP counts as a reconnect. The old entry is dropped, with the
		// notices removeUser also sends, before the new one is added. The same name from another
		// IP is refused.
		if (m != null) {
			if (m.user.getIP().equals(mr.userInfo.getIP())) {
				String memberKey = m.user.getKey();
				// Remove the user from presentation list
				try {
					int slot;
					broadcastExcept(room, "dummy", 16, m.user);
					for (slot = 0; slot <= 8; slot++) {
						UserData us = room.getSlot(slot);
						if (us == null)
							continue;
						if (memberKey.equals(us.user.getKey())) {
							room.setSlot(slot, null);
							broadcastExcept(room, "dummy", 6,
									new PresentResponse(slot, us.user,
											us.payload));
						}
					}
				} catch (Exception e) {
				}
				room.removeUser(memberKey);
			} else {
				sendRejection(gw, room, strKey, "duplicate name");
				return;
			}
		}
		// An evaluation result of 1 means refusal. The raw permission bits are kept and narrowed
		// below into the member's capability.
		perm = AclManager.getPermissions(socket.getInetAddress().getHostAddress(),
				"dummy");
		if (AclManager.evaluatePermissions(perm) == 1) {
			sendRejection(gw, room, strKey, "no retry");
			return;
		}

		if (licenseExpired == true) {
			sendRejection(gw, room, strKey, "license expired");
			return;
		}

		// check expiry and seat limit
		if (licenseExpiry != 0) {
			// Either the client's reported time or the server clock passing the expiry ends the
			// license for all later joins, not only this one.
			if (licenseExpiry < mr.userInfo.getTime()
					|| licenseExpiry < System.currentTimeMillis()) {
				licenseExpired = true;
				sendRejection(gw, room, strKey, "license expired");
				return;
			}
		}
		// With seatLimit 6000 and 6000 users already counted, the join is refused; at 5999 it goes
		// on.
		if (seatLimit <= roomManager.countUsers()) {
			sendRejection(gw, room, strKey, "seat limit exceeded");
			return;
		}

		// The test is strict: with licenseLimit 10000, 10000 active rooms still admit a member,
		// and 10001 do not.
		if (licenseLimit < roomManager.countActiveRooms()) {
			sendRejection(gw, room, strKey, "license limit exceeded");
			return;
		}

		// create conference object for the new user through the application
		// named by the first two characters of the conference id;
		// if any error then deny the new user
		ConferenceHolder ch = null;
		// A conference id shorter than two characters throws StringIndexOutOfBoundsException here.
		String confName = room.conferenceId.substring(0, 2);
		RequestFactory rf = (RequestFactory) applications.get(confName);
		if (rf == null) {
			sendRejection(gw, room, strKey, "Unknow application");
			return;
		}
		ServiceRegistry.getInstance().lookup(confName);
		ch = rf.createHandler(roomManager, room, strKey, mr);
		// The handler signals refusal by leaving conference null, and its reason is passed on to
		// the client.
		if (ch.conference == null) {
			sendRejection(gw, room, strKey, ch.reason);
			return;

		}
		conf = ch.conference;
				
		room.setConference(conf);
		// A non-empty access code also registers the room under that code in the group registry;
		// leaveRoom removes it when the room empties.
		room.statusCode = conf.getAccessCode();
		if (conf.getAccessCode().length() != 0)
			groupRegistry.putGroup(room.statusCode, room);
		
		// cap starts as the low twelve bits. TRAINING narrows perm to the protocol version bits
		// plus 0x40 and 0x200, and TRAINING2 and TRAINING3 to the version bits alone. AUDIOCHAT
		// and AUDIOPUSH replace cap with 0x40 or 0x60 plus those bits. Then cap is masked by the
		// conference cap and perm by cap: conference cap 0x0f0 and perm 0x3ff give 0x0f0 for both.
		cap = 0x00000fff;
		if ("TRAINING".equals(conf.getConfType())) {
			perm &= (IpUtil.getProtocolVersion() | 0x40 | 0x200);

		} else if ("TRAINING2".equals(conf.getConfType())
				|| "TRAINING3".equals(conf.getConfType())) {
			perm &= (IpUtil.getProtocolVersion());

		} else if ("AUDIOCHAT".equals(conf.getConfType())) {
			cap = 0x40 | IpUtil.getProtocolVersion();
		} else if ("AUDIOPUSH".equals(conf.getConfType())) {
			cap = 0x60 | IpUtil.getProtocolVersion();
		}

		cap = cap & conf.getCap();
		perm = perm & cap;

		// 0x800 ^ 0xffffffff is every bit except 0x800, so a scheduled conference clears only that
		// permission bit.
		if (conf.getType().equalsIgnoreCase("SCHEDULED"))
			perm = perm & (0x800 ^ 0xffffffff);

		m = new UserSlot(mr.userInfo, perm);

		// Gateway members are added with the gateway's sequence number and announced to it; direct
		// members are added with 0.
		if (gw != null) {
			// GW users
			room.addUser(m, gw.sequence);
			notifyGatewayJoin(gw, room, m);
		} else {
			room.addUser(m, (short) 0);
		}

		// The type 8 welcome table holds the fixed version 800, the conference settings,
		// whiteboard and slide state, the member, capability and state lists, and chat messages
		// from version 0. It also holds questions, files, the room's server id and, under cap, the
		// member's final permission bits.
		Hashtable ht = new Hashtable();
		ht.put("version", new Integer(800));// Hardcoded version number
		ht.put("custom", PropLoader.getName());
		ht.put("userInfo", mr.userInfo);
		ht.put("sharedFolderSize", new Long(conf.getSharedFolderSize()));
		// An empty topic falls back to the conference name.
		if (conf.getTopic().length() == 0) {
			ht.put("desc", conf.getName());
		} else {
			ht.put("desc", conf.getTopic());
		}

		ht.put("homePage", conf.getHomePage());
		ht.put("confType", conf.getConfType());
		ht.put("confCap", new Integer(cap));
		ht.put("mod", conf.getMOD());

		ht.put("chairman", "moderator");
		ht.put("chairmanPassword", conf.getPpassword());
		ht.put("audioBuffer", new Integer(conf.getAudioBuffer()));
		// An audio speed of GSM is sent to clients as NGSM; any other value passes unchanged.
		String as = conf.getAudioSpeed();
		if (as.equals("GSM"))
			as = "NGSM";
		ht.put("audioSpeed", as);
		ht.put("pushSpeed", new Integer(conf.getPushSpeed()));
		ht.put("shareSpeed", new Integer(conf.getShareSpeed()));
		ht.put("WBPages", room.pending);
		ht.put("WBIndex", room.fileCount);
		ht.put("SSIndex", room.eventCount);

		// The lists already include the new member, since addUser ran above.
		v = room.getUsers();
		ht.put("memberList", buildMemberList(v));
		ht.put("capList", buildCapList(v));
		ht.put("stateList", buildStateList(v));
		ht.put("messages", room.getMessagesSince(0));
		ht.put("questions", room.getQuestions());
		ht.put("fileList", room.listFiles());
		ht.put("gid", room.serverId); // server session id. group id.
		ht.put("plugins", conf.getPlugins());
		if (room.pendingList != null) {
			ht.put("confPerf", room.pendingList);
		}
		ht.put("cap", new Integer(perm));

		if (room.moderator != null) {
			ht.put("currentChairman", room.moderator);
		}

		sendToUser(room, strKey, 8, ht);

		// tell the new user about all current presentations
		for (i = 0; i <= 8; i++) {
			UserData us = room.getSlot(i);
			if (us == null)
				continue;
			sendToUser(room, strKey, 5, new PresentResponse(i,
					us.user, us.payload));
		}

		// Gateway joins skip the three list broadcasts, but every join sends the type 13
		// new-member message.
		if (gw == null) {
			broadcastExcept(room, strKey, 3, buildMemberList(v));
			broadcastExcept(room, strKey, 111, buildCapList(v));
			broadcastExcept(room, strKey, 113, buildStateList(v));
		}
		broadcastExcept(room, strKey, 13, mr.userInfo);

		systemMonitor.userJoined(mr.group, mr.userInfo.getUsername(), mr.userInfo.getIP());
		writeLog("action=enter room=" + mr.group + " user="+ mr.userInfo.getUsername());
	}

	/**
	 * Works on a clone, so the room's own list is untouched; each slot entry is replaced by its
	 * user data.
	 */
	private static Vector buildMemberList(Vector v) {
		int i, n;

		v = (Vector) v.clone();
		n = v.size();
		for (i = 0; i < n; i++) {
			v.setElementAt((((UserSlot) (v.elementAt(i)))).user, i);
		}
		return v;
	}

	/**
	 * A flat list of pairs, key then slot, such as [k1, 3, k2, 0] for two members.
	 */
	private static Vector buildCapList(Vector v) {
		int i, n;
		UserSlot us;
		Vector res;

		res = new Vector();
		n = v.size();
		for (i = 0; i < n; i++) {
			us = (UserSlot) v.elementAt(i);
			res.addElement(us.getUserKey());
			res.addElement(new Integer(us.slot));
		}
		return res;
	}

	/**
	 * Pairs of key and state, laid out as in buildCapList.
	 */
	private static Vector buildStateList(Vector v) {
		int i, n;
		UserSlot us;
		Vector res;

		res = new Vector();
		n = v.size();
		for (i = 0; i < n; i++) {
			us = (UserSlot) v.elementAt(i);
			res.addElement(us.getUserKey());
			res.addElement(new Integer(us.state));
		}
		return res;
	}

	/**
	 * Frees every presentation slot the member held and tells the others. Type 10 goes to the
	 * member before its removal, because sendToUser returns early for a member no longer in the
	 * room. The entry is fetched before removal so the gateway can be told which temporary id
	 * left. An empty room drops its access code from the group registry.
	 */
	private synchronized void leaveRoom(ConferenceRoom room, String strKey,
			SubscriptionSet gw, MembershipRequest mr) throws IOException {
		int i;
		UserSlot p;

		for (i = 0; i <= 8; i++) {
			UserData us = room.getSlot(i);
			if (us == null)
				continue;

			if (strKey.equals(us.user.getKey())) {
				room.setSlot(i, null);
				broadcastExcept(room, strKey, 6,
						new PresentResponse(i, us.user, us.payload));
			}

		}

		sendToUser(room, strKey, 10, "");

		p = room.getUserByKey(strKey); // for gatway.
		room.removeUser(strKey);

		if (room.hasUsers()) {

			if (gw == null)
				broadcastExcept(room, strKey, 3,
						buildMemberList(room.getUsers()));

		} else {
			// delete room
			groupRegistry.removeGroup(room.statusCode);
		}

		if (gw != null) {
			// GW users
			notifyGatewayLeave(gw, room, p);
		}

		systemMonitor.userLeft(mr.group, mr.userInfo.getUsername(), mr.userInfo.getIP());
		writeLog("action=leave room=" + mr.group + " user="+ mr.userInfo.getUsername());
	}

	///////// FILE BEGIN
	private static synchronized void sendFile(ConferenceRoom room, String strKey,
			FileInfo info) {
		// Queues the named file from the room's folder on the requester's downlink, after
		// FileNames.sanitizeName has processed the name. A missing file, or any error such as a
		// requester without a downlink, is ignored.
		try {

			File f = new File(room.filesPath, FileNames.sanitizeName(info.name));
			if (f.exists()) {
				DownLinkSender downlink = room.getParticipantByKey(strKey);
				downlink.queueFile(new FileRecord(info, f));
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The file list goes out as type 118 whether or not a file was deleted.
	 */
	private static synchronized void deleteFile(ConferenceRoom room, String name) {
		try {
			File f = new File(room.filesPath, FileNames.sanitizeName(name));
			if (f.exists()) {
				f.delete();
			}

			broadcastExcept(room, "dummy", 118, room.listFiles());
		} catch (Exception ex) {
		}
	}

	private static synchronized void sendFileList(ConferenceRoom room) {
		try {
			broadcastExcept(room, "dummy", 118, room.listFiles());
		} catch (Exception ex) {
		}
	}

	/**
	 * Everyone except the sender gets the text as type 119; errors are ignored.
	 */
	private static synchronized void sendNotice(ConferenceRoom room, String strKey,
			String text) {
		try {

			broadcastExcept(room, strKey, 119, text);
		} catch (Exception ex) {
		}
	}

	///////// FILE END

	// only what changed since the versions the client reports is sent again
	private synchronized void pollUpdates(ConferenceRoom room, String strKey,
			PollingRequest msg) throws IOException {

		int i;
		int opt;

		// Membership is compared for inequality, while messages and presentations use a less-than
		// test, so a client ahead on those gets nothing for them. Questions go out as type 70 on
		// every poll. When anything else was sent, the request comes back as type 7 with its
		// versions updated.
		room.touchUser(msg.userInfo);

		opt = 0;

		if (msg.membershipVer != room.membershipVersion) {

			Vector mem = room.getUsers();

			sendToUser(room, strKey, 3, buildMemberList(mem));
			sendToUser(room, strKey, 111, buildCapList(mem));
			sendToUser(room, strKey, 113, buildStateList(mem));
			msg.membershipVer = room.membershipVersion;
			opt = 1;
		}

		if (msg.messageVer < room.messageVersion) {

			// A client at message version 5 in a room at 8 gets the messages since 5, and its
			// version in the reply becomes 8.
			sendToUser(room, strKey, 4, room
					.getMessagesSince(msg.messageVer));
			msg.messageVer = room.messageVersion;
			opt = 1;
		}

		if (msg.presentVer < room.slotVersion) {
			for (i = 0; i <= 8; i++) {
				UserData us = room.getSlot(i);
				if (us == null)
					continue;

				sendToUser(room, strKey, 5, new PresentResponse(i,
						us.user, us.payload));
			}
			msg.presentVer = room.slotVersion;
			opt = 1;
		}

		sendToUser(room, strKey, 70, room.getQuestions());

		if (opt == 1)
			sendToUser(room, strKey, 7, msg);
	}

	/**
	 * Types C, U and S all reach everyone except the sender as type 4, but only C is also stored
	 * in the room, where joins and polls read it. Any other type is dropped.
	 */
	private static synchronized void postMessage(ConferenceRoom room, String strKey,
			MessageRequest mr) throws IOException {
		Vector list;
		switch (mr.msg.getType()) {
		case 'C':
			room.addMessage(mr.msg);
			// Send this message to all others
			list = new Vector();
			list.addElement(mr.msg);
			broadcastExcept(room, strKey, 4, list);
			break;
		case 'U':
			// Send this to users
			list = new Vector();
			list.addElement(mr.msg);
			broadcastExcept(room, strKey, 4, list);
			break;
		case 'S':
			// Send this to users
			list = new Vector();
			list.addElement(mr.msg);
			broadcastExcept(room, strKey, 4, list);
			break;
		default:
			return;

		}
	}

	/**
	 * Stored for joins, then sent to the others as type 71.
	 */
	private static synchronized void postQuestion(ConferenceRoom room,
			String str, Question q) throws IOException {
		room.addQuestion(q);
		broadcastExcept(room, str, 71, q);
	}

	/**
	 * Stored in the room, then sent to the others as type 72.
	 */
	private static synchronized void postAnswer(ConferenceRoom room, String str,
			Answer a) throws IOException {
		room.addAnswer(a);
		broadcastExcept(room, str, 72, a);
	}

	/**
	 * Types C, U and S go only to the peer, as type 19 in a one-element list, and are not stored.
	 */
	private static synchronized void sendPrivateMessage(ConferenceRoom room,
			PrivateMessageRequest pmr) throws IOException {
		Vector list;
		switch (pmr.msg.getType()) {
		case 'C':
			// Send this message to specific user
			list = new Vector();
			list.addElement(pmr.msg);
			sendToUser(room, pmr.peerID, 19, list);
			break;
		case 'U':
			// Send this to users
			list = new Vector();
			list.addElement(pmr.msg);
			sendToUser(room, pmr.peerID, 19, list);
			break;
		case 'S':
			// Send this to users
			list = new Vector();
			list.addElement(pmr.msg);
			sendToUser(room, pmr.peerID, 19, list);
			break;
		default:
			return;

		}
	}

	/**
	 * Each room has nine slots, 0 to 8. A free slot is taken: the requester gets type 12 and the
	 * others type 5. If the requester already holds the slot, only the type 12 reply is repeated.
	 * If someone else holds it, the requester gets type 11 with the holder's details.
	 */
	private synchronized void startPresentation(ConferenceRoom room,
			String strKey, PresentRequest pm) throws IOException {

		PresentResponse mr = null;

		UserData data = room.getSlot(pm.type);
		if (data == null) {
			data = new UserData(pm.userInfo, pm.context);
			mr = new PresentResponse(pm.type, data.user, data.payload);
			room.setSlot(pm.type, data);
			sendToUser(room, strKey, 12, mr);
			broadcastExcept(room, strKey, 5, mr);

		} else if (data.user.equals(pm.userInfo)) {
			mr = new PresentResponse(pm.type, data.user, data.payload);
			sendToUser(room, strKey, 12, mr);
		} else {
			mr = new PresentResponse(pm.type, data.user, data.payload);
			sendToUser(room, strKey, 11, mr);
		}

		// the description is built but not used
		("PRESENTATION type=" + pm.type + " user=" + strKey
				+ " conference=" + pm.group).toString();
	}

	/**
	 * Only the holder, compared by user equality, can free a slot. A request from anyone else, or
	 * for a free slot, does nothing.
	 */
	private synchronized void endPresentation(ConferenceRoom room, String strKey,
			PresentRequest pm) throws IOException {
		UserData data = room.getSlot(pm.type);
		PresentResponse mr = null;

		if (data != null) {
			if (pm.userInfo.equals(data.user)) {
				room.setSlot(pm.type, null);
				mr = new PresentResponse(pm.type, data.user, data.payload);
				broadcastExcept(room, "dummy", 6, mr);
			}
		}
		// the description is built but not used
		("PRESENTATION-END type=" + pm.type + " user=" + strKey
				+ " conference=" + pm.group).toString();
	}

	/**
	 * Tells the others the owner and the controller as type 14.
	 */
	private synchronized void beginRemoteControl(ConferenceRoom room,
			String strKey, RemoteControlRequest rcm) throws IOException {
		RemoteControlResponse res = new RemoteControlResponse(rcm.owner,
				rcm.controller);
		broadcastExcept(room, strKey, 14, res);
		// the description is built but not used
		("REMOTE_CONTROL_BEGIN user=" + strKey + " conference="
				+ rcm.group).toString();
	}

	/**
	 * Type 15 without a payload goes to everyone except the sender; applyCapabilityBits sends the
	 * same message.
	 */
	private synchronized void endRemoteControl(ConferenceRoom room,
			String strKey, RemoteControlRequest rcm) throws IOException {
		broadcastExcept(room, strKey, 15, null);
		// the description is built but not used
		("REMOTE_CONTROL_END user=" + strKey + " conference="
				+ rcm.group).toString();
	}

	/**
	 * The chairman is kept for joinRoom's currentChairman entry and sent to the others as type 17.
	 */
	private synchronized static void assignChairman(ConferenceRoom room,
			String strKey, MemberRequest mr) throws IOException {
		room.moderator = mr.userInfo;
		broadcastExcept(room, strKey, 17, mr.userInfo);
	}

	/**
	 * Like removeUser, but the requester is left out of the type 16 notice. Slots are cleared for
	 * everyone, and the new member list goes to all except the removed key.
	 */
	private synchronized static void kickMember(ConferenceRoom room,
			String strKey, MemberRequest mr) throws IOException {
		int i;
		String memberKey = mr.userInfo.getKey();

		broadcastExcept(room, strKey, 16, mr.userInfo);

		for (i = 0; i <= 8; i++) {
			UserData data = room.getSlot(i);
			if (data == null)
				continue;
			if (memberKey.equals(data.user.getKey())) {
				PresentResponse msg = new PresentResponse(i, data.user,
						data.payload);
				room.setSlot(i, null);
				broadcastExcept(room, "dummy", 6, msg);
			}
		}

		room.rememberAndRemove(memberKey);
		broadcastExcept(room, memberKey, 3, buildMemberList(room
				.getUsers()));

		systemMonitor.userLeft(mr.group, mr.userInfo.getUsername(), mr.userInfo.getIP());
		writeLog("action=leave room=" + mr.group + " user="+ mr.userInfo.getUsername());
	}

	/**
	 * Clears the room's stored messages and tells the others with an empty type 18 message.
	 */
	private synchronized static void lockRoom(ConferenceRoom room, String strKey)
			throws IOException {
		room.clearMessages();
		broadcastExcept(room, strKey, 18, "");
	}

	/**
	 * Clears the stored questions; the others get an empty type 73 message.
	 */
	private synchronized static void unlockRoom(ConferenceRoom room, String str)
			throws IOException {
		room.clearQuestions();
		broadcastExcept(room, str, 73, "");
	}

	private static synchronized void refreshUserInfo(ConferenceRoom room,
			MembershipRequest msg) throws IOException {
		room.updateUserInfo(msg.userInfo);
	}

	private static synchronized void setConfPerfData(ConferenceRoom room,
			Vector msg) throws IOException {
		// save away for late comers
		room.pendingList = msg;
		// The others get it at once as type 114, and a newcomer gets the stored copy as confPerf.
		broadcastExcept(room, "dummy", 114, msg);
	}

	/**
	 * Frees the slot and sends type 6 to everyone. The message carries the former holder, or null
	 * fields when the slot was already free.
	 */
	private static void clearPresentation(ConferenceRoom room, int slot)
			throws IOException {
		UserData data = room.getSlot(slot);
		room.setSlot(slot, null);
		broadcastExcept(room, "", 6,
				(data == null) ? new PresentResponse(slot, null, null)
						: new PresentResponse(slot, data.user, data.payload));
	}

	// a capability bit value of 2 ends the activity bound to that capability
	private synchronized void applyCapabilityBits(ConferenceRoom room,
			Integer from) throws IOException {
		// The checks are independent, so one value can end several things. A result of 2 from
		// bitValue8 ends remote control, from bitValue4 frees slot 0, from bitValue64 slots 1 and
		// 2, and from bitValue32 slot 3. bitValue512 frees slot 4, bitValue128 slot 5, bitValue256
		// slot 6 and bitValue1024 slot 7; slot 8 is never freed here.
		int mycapFrom = from.intValue();

		if (IpUtil.bitValue8(mycapFrom) == 2)
			broadcastExcept(room, "dummy", 15, null);
		if (IpUtil.bitValue4(mycapFrom) == 2)
			clearPresentation(room, 0);
		if (IpUtil.bitValue64(mycapFrom) == 2) {
			clearPresentation(room, 1);
			clearPresentation(room, 2);
		}
		if (IpUtil.bitValue256(mycapFrom) == 2)
			clearPresentation(room, 6);
		if (IpUtil.bitValue1024(mycapFrom) == 2)
			clearPresentation(room, 7);
		if (IpUtil.bitValue128(mycapFrom) == 2)
			clearPresentation(room, 5);
		if (IpUtil.bitValue32(mycapFrom) == 2)
			clearPresentation(room, 3);
		if (IpUtil.bitValue512(mycapFrom) == 2)
			clearPresentation(room, 4);
	}

	/**
	 * Appends one line per event to a file under wpslog in the default directory, named by the
	 * current year, month and day, so each day starts a new file. logLock makes the open, write
	 * and close of concurrent callers run one at a time. A failed write prints the path and is
	 * otherwise ignored.
	 */
	private static void writeLog(String msg) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat tfmt = new SimpleDateFormat("HH:mm:ss,MM/dd/yyyy");
		Date now = new Date();
		String date = fmt.format(now);
		String time = tfmt.format(now);
		PrintWriter out;
		String filepath = DefaultPaths.defaultDir + "/wpslog/" + date + ".log";

		synchronized (logLock) {
			try {
				out = new PrintWriter(new FileWriter(filepath, true));
				out.println("time=" + time + "  " + msg);
				out.close();
			} catch (Exception e) {
				System.out.println("Failed to write " + filepath);
			}
		}

	}

	public static Object logLock = new Object();

	/**
	 * Handles the end of a client's down link by removing the client from its
	 * room.
	 */
	public final void onDownLink(DownLinkEvent event) {
		// The downlink's attachment is its room and its label is the member key; the member then
		// goes through leaveRoom as a direct member. If the member has already gone, the null
		// entry makes the call throw, the exception is swallowed and nothing is sent.
		DownLinkSender downlink = (DownLinkSender) event.getSource();
		ConferenceRoom room = (ConferenceRoom) downlink.attachment;
		String str = downlink.label;
		try {
			UserSlot m = room.getUserByKey(str);
			leaveRoom(room, str, null,
					new MembershipRequest(room.conferenceId, "", m.user));
		} catch (Exception ex) {
		}

	}

	/**
	 * Handles a received file by sending the updated file list to the room.
	 */
	public final void onFileReceived(FileReceiverEvent event) {
		try {
			// The receiver's userData is its room. Everyone gets the refreshed list as type 118,
			// and any failure is ignored.
			FileReceiver receiver = (FileReceiver) event.getSource();
			ConferenceRoom cr = (ConferenceRoom) receiver.userData;
			broadcastExcept(cr, "dummy", 118, cr.listFiles());
		} catch (Exception ex) {
		}
	}

}
