package unnamed;

import java.util.Enumeration;

public final class PeriodicChecker extends Thread
{

    public RoomRegistry sessions;
    public SessionRegistry connections2;

    public final void run()
    {
        while (true)
        {
            try
            {
                sleep(60 * 1000);
                Enumeration e;

                for (e = this.sessions.getRooms(); e.hasMoreElements();)
                {
                    ConferenceRoom cnf = (ConferenceRoom) e.nextElement();
                    cnf.pollParticipants();
                }

                for (e = this.connections2.getAll(); e.hasMoreElements();)
                {
                    SubscriptionSet con = (SubscriptionSet) e.nextElement();
                    con.sendTestPacket();
                }
            }
            catch (Exception e)
            {
            }
        }
    }
}
