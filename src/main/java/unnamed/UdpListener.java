/*
 * Receives UDP datagrams on the configured address and port, decodes a fixed 12-byte header, and
 * passes each packet to audioRouter together with the room found in roomRegistry. Both audioRouter
 * and roomRegistry must be set before the thread starts. If the socket cannot be bound the thread
 * ends; later receive or routing errors are ignored and the loop continues.
 */
package unnamed;

import com.ixberel.wps.SystemManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class UdpListener extends Thread {
	public DatagramSocket udpServerSocket;
	public AudioRouter audioRouter = null;
	public RoomRegistry roomRegistry = null;

	public UdpListener() {
	}

	@Override
	public final void run() {

		SystemManager manager = SystemManager.getDefaultInstance();
		try {
			udpServerSocket = new DatagramSocket(manager.getUdpPort(), InetAddress.getByName(manager.getUdpAddress()));
		} catch (Exception err) {
			System.out.println("Warning: The UDP port " + manager.getUdpPort() + " has already been used.");
			return; // no socket to receive on
		}

		while (true) {
			try {
				// A fresh 4096-byte buffer per datagram; DatagramSocket.receive discards any bytes
				// beyond it.
				byte[] b = new byte[4096];
				DatagramPacket p = new DatagramPacket(b, b.length);
				udpServerSocket.receive(p);
				handlePacket(p);
			} catch (Exception err) {
			}
		}
	}

	private void handlePacket(DatagramPacket packet) {
		int rawPacketLength, dataOffset;
		byte[] rawData;
		short roomId, userId, para;
		char type;
		int dataLength;

		rawData = packet.getData();
		rawPacketLength = packet.getLength();
		dataOffset = packet.getOffset();

		// header: room id, user id, para, type, payload length; payload starts at byte 12
		roomId = ByteConverter.readShort(rawData, dataOffset);
		userId = ByteConverter.readShort(rawData, dataOffset + 2);
		para = ByteConverter.readShort(rawData, dataOffset + 4);
		type = ByteConverter.readChar(rawData, dataOffset + 6);
		dataLength = ByteConverter.readInt(rawData, dataOffset + 8);

		Packet f = new Packet();
		f.para = para;
		f.type = type;
		f.len = dataLength;

		if (dataLength > 0) {
			// For a 100-byte datagram a declared length up to 88 is copied; a larger one drops the
			// packet, while a length of zero or less routes it with no data.
			if (rawPacketLength < 12 || dataLength > rawPacketLength - 12)
				return;
			f.data = new byte[f.len];
			System.arraycopy(rawData, dataOffset + 12, f.data, 0, f.len);
		}

		audioRouter.routePacket(userId, roomRegistry.getRoomById(new Short(roomId)), 79, f);
	}
}
