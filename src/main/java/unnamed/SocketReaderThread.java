/*
 * A reader thread for one socket. The constructor wraps the socket input in an ObjectInputStream.
 * run sends an OK response, reads frames until a type byte of 127 or the end of the stream, then
 * closes everything in shutdown. A type byte of 79 is followed by a short para, a char type, an
 * int length and that many data bytes; any other value consumes only the type byte.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;

public final class SocketReaderThread extends Thread {

  public Socket socket;                  //Socket object
  public ObjectInputStream input;        //Buffered stream
  public boolean stopped = false;

  public SocketReaderThread(String name, Socket socket) { 
    this.socket = socket;
    try {
      // If this fails, input stays null, so readLoop throws at once and run goes straight to
      // shutdown.
      input = new ObjectInputStream (
                new BufferedInputStream(this.socket.getInputStream()));
    }
    catch (Exception e) { 
    }
  }

private void shutdown() {
  // stop is called only when another thread shuts this one down.
  if (Thread.currentThread () != this) {
    stop ();
  }
  stopped = true;

  try { input.close();   input  = null; } catch (Exception e) {}
  try { socket.close();  socket = null; } catch (Exception e) {}
}

private void sendHandshake() throws IOException
{
  HttpHelper.writeOkResponse(socket.getOutputStream());
}

private void readLoop() throws Exception
{
  byte gwtype;

  while (!stopped) {
    gwtype = input.readByte();
    switch (gwtype) {
    case 127:
      return;

    case 79:
      Packet p = new Packet();
      p.para = input.readShort();
      p.type = input.readChar();
      p.len = input.readInt();
      if(p.len>0) {
        p.data = ByteConverter.readFully(input, p.len);
      }
    }
  }
}

public final void run() {
  try {
    sendHandshake();
    readLoop();
  } catch (EOFException ex) {
  } catch (Exception ex) {
  }
  shutdown();
}
}
