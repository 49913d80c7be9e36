package unnamed;

import java.util.Vector;

/** Holds messages on three queues (high, normal and low priority),
  * each limited to a set number of messages.
  **/
public final class MessageQueue
{

    public MessageQueue ()
    {
    }

    public MessageQueue (int highLimit, int normalLimit, int lowLimit)
    {
        this.highLimit = highLimit;
        this.normalLimit = normalLimit;
        this.lowLimit = lowLimit;
    }

    /** Get oldest high priority message. */
    public final synchronized Object takeHighPriority ()
    {
        if (highPriorityFirst && highQueue.size () > 0)
        {
            Object head = highQueue.elementAt (0);
            highQueue.removeElementAt (0);
            return head;
        }
        return null;
    }

    /** Get the oldest message with the highest priority. */
    public final synchronized Object takeNext ()
    {
        if (!highPriorityFirst && highQueue.size () > 0)
        {
            Object head = highQueue.elementAt (0);
            highQueue.removeElementAt (0);
            return head;
        }

        if (normalQueue.size () > 0)
        {
            Object head = normalQueue.elementAt (0);
            normalQueue.removeElementAt (0);
            return head;
        }

        if (lowQueue.size () > 0)
        {
            Object head = lowQueue.elementAt (0);
            lowQueue.removeElementAt (0);
            return head;
        }

        return null;
    }

    /** Offer a higher priority message. */
    public final synchronized void offerHighPriority (Object o)
    {
        if (highQueue.size () > highLimit)
        {
            // Throw away the message
            highQueue.removeElementAt (0);
        }
        highQueue.addElement (o);
        // Inform a waiting reader
        this.notifyAll ();
    }

    /** Offer a normal priority message. */
    public final synchronized void offerNormal (Object o)
    {
        if (normalQueue.size () > normalLimit)
        {
            // Throw away the message
            normalQueue.removeElementAt (0);
        }
        normalQueue.addElement (o);
        // Inform a waiting reader
        this.notifyAll ();
    }

    /** Offer a low priority message. */
    public final synchronized void offerLowPriority (Object o)
    {
        if (lowQueue.size () > lowLimit)
        {
            boolean seenZero = false;
            boolean trimmed = false;
            for (int i = 0; i < lowQueue.size (); i++)
            {
                Packet m = (Packet)lowQueue.elementAt (i);
                if (m.data[0] != 0)
                {
                    // First non-zero message after a zero one: drop everything before it
                    if (seenZero)
                    {
                        trimmed = true;
                        for (int j = 0; j < i; j++) lowQueue.removeElementAt (0);
                        lowQueue.addElement (o);
                        notifyAll ();
                        break;
                    }
                }
                else
                {
                    seenZero = true;
                }
            }

            if (!trimmed)
            {
                lowQueue.removeAllElements ();
                lowQueue.addElement (o);
                notifyAll ();
            }
            return;
        }

        lowQueue.addElement (o);
        notifyAll ();
    }

    /** High priority messages. */
    public Vector highQueue = new Vector ();

    /** Normal priority messages. */
    public Vector normalQueue = new Vector ();

    /** Low priority messages. */
    public Vector lowQueue = new Vector ();

    /** Maximum number of high priority messages to queue. */
    public int highLimit = 100;

    /** Maximum number of normal priority messages to queue. */
    public int normalLimit = 200;

    /** Maximum number of low priority messages to queue. */
    public int lowLimit = 100;

    /** Serve high priority messages only through takeHighPriority. */
    public boolean highPriorityFirst = false;
}
