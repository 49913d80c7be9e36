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

public final class ConferenceServer2 implements CommandHandler,
		DownLinkListener {

	public static RoomRegistry roomManager;
	public static AclManager hostValidator;
	public static boolean licenseExpired;
	public static SessionRegistry gatewayTable;

	public static ISystemMonitor systemMonitor;

	public static int licenseLimit;
	public static int seatLimit;

	public static long licenseExpiry;

	public static ConferenceServer2 instance;
	
	public static Object membershipLock = new Object();

	public static Hashtable retryTokens;

	static {
		Branding.setProductName(PropLoader.getName());
		PropLoader.getEMeetingName();
		licenseExpired = false;
		systemMonitor = null;
		licenseLimit = 10000;
		seatLimit = 6000;
		licenseExpiry = 0;
		instance = null;
		membershipLock = new Object();
		retryTokens = new Hashtable();
	}

	public ConferenceServer2() {

		loadSystemMonitor();
	}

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

	public static ConferenceServer2 getInstance() {
		if (instance == null)
			instance = new ConferenceServer2();
		return instance;
	}

	public Hashtable applications = new Hashtable();

	public TCon groupRegistry;

	public static void sendMembershipRequest(ConferenceRoom xyz, UserSlot m,
			String group, String control) {
		MembershipRequest mr;
		try {
			mr = new MembershipRequest(group, control, m.user);
			sendToUser(xyz, m.user.getKey(), 117, mr);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void removeUser(ConferenceRoom xyz, UserSlot m) {
		int i;
		UserData w;
		String strKey = m.getUserKey();

		try {
			// Remove user from memebrship (don't change version)
			broadcastExcept(xyz, "dummy", 16, m.user);
			// Remove the user from presentation list
			for (i = 0; i <= 8; i++) {
				w = xyz.getSlot(i);
				if (w == null)
					continue;
				if (strKey.equals(w.user.getKey())) {
					xyz.setSlot(i, null);
					broadcastExcept(xyz, "dummy", 6,
							new PresentResponse(i, w.user, w.payload));

				}
			}
			// Remove user from the user list
			xyz.rememberAndRemove(strKey);
			// only users connected directly (not through a gateway) trigger a membership update
			if ((m.user.tmpID & 0xff00) == 0)
				broadcastExcept(xyz, strKey, 3,
						buildMemberList(xyz.getUsers()));

			systemMonitor.userLeft(xyz.conferenceId, m.user.getUsername(),
					m.user.getIP());
			writeLog("action=leave room=" + xyz.conferenceId + " user="
					+ m.user.getUsername());
		} catch (Exception e) {
		}
	}

	public static void closeRoom(String strKey) {
		ConferenceRoom xyz = roomManager.removeRoom(strKey);
		if (xyz != null) {
			int i;
			UserSlot m;
			Vector list = (Vector) xyz.getUsers().clone();
			for (i = 0; i < list.size(); i++) {
				m = (UserSlot) list.elementAt(i);
				strKey = m.getUserKey();

				try {
					sendToUser(xyz, m.user.getKey(), 16,
							m.user);
					systemMonitor.userLeft(xyz.conferenceId,
							m.user.getUsername(), m.user.getIP());
					writeLog("action=leave room=" + xyz.conferenceId + " user="
							+ m.user.getUsername());
				} catch (Exception ue) {
					ue.printStackTrace();
				}
			}
			xyz.setRecording(true);
		}
	}

	public static Vector getRoomSummaries() {
		return roomManager.listRoomSummaries();
	}

	public final void registerApplication(String application,
			RequestFactory callback) {
		applications.put(application, callback);
	}

	public final void setRoomManager(RoomRegistry roomManager) {
		this.roomManager = roomManager;
	}

	public final void setHostValidator(AclManager hostValidator) {
		this.hostValidator = hostValidator;
	}

	public final void setGatewayTable(SessionRegistry gatewayTable) {
		this.gatewayTable = gatewayTable;
	}

	private static void broadcastExcept(ConferenceRoom xyz, String strKey,
			int type, Object obj) throws IOException {
		synchronized (membershipLock) {
			int i, size;
			DownLinkSender pin;
			DataOutputStream out;
			Vector list;
			UserSlot m;
			String key;
	
			if (xyz.active){
				out = xyz.openRecordStream();
				if (out != null) {
					SessionRecorder.writeObjectPacket(out, System.currentTimeMillis(), type, obj);
				}
			}
			short senderId = 0;
			Short gwid;
			Hashtable gateways;
			SubscriptionSet gw;
			m = xyz.getUserByKey(strKey);
			if (m != null)
				senderId = m.user.getTmpID();
			gateways = new Hashtable();
			list = xyz.getUsers();
			size = list.size();
			for (i = 0; i < size; i++) {
				m = (UserSlot) list.elementAt(i);
				key = m.getUserKey();
				if (key.equals(strKey))
					continue;
				pin = xyz.getParticipantByKey(key);
				if (pin == null)
					continue;
				
				pin.dispatch(new Message2(type, obj));
			}
			list = xyz.getUserKeys();
	
			size = list.size();
			for (i = 0; i < size; i++) {
				gwid = (Short) list.elementAt(i);
				if (gateways.containsKey(gwid))
					continue;
				gw = gatewayTable.getById(gwid);
				if (gw == null)
					continue; // the gateway has gone
				gateways.put(gwid, gw);
				gw.connection.enqueue(buildGatewayPacket((byte) 0, 
						xyz.serverId.shortValue(), senderId, 
						type, obj));
			}
		}
	}

	private static void sendToUser(ConferenceRoom xyz, String strKey, int type,
			Object obj) throws IOException {
		DownLinkSender pin;

		UserSlot m = xyz.getUserByKey(strKey);
		if (m == null)
			return; // the user has left
		short tmpid = m.user.getTmpID();
		if (tmpid < 0x100) {
			pin = xyz.getParticipantByKey(strKey);
			if (pin == null)
				return;
			pin.dispatch(new Message2(type, obj));
			return;
		}

		Short gwid = new Short((short) (tmpid & 0xff00));
		SubscriptionSet gw = gatewayTable.getById(gwid);
		if (gw == null)
			return;
		gw.connection.enqueue(buildGatewayPacket((byte) 1, xyz.serverId
				.shortValue(), tmpid, type, obj));
	}

	private void sendRejection(SubscriptionSet gw, ConferenceRoom xyz,
			String strKey, String msg) throws IOException {
		if (gw != null) {
			sendGatewayNotice(gw, xyz, strKey, msg);
			return;
		}
		DownLinkSender pin;
		pin = xyz.getParticipantByKey(strKey);
		if (pin != null) {
			pin.dispatch(new Message2(9, msg));
		}
	}

	// each member entry of a gateway packs the group id in the high 16 bits
	// and the user id in the low 16 bits
	public static void removeGatewayUsers(SubscriptionSet gw) {
		int i;
		short userid;
		short gid;
		ConferenceRoom xyz;
		String strKey;

		Enumeration list = gw.getMembers();
		while (list.hasMoreElements()) {
			i = ((Integer) list.nextElement()).intValue();
			gid = (short) (i >> 16);
			userid = (short) (i & 0xffff);
			xyz = roomManager.getRoomById(gid);
			strKey = xyz.getUserByTmpId(userid).getUserKey();
			xyz.removeUser(strKey);
		}

	}

	private static void notifyGatewayJoin(SubscriptionSet gw,
			ConferenceRoom xyz, UserSlot m) {
		GatewayConnection connection = gw.connection;
		if (connection != null) {
			Vector v = new Vector();
			v.addElement(xyz.conferenceId);
			v.addElement(m.getUserKey());
			connection.enqueue(buildGatewayPacket((byte) 2, xyz.serverId
					.shortValue(), m.user.getTmpID(), 0, v));
		}
		gw.addMember(xyz.serverId.shortValue(), m.user.getTmpID());
	}

	private static void notifyGatewayLeave(SubscriptionSet gw,
			ConferenceRoom xyz, UserSlot m) {
		GatewayConnection connection = gw.connection;
		if (connection != null) {
			connection.enqueue(buildGatewayPacket((byte) 3, xyz.serverId
					.shortValue(), m.user.getTmpID(), 0, null));

		}
		gw.removeMember(xyz.serverId.shortValue(), m.user.getTmpID());
	}

	private static void sendGatewayNotice(SubscriptionSet gw,
			ConferenceRoom xyz, String ids, String msg) {
		GatewayConnection connection;
		Vector v;

		connection = gw.connection;
		if (connection != null) {
			v = new Vector();
			v.addElement(xyz.conferenceId);
			v.addElement(ids);
			v.addElement(msg);
			(connection).enqueue(buildGatewayPacket((byte) 4, (short) 0,
					(short) 0, 0, v));
		}
	}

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

	private static void writeMessage(int type, Object obj, DataOutputStream output)
			throws IOException {
		Message2 msg = new Message2(type, obj);
		DownLinkSender.writeMessage(output, msg);
	}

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

	private static void writeObjectMessage(int type, Object obj,
			ObjectOutputStream output) throws IOException {
		output.writeByte(type);
		output.writeObject(obj);
		output.flush();
	}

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

	public final void processCommand(ConferenceRoom xyz, String strKey,
			int type, Object request, Socket socket) throws IOException {
		processRequest(xyz, strKey, type, request, socket, null);

	}

	public final void processRequest(ConferenceRoom xyz, String strKey, int type,
			Object request, Socket socket, SubscriptionSet gw)
			throws IOException {
		switch (type) {
		case 21:
			joinRoom(xyz, strKey, socket, gw, (MembershipRequest) request);
			break;
		case 22:
			leaveRoom(xyz, strKey, gw, (MembershipRequest) request);
			break;
		case 23:
			pollUpdates(xyz, strKey, (PollingRequest) request);
			break;
		case 24:
			postMessage(xyz, strKey, (MessageRequest) request);
			break;
		case 33:
			sendPrivateMessage(xyz, (PrivateMessageRequest) request);
			break;

		case 25:
			startPresentation(xyz, strKey, (PresentRequest) request);
			break;
		case 26:
			endPresentation(xyz, strKey, (PresentRequest) request);
			break;

		case 34:
			break;
		case 28:
			beginRemoteControl(xyz, strKey, (RemoteControlRequest) request);
			break;
		case 29:
			endRemoteControl(xyz, strKey, (RemoteControlRequest) request);
			break;

			// moderator functions
		case 31:
			assignChairman(xyz, strKey, (MemberRequest) request);
			break;
		case 30:
			kickMember(xyz, strKey, (MemberRequest) request);
			break;
		case 32:
			lockRoom(xyz, strKey);
			break;
		case 47:
			unlockRoom(xyz, strKey);
			break;

		case 41:
			updateState(xyz, (byte[]) (request));
			break;
		case 27:
			refreshUserInfo(xyz, (MembershipRequest) request);
			break;
		case 40:
			updateCap(xyz, (byte[]) (request));
			break;
		case 42:
			setConfPerfData(xyz, (Vector) request);
			break;
		case 43:
			postQuestion(xyz, strKey, (Question) request);
			break;
		case 44:
			postAnswer(xyz, strKey, (Answer) request);
			break;
		case 45:
			applyCapabilityBits(xyz, (Integer) request);
			break;
		case 46:
			forwardMembership(xyz, (MembershipRequest) request);
			break;

		// FILE
		case 48:
			sendFile(xyz, strKey, (FileInfo) request);
			break;
		case 49:
			deleteFile(xyz, (String) request);
			break;
		case 50:
			sendFileList(xyz);
			break;
		case 51:
			sendNotice(xyz, strKey, (String) request);
			break;

		case 52:
			setWhiteboardPages(xyz, (Vector) request);
			break;
		case 53:
			setWhiteboardIndex(xyz, (Integer) request);
			break;
		case 54:
			setSharedSlideIndex(xyz, (Integer) request);
		}
	}

	private synchronized static void setWhiteboardPages(ConferenceRoom xyz,
			Vector v) throws IOException {
		xyz.pending = v;
	}

	private synchronized static void setWhiteboardIndex(ConferenceRoom xyz,
			Integer i) throws IOException {
		xyz.fileCount = i;
	}

	private synchronized static void setSharedSlideIndex(ConferenceRoom xyz,
			Integer i) throws IOException {
		xyz.eventCount = i;
	}

	private synchronized static void updateCap(ConferenceRoom xyz, byte[] arr)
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

		m = xyz.getUserByKey(str);
		if (m != null) {
			m.slot = s;
			broadcastExcept(xyz, "dummy", 110, arr);

		}
	}

	private synchronized static void updateState(ConferenceRoom xyz, byte[] arr)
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

		m = xyz.getUserByKey(str);
		if (m != null) {
			m.state = s;
			broadcastExcept(xyz, "dummy", 112, arr);
		}

	}

	private synchronized static void forwardMembership(ConferenceRoom xyz,
			MembershipRequest msg) throws IOException {
		sendToUser(xyz, msg.userInfo.getKey(), 117, msg);

	}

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

	public static String createRetryToken() {
		String s;
		Vector v;

		s = "S" + new SecureRandom().nextInt(1000000);
		v = getAllowedDomains();
		if ((v.size() > 0) && !"ALL".equalsIgnoreCase((String) v.elementAt(0)))
			retryTokens.put(s, s);
		return s;
	}

	private synchronized void joinRoom(ConferenceRoom xyz, String strKey,
			Socket sok, SubscriptionSet gw, MembershipRequest mr)
			throws IOException {

		int i, cap, perm;

		Conference conf;
		Vector v;

		v = getAllowedDomains();
		if ((v.size() > 0) && !"ALL".equalsIgnoreCase((String) v.elementAt(0))) {
			if (mr.helpInfo == null) {
				sendRejection(gw, xyz, strKey, "no retry");
				return;
			}
			// each join spends a token that a launch answer issued
			if (!retryTokens.containsKey(mr.helpInfo)) {
				// Someone trying to join without StWps cookie
				sendRejection(gw, xyz, strKey, "no retry");
				return;
			}
			retryTokens.remove(mr.helpInfo);
		}

		// recreate room
		if (xyz == null) {
			xyz = roomManager.openRoom(mr.group);
		}
		// if userkey==null then pull it out from request object
		if (strKey == null)
			strKey = mr.userInfo.getKey();

		// Deny the client if he/she was just kicked off
		if (xyz.wasRecentlyRemoved(strKey)) {
			sendRejection(gw, xyz, strKey, "kicked");
			return;
		}

		// Remove duplicate user
		UserSlot m = xyz.findUserByName(mr.userInfo.getUsername());
		if (m != null) {
			if (m.user.getIP().equals(mr.userInfo.getIP())) {
				String strKey2 = m.user.getKey();
				// Remove the user from presentation list
				try {
					int slot;
					broadcastExcept(xyz, "dummy", 16, m.user);
					for (slot = 0; slot <= 8; slot++) {
						UserData us = xyz.getSlot(slot);
						if (us == null)
							continue;
						if (strKey2.equals(us.user.getKey())) {
							xyz.setSlot(slot, null);
							broadcastExcept(xyz, "dummy", 6,
									new PresentResponse(slot, us.user,
											us.payload));
						}
					}
				} catch (Exception e) {
				}
				xyz.removeUser(strKey2);
			} else {
				sendRejection(gw, xyz, strKey, "duplicate name");
				return;
			}
		}
		perm = AclManager.getPermissions(sok.getInetAddress().getHostAddress(),
				"dummy");
		if (AclManager.evaluatePermissions(perm) == 1) {
			sendRejection(gw, xyz, strKey, "no retry");
			return;
		}

		if (licenseExpired == true) {
			sendRejection(gw, xyz, strKey, "license expired");
			return;
		}

		// check expiry and seat limit
		if (licenseExpiry != 0) {
			if (licenseExpiry < mr.userInfo.getTime()
					|| licenseExpiry < System.currentTimeMillis()) {
				licenseExpired = true;
				sendRejection(gw, xyz, strKey, "license expired");
				return;
			}
		}
		if (seatLimit <= roomManager.countUsers()) {
			sendRejection(gw, xyz, strKey, "seat limit exceeded");
			return;
		}

		if (licenseLimit < roomManager.countActiveRooms()) {
			sendRejection(gw, xyz, strKey, "license limit exceeded");
			return;
		}

		// create conference object for the new user through the application
		// named by the first two characters of the conference id;
		// if any error then deny the new user
		ConferenceHolder ch = null;
		String confName = xyz.conferenceId.substring(0, 2);
		RequestFactory rf = (RequestFactory) applications.get(confName);
		if (rf == null) {
			sendRejection(gw, xyz, strKey, "Unknow application");
			return;
		}
		ServiceRegistry.getInstance().lookup(confName);
		ch = rf.createHandler(roomManager, xyz, strKey, mr);
		if (ch.conference == null) {
			sendRejection(gw, xyz, strKey, ch.conferenceSid);
			return;

		}
		conf = ch.conference;
				
		xyz.setConference(conf);
		xyz.statusCode = conf.getAccessCode();
		if (conf.getAccessCode().length() != 0)
			groupRegistry.putGroup(xyz.statusCode, xyz);
		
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

		if (conf.getType().equalsIgnoreCase("SCHEDULED"))
			perm = perm & (0x800 ^ 0xffffffff);

		m = new UserSlot(mr.userInfo, perm);

		if (gw != null) {
			// GW users
			xyz.addUser(m, gw.sequence);
			notifyGatewayJoin(gw, xyz, m);
		} else {
			xyz.addUser(m, (short) 0);
		}

		Hashtable ht = new Hashtable();
		ht.put("version", new Integer(800));// Hardcoded version number
		ht.put("custom", PropLoader.getName());
		ht.put("userInfo", mr.userInfo);
		ht.put("sharedFolderSize", new Long(conf.getSharedFolderSize()));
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
		String as = conf.getAudioSpeed();
		if (as.equals("GSM"))
			as = "NGSM";
		ht.put("audioSpeed", as);
		ht.put("pushSpeed", new Integer(conf.getPushSpeed()));
		ht.put("shareSpeed", new Integer(conf.getShareSpeed()));
		ht.put("WBPages", xyz.pending);
		ht.put("WBIndex", xyz.fileCount);
		ht.put("SSIndex", xyz.eventCount);

		v = xyz.getUsers();
		ht.put("memberList", buildMemberList(v));
		ht.put("capList", buildCapList(v));
		ht.put("stateList", buildStateList(v));
		ht.put("messages", xyz.getMessagesSince(0));
		ht.put("questions", xyz.getQuestions());
		ht.put("fileList", xyz.listFiles());
		ht.put("gid", xyz.serverId); // server session id. group id.
		ht.put("plugins", conf.getPlugins());
		if (xyz.pendingList != null) {
			ht.put("confPerf", xyz.pendingList);
		}
		ht.put("cap", new Integer(perm));

		if (xyz.moderator != null) {
			ht.put("currentChairman", xyz.moderator);
		}

		sendToUser(xyz, strKey, 8, ht);

		// tell the new user about all current presentations
		for (i = 0; i <= 8; i++) {
			UserData us = xyz.getSlot(i);
			if (us == null)
				continue;
			sendToUser(xyz, strKey, 5, new PresentResponse(i,
					us.user, us.payload));
		}

		if (gw == null) {
			broadcastExcept(xyz, strKey, 3, buildMemberList(v));
			broadcastExcept(xyz, strKey, 111, buildCapList(v));
			broadcastExcept(xyz, strKey, 113, buildStateList(v));
		}
		broadcastExcept(xyz, strKey, 13, mr.userInfo);

		systemMonitor.userJoined(mr.group, mr.userInfo.getUsername(), mr.userInfo.getIP());
		writeLog("action=enter room=" + mr.group + " user="+ mr.userInfo.getUsername());
	}

	private static Vector buildMemberList(Vector v) {
		int i, n;

		v = (Vector) v.clone();
		n = v.size();
		for (i = 0; i < n; i++) {
			v.setElementAt((((UserSlot) (v.elementAt(i)))).user, i);
		}
		return v;
	}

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

	private synchronized void leaveRoom(ConferenceRoom xyz, String strKey,
			SubscriptionSet gw, MembershipRequest mr) throws IOException {
		int i;
		UserSlot p;

		for (i = 0; i <= 8; i++) {
			UserData us = xyz.getSlot(i);
			if (us == null)
				continue;

			if (strKey.equals(us.user.getKey())) {
				xyz.setSlot(i, null);
				broadcastExcept(xyz, strKey, 6,
						new PresentResponse(i, us.user, us.payload));
			}

		}

		sendToUser(xyz, strKey, 10, "");

		p = xyz.getUserByKey(strKey); // for gatway.
		xyz.removeUser(strKey);

		if (xyz.hasUsers()) {

			if (gw == null)
				broadcastExcept(xyz, strKey, 3,
						buildMemberList(xyz.getUsers()));

		} else {
			// delete room
			groupRegistry.removeGroup(xyz.statusCode);
		}

		if (gw != null) {
			// GW users
			notifyGatewayLeave(gw, xyz, p);
		}

		systemMonitor.userLeft(mr.group, mr.userInfo.getUsername(), mr.userInfo.getIP());
		writeLog("action=leave room=" + mr.group + " user="+ mr.userInfo.getUsername());
	}

	///////// FILE BEGIN
	private static synchronized void sendFile(ConferenceRoom xyz, String strKey,
			FileInfo info) {
		try {

			File f = new File(xyz.filesPath, FileNames.sanitizeName(info.name));
			if (f.exists()) {
				DownLinkSender pin = xyz.getParticipantByKey(strKey);
				pin.queueFile(new FileRecord(info, f));
			}
		} catch (Exception ex) {
		}
	}

	private static synchronized void deleteFile(ConferenceRoom xyz, String name) {
		try {
			File f = new File(xyz.filesPath, FileNames.sanitizeName(name));
			if (f.exists()) {
				f.delete();
			}

			broadcastExcept(xyz, "dummy", 118, xyz.listFiles());
		} catch (Exception ex) {
		}
	}

	private static synchronized void sendFileList(ConferenceRoom xyz) {
		try {
			broadcastExcept(xyz, "dummy", 118, xyz.listFiles());
		} catch (Exception ex) {
		}
	}

	private static synchronized void sendNotice(ConferenceRoom xyz, String strKey,
			String text) {
		try {

			broadcastExcept(xyz, strKey, 119, text);
		} catch (Exception ex) {
		}
	}

	///////// FILE END

	// only what changed since the versions the client reports is sent again
	private synchronized void pollUpdates(ConferenceRoom xyz, String strKey,
			PollingRequest msg) throws IOException {

		int i;
		int opt;

		xyz.touchUser(msg.userInfo);

		opt = 0;

		if (msg.membershipVer != xyz.membershipVersion) {

			Vector mem = xyz.getUsers();

			sendToUser(xyz, strKey, 3, buildMemberList(mem));
			sendToUser(xyz, strKey, 111, buildCapList(mem));
			sendToUser(xyz, strKey, 113, buildStateList(mem));
			msg.membershipVer = xyz.membershipVersion;
			opt = 1;
		}

		if (msg.messageVer < xyz.messageVersion) {

			sendToUser(xyz, strKey, 4, xyz
					.getMessagesSince(msg.messageVer));
			msg.messageVer = xyz.messageVersion;
			opt = 1;
		}

		if (msg.presentVer < xyz.slotVersion) {
			for (i = 0; i <= 8; i++) {
				UserData us = xyz.getSlot(i);
				if (us == null)
					continue;

				sendToUser(xyz, strKey, 5, new PresentResponse(i,
						us.user, us.payload));
			}
			msg.presentVer = xyz.slotVersion;
			opt = 1;
		}

		sendToUser(xyz, strKey, 70, xyz.getQuestions());

		if (opt == 1)
			sendToUser(xyz, strKey, 7, msg);
	}

	private static synchronized void postMessage(ConferenceRoom xyz, String strKey,
			MessageRequest mr) throws IOException {
		Vector list;
		switch (mr.msg.getType()) {
		case 'C':
			xyz.addMessage(mr.msg);
			// Send this message to all others
			list = new Vector();
			list.addElement(mr.msg);
			broadcastExcept(xyz, strKey, 4, list);
			break;
		case 'U':
			// Send this to users
			list = new Vector();
			list.addElement(mr.msg);
			broadcastExcept(xyz, strKey, 4, list);
			break;
		case 'S':
			// Send this to users
			list = new Vector();
			list.addElement(mr.msg);
			broadcastExcept(xyz, strKey, 4, list);
			break;
		default:
			return;

		}
	}

	private static synchronized void postQuestion(ConferenceRoom xyz,
			String str, Question q) throws IOException {
		xyz.addQuestion(q);
		broadcastExcept(xyz, str, 71, q);
	}

	private static synchronized void postAnswer(ConferenceRoom xyz, String str,
			Answer a) throws IOException {
		xyz.addAnswer(a);
		broadcastExcept(xyz, str, 72, a);
	}

	private static synchronized void sendPrivateMessage(ConferenceRoom xyz,
			PrivateMessageRequest pmr) throws IOException {
		Vector list;
		switch (pmr.msg.getType()) {
		case 'C':
			// Send this message to specific user
			list = new Vector();
			list.addElement(pmr.msg);
			sendToUser(xyz, pmr.peerID, 19, list);
			break;
		case 'U':
			// Send this to users
			list = new Vector();
			list.addElement(pmr.msg);
			sendToUser(xyz, pmr.peerID, 19, list);
			break;
		case 'S':
			// Send this to users
			list = new Vector();
			list.addElement(pmr.msg);
			sendToUser(xyz, pmr.peerID, 19, list);
			break;
		default:
			return;

		}
	}

	private synchronized void startPresentation(ConferenceRoom xyz,
			String strKey, PresentRequest pm) throws IOException {

		PresentResponse mr = null;

		UserData data = xyz.getSlot(pm.type);
		if (data == null) {
			data = new UserData(pm.userInfo, pm.context);
			mr = new PresentResponse(pm.type, data.user, data.payload);
			xyz.setSlot(pm.type, data);
			sendToUser(xyz, strKey, 12, mr);
			broadcastExcept(xyz, strKey, 5, mr);

		} else if (data.user.equals(pm.userInfo)) {
			mr = new PresentResponse(pm.type, data.user, data.payload);
			sendToUser(xyz, strKey, 12, mr);
		} else {
			mr = new PresentResponse(pm.type, data.user, data.payload);
			sendToUser(xyz, strKey, 11, mr);
		}

		// the description is built but not used
		("PRESENTATION type=" + pm.type + " user=" + strKey
				+ " conference=" + pm.group).toString();
	}

	private synchronized void endPresentation(ConferenceRoom xyz, String strKey,
			PresentRequest pm) throws IOException {
		UserData data = xyz.getSlot(pm.type);
		PresentResponse mr = null;

		if (data != null) {
			if (pm.userInfo.equals(data.user)) {
				xyz.setSlot(pm.type, null);
				mr = new PresentResponse(pm.type, data.user, data.payload);
				broadcastExcept(xyz, "dummy", 6, mr);
			}
		}
		// the description is built but not used
		("PRESENTATION-END type=" + pm.type + " user=" + strKey
				+ " conference=" + pm.group).toString();
	}

	private synchronized void beginRemoteControl(ConferenceRoom xyz,
			String strKey, RemoteControlRequest rcm) throws IOException {
		RemoteControlResponse res = new RemoteControlResponse(rcm.owner,
				rcm.controller);
		broadcastExcept(xyz, strKey, 14, res);
		// the description is built but not used
		("REMOTE_CONTROL_BEGIN user=" + strKey + " conference="
				+ rcm.group).toString();
	}

	private synchronized void endRemoteControl(ConferenceRoom xyz,
			String strKey, RemoteControlRequest rcm) throws IOException {
		broadcastExcept(xyz, strKey, 15, null);
		// the description is built but not used
		("REMOTE_CONTROL_END user=" + strKey + " conference="
				+ rcm.group).toString();
	}

	private synchronized static void assignChairman(ConferenceRoom xyz,
			String strKey, MemberRequest mr) throws IOException {
		xyz.moderator = mr.userInfo;
		broadcastExcept(xyz, strKey, 17, mr.userInfo);
	}

	private synchronized static void kickMember(ConferenceRoom xyz,
			String strKey, MemberRequest mr) throws IOException {
		int i;
		String strKey2 = mr.userInfo.getKey();

		broadcastExcept(xyz, strKey, 16, mr.userInfo);

		for (i = 0; i <= 8; i++) {
			UserData data = xyz.getSlot(i);
			if (data == null)
				continue;
			if (strKey2.equals(data.user.getKey())) {
				PresentResponse msg = new PresentResponse(i, data.user,
						data.payload);
				xyz.setSlot(i, null);
				broadcastExcept(xyz, "dummy", 6, msg);
			}
		}

		xyz.rememberAndRemove(strKey2);
		broadcastExcept(xyz, strKey2, 3, buildMemberList(xyz
				.getUsers()));

		systemMonitor.userLeft(mr.group, mr.userInfo.getUsername(), mr.userInfo.getIP());
		writeLog("action=leave room=" + mr.group + " user="+ mr.userInfo.getUsername());
	}

	private synchronized static void lockRoom(ConferenceRoom xyz, String strKey)
			throws IOException {
		xyz.clearMessages();
		broadcastExcept(xyz, strKey, 18, "");
	}

	private synchronized static void unlockRoom(ConferenceRoom xyz, String str)
			throws IOException {
		xyz.clearQuestions();
		broadcastExcept(xyz, str, 73, "");
	}

	private static synchronized void refreshUserInfo(ConferenceRoom xyz,
			MembershipRequest msg) throws IOException {
		xyz.updateUserInfo(msg.userInfo);
	}

	private static synchronized void setConfPerfData(ConferenceRoom xyz,
			Vector msg) throws IOException {
		// save away for late comers
		xyz.pendingList = msg;
		broadcastExcept(xyz, "dummy", 114, msg);
	}

	private static void clearPresentation(ConferenceRoom xyz, int slot)
			throws IOException {
		UserData data = xyz.getSlot(slot);
		xyz.setSlot(slot, null);
		broadcastExcept(xyz, "", 6,
				(data == null) ? new PresentResponse(slot, null, null)
						: new PresentResponse(slot, data.user, data.payload));
	}

	// a capability bit value of 2 ends the activity bound to that capability
	private synchronized void applyCapabilityBits(ConferenceRoom xyz,
			Integer from) throws IOException {
		int mycapFrom = from.intValue();

		if (IpUtil.bitValue8(mycapFrom) == 2)
			broadcastExcept(xyz, "dummy", 15, null);
		if (IpUtil.bitValue4(mycapFrom) == 2)
			clearPresentation(xyz, 0);
		if (IpUtil.bitValue64(mycapFrom) == 2) {
			clearPresentation(xyz, 1);
			clearPresentation(xyz, 2);
		}
		if (IpUtil.bitValue256(mycapFrom) == 2)
			clearPresentation(xyz, 6);
		if (IpUtil.bitValue1024(mycapFrom) == 2)
			clearPresentation(xyz, 7);
		if (IpUtil.bitValue128(mycapFrom) == 2)
			clearPresentation(xyz, 5);
		if (IpUtil.bitValue32(mycapFrom) == 2)
			clearPresentation(xyz, 3);
		if (IpUtil.bitValue512(mycapFrom) == 2)
			clearPresentation(xyz, 4);
	}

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
		DownLinkSender pin = (DownLinkSender) event.getSource();
		ConferenceRoom xyz = (ConferenceRoom) pin.attachment;
		String str = pin.label;
		try {
			UserSlot m = xyz.getUserByKey(str);
			leaveRoom(xyz, str, null,
					new MembershipRequest(xyz.conferenceId, "", m.user));
		} catch (Exception ex) {
		}

	}

	/**
	 * Handles a received file by sending the updated file list to the room.
	 */
	public final void onFileReceived(FileReceiverEvent event) {
		try {
			FileReceiver receiver = (FileReceiver) event.getSource();
			ConferenceRoom cr = (ConferenceRoom) receiver.userData;
			broadcastExcept(cr, "dummy", 118, cr.listFiles());
		} catch (Exception ex) {
		}
	}

}
