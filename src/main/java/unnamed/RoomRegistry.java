/*
 * Registry of conference rooms, each stored twice: by name in roomsByName and by a random short id
 * in roomsById. A room whose recording flag is set counts as retired: id lookups return null for
 * it, user counts, room counts and summaries skip it, and openRoom replaces it with a fresh room
 * of the same name. Callers share one registry through getInstance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RoomRegistry  {
    
    public Hashtable roomsByName = new Hashtable();
    public Hashtable roomsById = new Hashtable();
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    public static RoomRegistry instance = null;
    /**
     * High-water mark of the totals returned by countUsers; nothing else raises it.
     */
    public int peakUserCount;

    public static RoomRegistry getInstance() {
        if (instance == null)
            instance = new RoomRegistry();
        return instance;
    }

    /**
     * Yields null both for an unknown id and for a room that is recording.
     */
    public final synchronized ConferenceRoom getRoomById(short id) {
        ConferenceRoom room = (ConferenceRoom)roomsById.get(new Short(id));
        if (room != null && room.recording)
            room = null;
        return room;
    }

    public final synchronized ConferenceRoom getRoomById(Short id) {
        ConferenceRoom room = (ConferenceRoom)roomsById.get(id);
        if (room != null && room.recording)
            room = null;
        return room;
    }

    // registers a new room under its name and a random free id
    private ConferenceRoom createRoom(String name) {
        ConferenceRoom room = new ConferenceRoom(name);
        roomsByName.put(name, room);
        Short id;
        do
            id = new Short((short)(3000D * Math.random()));
        while (roomsById.containsKey(id));
        room.serverId = id;
        roomsById.put(id, room);
        return room;
    }

    /**
     * Leaves roomsByName untouched. A recording room loses its id entry and null is returned; any
     * other room, or null for an unknown name, is returned with both tables unchanged.
     */
    public final synchronized ConferenceRoom removeRoom(String name) {
        ConferenceRoom room = (ConferenceRoom)roomsByName.get(name);
        if (room != null && room.recording)  {
            Short id = room.serverId;
            if (roomsById.containsKey(id))
                roomsById.remove(id);
            room = null;
        }
        return room;
    }

    /**
     * Returns the live room for name, creating one on first use; if the stored room is recording,
     * its id is freed and a new room with a new id takes its place under the same name.
     */
    public final synchronized ConferenceRoom openRoom(String name) {
        if (!roomsByName.containsKey(name))
            createRoom(name);
        ConferenceRoom room = (ConferenceRoom)roomsByName.get(name);
        if (room.recording)  {
            Short id = room.serverId;
            if (roomsById.containsKey(id))
                roomsById.remove(id);
            room = createRoom(name);
        }
        return room;
    }

    /**
     * Live view of roomsByName, taken without the lock and including recording rooms.
     */
    public final Enumeration getRooms() {
        return roomsByName.elements();
    }

    public final synchronized int countUsers() {
        int i = 0;
        for (Enumeration e = roomsByName.elements(); e.hasMoreElements();)  {
            ConferenceRoom r = (ConferenceRoom)e.nextElement();
            if (!r.recording)
                i += r.countUsers();
        }
        if (i > peakUserCount)
            peakUserCount = i;
        return i;
    }

    /**
     * Sums users of non-recording rooms whose conferenceId is a key of h; the values of h are
     * ignored.
     */
    public final int countUsersIn(Hashtable h) {
        int i = 0;
        for (Enumeration e = roomsByName.elements(); e.hasMoreElements();)  {
            ConferenceRoom r = (ConferenceRoom)e.nextElement();
            if (!r.recording && h.containsKey(r.conferenceId))
                i += r.countUsers();
        }
        return i;
    }

    public final synchronized Vector listRoomSummaries() {
        Vector summaries = new Vector();
        for (Enumeration e = roomsByName.elements(); e.hasMoreElements();)  {
            ConferenceRoom r = (ConferenceRoom)e.nextElement();
            // Only rooms that are not recording and have at least one user get a summary.
            if (!r.recording && r.countUsers() > 0)  {
                RoomSummary summary = new RoomSummary();
                summary.title = r.conferenceId;
                summary.description = r.conference.getTopic();
                summary.count = r.countUsers();
                summaries.addElement(summary);
            }
        }
        return summaries;
    }

    public final int countActiveRooms() {
        int i = 0;
        for (Enumeration e = roomsByName.elements(); e.hasMoreElements();)  {
            ConferenceRoom r = (ConferenceRoom)e.nextElement();
            if (!r.recording && r.countUsers() > 0)
                i++;
        }
        return i;
    }

    public RoomRegistry() {
        peakUserCount = 0;
    }
}
