package unnamed;

import com.ixberel.wpcommon.FileInfo;
import com.ixberel.wps.ft.FileReceiverEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Vector;

/**
 * receives files packet by packet for saving locally.
 */
public final class FileReceiver {
	// where to save files.
	public String savePath = "";

	// operation state
	public FileInfo info;  // information about this file
	private transient Vector listeners; //can hold multiple listeners, notified by the fireXXX methods.
	public int bytesReceived = 0;  // how much of this file received

	// outputs
	public OutputStream output;  // writes to files in cache
	public File cacheDir;  // place where files are placed while being received
	public File file; // current receipt of file in receive
	public Object userData; // user defined

	/**
	 * establishes the cache directory.
	 */
	public final void createCacheDir() {
		try {
			cacheDir = new File(savePath + "/cache");
			//if necessary, create the directory.
			if(!cacheDir.exists()){
				cacheDir.mkdirs(); //make all non-existent directories between this object and root.
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void clearCacheDir(){
		String[] files = cacheDir.list();
		File file;
		for (int i = 0; i < files.length; i++) {
			try {
				file = new File(cacheDir,files[i]);
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// reads the file information sent at the start of a file.
	private static FileInfo readFileInfo(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class c = super.resolveClass(desc);
				if (!isFileInfoPart(c)) throw new InvalidClassException(desc.getName(), "unexpected class");
				return c;
			}
		};
		try {
			return (FileInfo)in.readObject();
		} finally {
			in.close();
		}
	}

	// classes that may make up a serialized FileInfo.
	private static boolean isFileInfoPart(Class c) {
		while (c.isArray()) c = c.getComponentType();
		if (c.isPrimitive() || c.isAssignableFrom(FileInfo.class)) return true;
		String n = c.getName();
		return n.startsWith("java.lang.") && n.indexOf('.', 10) < 0;
	}

	// copies a file's content to another file, then deletes the source.
	private static void moveFile(File toFile,File fromFile) throws IOException {
		byte[] buf = new byte[8092];
		InputStream is = new FileInputStream(fromFile);
		OutputStream os = new FileOutputStream(toFile);
		for (int bytesRead; (bytesRead = is.read(buf)) != -1; ) {
			if (bytesRead > 0) os.write(buf,0,bytesRead);
		}
		os.close();is.close();
		fromFile.delete();  // delete the cache and we're done!
	}
	
	/**
	 * receives a packet and files it to disk.
	 * 'X' starts a new file, 'Y' carries data, 'Z' ends the current file.
	 */
	public final void handlePacket(Packet packet) {
		if (packet.type == 'X') { 
			FileInfo oldinfo = info;
			try {
				if (output != null) {
					output.close();  // closes old file
					if ( bytesReceived != info.len ) {//fire file's download aborted
						File newFile = file;
						fireAborted(new FileReceiverEvent(this, oldinfo, newFile.getAbsolutePath() ));
					}
				}
				info = readFileInfo(packet.data);
				file = new File(cacheDir,FileNames.sanitize(info.name));
				output = new FileOutputStream(file);
				bytesReceived = 0;
				fireStarted(new FileReceiverEvent(this, info, file.getAbsolutePath() ));
			} catch (Exception e) {e.printStackTrace();}
		}
		else if (packet.type == 'Z') { 
			try {
				if (output == null) return;
				output.close();  // closes current file
				output = null;  // prevents doubleclose
				File save = new File(savePath);
				File dest = new File(save, file.getName());  // files cache to downloads
				//files to cache, cache to downloads
				if ( bytesReceived != info.len ) {
					clearCacheDir();
					fireAborted(new FileReceiverEvent(this,info,dest.getAbsolutePath()));
				}else {
					moveFile(dest,file);  // move to downloads
					clearCacheDir();
					//notify
					fireReceived(new FileReceiverEvent(this,info,dest.getAbsolutePath()));
				}
			} catch (Exception e) {
			e.printStackTrace();
			}
		}		
		else if (packet.type == 'Y') {
			try {
				if (output == null) return;
				output.write(packet.data);
				output.flush();
				bytesReceived += packet.len;
				fireProgress(new FileReceiverEvent(this, info, bytesReceived));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//----------------------listener process-----------------------------------
	public final synchronized void addListener (RoomServer l) {
		Vector v = listeners == null ? new Vector(2) : (Vector)listeners.clone();
        if (!v.contains(l)) { v.addElement(l); listeners = v; }
    }
	
	private void fireReceived(FileReceiverEvent e) {
	    if (listeners == null) return;
	    Vector listeners = this.listeners;
	    int count = listeners.size();
	    for (int i = 0; i < count; i++)
	    	((RoomServer)listeners.elementAt(i)).onFileReceived(e);
	}
	private void fireAborted(FileReceiverEvent e) {
	    if (listeners == null) return;
	    Vector listeners = this.listeners;
	    int count = listeners.size();
	    for (int i = 0; i < count; i++)
	    	listeners.elementAt(i);
	}
	private void fireStarted(FileReceiverEvent e) {
	    if (listeners == null) return;
	    Vector listeners = this.listeners;
	    int count = listeners.size();
	    for (int i = 0; i < count; i++)
	    	listeners.elementAt(i);
	}
	private void fireProgress(FileReceiverEvent e) {
	    if (listeners == null) return;
	    Vector listeners = this.listeners;
	    int count = listeners.size();
	    for (int i = 0; i < count; i++)
	    	listeners.elementAt(i);
	}
}//end of class FileReceiver
