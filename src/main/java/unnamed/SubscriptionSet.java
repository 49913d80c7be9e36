/*
 * Tracks subscribed group and client index pairs and forwards test packets to a GatewayConnection,
 * which must be set before sendTestPacket is called. Each pair is packed into one Integer, for
 * example group 2 and client 5 give 0x20005 = 131077, and that Integer is stored as both key and
 * value, so getMembers enumerates the packed keys.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SubscriptionSet {

  public GatewayConnection connection;
  public Hashtable members = new Hashtable();
  public short sequence = 0;

  public SubscriptionSet(String reportServer) {
  }

  public final Enumeration getMembers() {
    return members.elements();
  }

  public final void addMember(short groupidx, short clientidx) {
    Integer key = new Integer((groupidx<<16) | clientidx);
    members.put(key, key);
  }

  public final void removeMember(short groupidx, short clientidx) {
    Integer key = new Integer((groupidx<<16) | clientidx);
    members.remove(key);
  }

  public final void sendTestPacket() {
    connection.sendTestPacket();
  }
}
