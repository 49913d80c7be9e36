/*
 * Turns queued files into packets, one per nextMessage call. Each file yields an 'X' packet with a
 * serialized FileInfo header, then 'Y' packets of up to 8092 data bytes, then a one-byte 'Z'
 * packet at end of file or on a read error. Every packet uses para 3100. The pending list's lock
 * also guards the shared current file and stream.
 */
package unnamed;

import com.ixberel.wpcommon.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public final class FileTransferQueue {


	public Vector pending;
	public FileRecord currentFile;
	public InputStream currentStream;

	public FileTransferQueue () {
		this.pending = new Vector();
		this.currentFile = null;
		this.currentStream = null;
	}
	public final void enqueue (FileRecord ft) {
		synchronized (pending) {
			pending.addElement(ft);
		}
	}
	public final Object nextMessage () {
		synchronized (pending) {
			Packet p;
			byte[] data = new byte[8092];
			// With no file in progress, the oldest pending record is started. If opening or
			// serializing fails, it is dropped and the next one is tried recursively, so null
			// means nothing is left.
			if (currentFile == null) {
				if (pending.size() > 0) {
					currentFile = (FileRecord) pending.elementAt(0);
					pending.removeElementAt(0);
					try {
						currentStream = new FileInputStream(currentFile.file);
						FileInfo fi = new FileInfo(FileNames.convertName(currentFile.file.getName()), currentFile.file.length(), currentFile.info.command);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(baos);
						oos.writeObject(fi);
						oos.flush();
						oos.close();
						p = new Packet(baos.toByteArray());
						p.para = 3100;
						p.type = 'X';
						return p;
					} catch (Exception xx) {
						currentStream = null;
						currentFile = null;
						return nextMessage();
					}
				}
				return null;
			} else {
				try {
					int count = 0;
					// Reads that return zero bytes are retried; -1 marks end of file.
					while ((count = currentStream.read(data)) == 0) {}
					switch (count) {
						default:
							p = new Packet((short) 3100, count, data);
							p.type = 'Y';
							return p;
						case -1:
							// end of file: close the stream and send the final notice
							currentStream.close();
							currentStream = null;
							currentFile = null;
							p = new Packet(new byte[1]);
							p.para = 3100;
							p.type = 'Z';
							return p;
					}
				} catch (Exception xx) {
					currentStream = null;
					currentFile = null;
					p = new Packet(new byte[1]);
					p.para = 3100;
					p.type = 'Z';
					return p;
				}
			}
		}
	}
}
