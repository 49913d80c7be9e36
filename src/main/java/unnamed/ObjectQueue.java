/*
 * Two first-in-first-out queues guarded by this object's monitor. Producers call addHigh or
 * addLow, which drop the oldest entry when full and then notifyAll. take returns the oldest high
 * entry before any low one, or null when both are empty.
 */
package unnamed;

import java.util.Vector;

/**
 * Keeps objects in two bounded queues; the high queue is taken before the low one.
 *
 * @see ConferenceRoom
 * @see SubscriptionSet
 * 
 */
public final class ObjectQueue
{

    public int highCapacity;
    public int lowCapacity;
    public Vector highQueue;
    public Vector lowQueue;

    public ObjectQueue()
    {
        highCapacity = 200;
        lowCapacity = 20;
        highQueue = new Vector();
        lowQueue = new Vector();
    }

    public ObjectQueue(int highCap, int lowCap)
    {
        // Defaults are set first and then replaced by the arguments.
        highCapacity = 200;
        lowCapacity = 20;
        highQueue = new Vector();
        lowQueue = new Vector();
        highCapacity = highCap;
        lowCapacity = lowCap;
    }

    /**
     * Never blocks; a consumer that wants to wait must wait on this object itself, which the add
     * methods wake.
     */
    public final synchronized Object take()
    {
        if (highQueue.size() > 0)
        {
            Object o = highQueue.elementAt(0);
            highQueue.removeElementAt(0);
            return o;
        }
        else if (lowQueue.size() > 0)
        {
            Object o = lowQueue.elementAt(0);
            lowQueue.removeElementAt(0);
            return o;
        }
        else
        {
            return null;
        }
    }

    public final synchronized void addHigh(Object o)
    {
        // The check runs before adding and uses >, so up to highCapacity + 1 entries are kept:
        // with 200, the queue grows to 201, and each further add drops the oldest and stays at
        // 201.
        if (highQueue.size() > highCapacity)
        {
            highQueue.removeElementAt(0);
        }
        highQueue.addElement(o);
        notifyAll();
    }

    public final synchronized void addLow(Object o)
    {
        if (lowQueue.size() > lowCapacity)
        {
            lowQueue.removeElementAt(0);
        }
        lowQueue.addElement(o);
        notifyAll();
    }
}
