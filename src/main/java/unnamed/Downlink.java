package unnamed;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public final class Downlink {
   //  * * * * * * * * * M E M B E R S * * * * * * * * * *
   public Socket socket;
   public byte[] data;
   public DataOutputStream output;

   public boolean debug = false;

   //	* * * * * * C O N S T R U C T I O N * * * * * * *
   public Downlink(byte[] d, Socket s) {
      data = d;
      socket = s;
      try {
         output = new DataOutputStream(new BufferedOutputStream(socket.
               getOutputStream()));
         HttpHelper.writeDownloadResponse(output);
      } catch (Exception e) {
         output = null;
      }
       // debug is always false here, since it can only be set after construction.
       if(debug) {
           System.out.println("Downlink created.");
       }
   }

   //	* * * * * * P U B L I C   M E T H O D S * * * * * *
   public final void close() {
      try {
         if (output != null) output.close();
         socket.close();
      } catch (Exception e) {
         if(debug) {
            e.printStackTrace();
         }
      }
   } // close

} // Downlink
