/*
 * Background loop that once a minute polls the participants of every room in rooms, then sends a
 * test packet through every entry of gateways.
 */
package unnamed;

import java.util.Enumeration;

public final class PeriodicChecker extends Thread
{

    /**
     * Both registries must be set before the thread starts; otherwise each round throws and the
     * catch swallows it.
     */
    public RoomRegistry rooms;
    public SessionRegistry gateways;

    public final void run()
    {
        while (true)
        {
            // An exception from any room or gateway ends the current round early, but the loop
            // carries on with the next minute.
            try
            {
                sleep(60 * 1000);
                Enumeration e;

                for (e = this.rooms.getRooms(); e.hasMoreElements();)
                {
                    ConferenceRoom room = (ConferenceRoom) e.nextElement();
                    room.pollParticipants();
                }

                for (e = this.gateways.getAll(); e.hasMoreElements();)
                {
                    SubscriptionSet gateway = (SubscriptionSet) e.nextElement();
                    gateway.sendTestPacket();
                }
            }
            catch (Exception e)
            {
            }
        }
    }
}
