/*
 * A writer thread that sends GWPacket records to one socket. run first writes a response through
 * HttpHelper and a test packet, then loops taking packets from a queue and waits on the queue's
 * monitor while it is empty. enqueue places packets in the low or high priority part of the queue
 * by type. close sets the closed flag, wakes the writer and closes the stream and socket. If the
 * loop ends for another reason, such as a write error, the registered listeners receive a
 * GWDownLinkEvent.
 */
package unnamed;

import com.ixberel.wps.gateway.GWDownLinkEvent;
import com.ixberel.wps.gateway.GWPacket;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

public final class GatewayConnection extends Thread {

public String name;
private Socket socket;           //Socket object
private DataOutputStream output; //Buffered output stream
private ObjectQueue queue  = new ObjectQueue(100, 3000); //Object queue
public boolean closed = false;

private transient Vector listeners;

public GatewayConnection() {
}

public GatewayConnection(String name, Socket socket) {
  this.name = name;
  this.socket = socket;
}

public final void close() {
  if (closed) {
    return;
  }
  closed = true;
  // Without this notify a writer blocked in queue.wait() would never see closed and would not
  // leave its loop.
  synchronized (queue) {
    queue.notifyAll();       //wake up the waiting writer loop
  }

  try { output.close();  output  = null; } catch (Exception e) {}
  try { socket.close(); socket = null; } catch (Exception e) {}
}

private static void writePacket(DataOutputStream s, GWPacket data) throws IOException
{
  s.writeByte(data.gwtype);
  s.writeShort(data.gwgroup);
  s.writeShort(data.gwuser);
  s.writeByte(data.type);
  s.writeShort(data.para);
  s.writeInt(data.len);
  if(data.len>0) {
    s.write(data.data, 0, data.len);
  }
  s.flush();
}

//--- Run loop

public final void run() {
  try {
    HttpHelper.writeJpegResponse(socket.getOutputStream());
    output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    GatewayConnection.writePacket(output, GWPacket.getTestPacket());

    Object object = null;
    while (!closed) {

      //Wait until an object is in queue
      while (!closed) {
        synchronized (queue) {
          // take and wait run under the same monitor that close notifies.
          if ((object = queue.take()) != null) {
            break;
          }
          try {
            queue.wait();
          } catch (Exception ex) {
          }
        }
      }

      //Output object
      if (!closed) {
        writePacket(output, (GWPacket)object);
      }
    }
  } catch (Exception ex) {
  }
  // An explicit close sets closed first, so only an unexpected end of the loop notifies the
  // listeners.
  if(!closed) {
    notifyListeners(new GWDownLinkEvent(this));
  }
}

//--- Add packet to queue

public final void enqueue(GWPacket packet) {
  // Types 78, 86 and 118 go to the low priority part; every other type goes to the high one.
  if(packet.type==78) {
    queue.addLow(packet);
  } else
  if(packet.type==86 || packet.type==118) {
    queue.addLow(packet);
  } else {
    queue.addHigh(packet);
  }
}

public final void sendTestPacket() {
  enqueue(GWPacket.getTestPacket());
}

//--- Handling Listener

public final synchronized void addListener(GatewayHandler l) {
	// Copy-on-write: a listener is added to a clone that then replaces the field, so
	// notifyListeners can walk its own snapshot without taking the lock. Adding the same listener
	// twice has no effect.
	Vector v = (listeners == null ? new Vector(2) : (Vector) listeners.clone());
	if (!v.contains(l)) {
		v.addElement(l);
		listeners = v;
	}
}

private void notifyListeners(GWDownLinkEvent ev) {
	if (listeners != null) {
		Vector v = listeners;
		int s = v.size();
		for (int i = 0; i < s; i++) {
			((GatewayHandler) v.elementAt(i)).onDownLinkEvent(ev);
		}
	}
}
}
