/*
 * Loads a conference's server plugins, keys them by program ID and moves byte messages between
 * plugins and room participants. Each message carries a five-byte prefix, four program-ID
 * characters followed by a message-type byte. dispatchPluginMessage strips this prefix to route
 * inbound data to a plugin, and the two send methods add it to outbound packets of type 'b'. The
 * send methods read room, so it has to be set before a plugin sends anything; roomEventListener is
 * optional.
 */
package unnamed;

import com.ixberel.wpcommon.Plugin;
import com.ixberel.wps.Conference;
import com.ixberel.wpsapi.PluginConnector;
import com.ixberel.wpsapi.WPSPlugin;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public final class PluginManager implements PluginConnector {

	public Hashtable pluginsById = new Hashtable();
	public ConferenceRoom room = null;
	public ConferenceRoom roomEventListener = null; 

	public final void startServerPlugins(Conference conference) {
		final Vector plugins = conference.getPlugins();
		for (int i = 0; i < plugins.size(); i++) {
			Plugin p = (Plugin) plugins.elementAt(i);
			// Only plugins whose type is "server", in any case, are started; a failure is printed
			// and the loop moves on to the next plugin.
			if (p.getType().equalsIgnoreCase("server")) {
				try {
					WPSPlugin plugin = instantiatePlugin(p.getFileName(), p.getFullClass());
					plugin.setRoomName(conference.getName());
					plugin.open(p.getParameters());
					if (roomEventListener != null) {
						roomEventListener.addConferenceListener(plugin);
					}
					// The key must equal the four-character string that dispatchPluginMessage
					// builds from the packet.
					pluginsById.put(new String(plugin.getProgramID()), plugin);
					System.out.print(plugin.getProgramID());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private WPSPlugin instantiatePlugin(String fileName, String pluginClass) throws Exception {
		Class loadedClass = null;
		// With no file name the class comes from the current class path; otherwise it is loaded
		// from that file under "splugins/". A missing file returns null, which makes the caller's
		// setRoomName throw, and the caller's catch reports it.
		if ((fileName == null) || (fileName.length() == 0)) {
			loadedClass = Class.forName(pluginClass);
			if (loadedClass == null) {
				return null;
			}
		} else {
			final File file = new File("splugins/", fileName);
			if (!file.exists()) {
				return null;
			}
			final ResourceClassLoader loader = new ResourceClassLoader("splugins/" + fileName);
			loadedClass = loader.loadClass(pluginClass, true);
		}
		WPSPlugin child = (WPSPlugin) loadedClass.newInstance();
		// Registers this manager as the connector through WPSPlugin's static setter.
		WPSPlugin.setPluginConnector(this);
		return child;
	}

	public final void dispatchPluginMessage(short id, Packet packet) {
		final char[] progId = new char[4];
		// For example, data "ABCD", 7, p, q gives plugin key "ABCD", type 7 and payload p, q. An
		// unknown key drops the message.
		progId[0] = (char) packet.data[0];
		progId[1] = (char) packet.data[1];
		progId[2] = (char) packet.data[2];
		progId[3] = (char) packet.data[3];
		final byte msgType = packet.data[4];
		final WPSPlugin plugin = (WPSPlugin) pluginsById.get(new String(progId));
		if (plugin == null) {
			return;
		}
		// The packet needs at least five bytes; fewer would give a negative array length.
		final byte[] pluginPacket = new byte[packet.data.length - 5];
		System.arraycopy(packet.data, 5, pluginPacket, 0, pluginPacket.length);
		plugin.messageReceived(id, msgType, pluginPacket);
	}

	// From Plugin: send to all clients
	public final void sendPluginMessageToAll(char[] progId, byte msgType, byte[] pluginPacket) {
		final byte[] data = new byte[pluginPacket.length + 5];
		// The reverse of dispatch: the (byte) cast keeps only the low 8 bits of each ID character.
		data[0] = (byte) progId[0];
		data[1] = (byte) progId[1];
		data[2] = (byte) progId[2];
		data[3] = (byte) progId[3];
		data[4] = msgType;
		System.arraycopy(pluginPacket, 0, data, 5, pluginPacket.length);
		Packet p = new Packet(data);
		p.para = 0;
		p.type = 'b';
		final Vector participants = room.getParticipants();
		for (int i = 0; i < participants.size(); i++) {
			final DownLinkSender participant = (DownLinkSender) participants.elementAt(i);
			participant.dispatch(p);
		}
	}

	// From Plugin: send to one client
	public final void sendPluginMessage(char[] progId, short id, byte msgType, byte[] pluginPacket) {
		final byte[] data = new byte[pluginPacket.length + 5];
		data[0] = (byte) progId[0];
		data[1] = (byte) progId[1];
		data[2] = (byte) progId[2];
		data[3] = (byte) progId[3];
		data[4] = msgType;
		System.arraycopy(pluginPacket, 0, data, 5, pluginPacket.length);
		Packet p = new Packet(data);
		p.para = 0;
		p.type = 'b';

		// An unknown temporary id drops the message silently.
		final DownLinkSender participant = room.getParticipantByTmpId(id);
		if (participant != null) {
			participant.dispatch(p);
		}
	}

	// From Plugin: server wants to know all the rooms
	public final Vector getRooms() {
		// Always empty.
		return new Vector();
	}

	// From plugin: rooms member count
	public final int getMemberCount(String roomName) {
		final ConferenceRoom namedRoom = RoomServer.roomManager.openRoom(roomName);
		// A room that cannot be opened counts as zero members.
		if (namedRoom == null) {
			return 0;
		}
		return namedRoom.countUsers();
	}
}
