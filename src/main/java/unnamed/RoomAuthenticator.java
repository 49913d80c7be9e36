/*
 * Checks a membership request against the configured room entries. On success it returns a holder
 * carrying a new TSConference for the requested room; on failure the holder carries only a reason.
 * setRooms replaces the entries and rebuilds the key index, while createHandler scans the array
 * itself.
 */
package unnamed;

import com.ixberel.tss.TSConference;
import com.ixberel.wpcommon.MembershipRequest;

import java.util.Hashtable;

/**
 * authenticates a room user against the configured room entries
 * and connects it to the appropriate room if found.
 */
public final class RoomAuthenticator
        implements RequestFactory {

    public Hashtable roomsByName = new Hashtable();
    public ConfigEntry[] rooms = new ConfigEntry[0];

    public final void setRooms(ConfigEntry[] rooms) {
        this.rooms = rooms;
        roomsByName.clear();
        for (int i = 0; i < this.rooms.length; i++) {
            ConfigEntry entry = this.rooms[i];
            roomsByName.put(entry.key, entry);
        }
    }

    /**
     * Maps a priority to the room name a request must ask for: 1000 gives Auditorium, and any
     * other value n gives Roomn, so 3 gives Room3.
     */
    public static String roomName(int priority) {
        if (priority == 1000) {
            return ("Auditorium");
        }
        return ("Room" + priority);
    }

    public final ConferenceHolder createHandler(RoomRegistry registry,
            ConferenceRoom conference,
            String sid,
            MembershipRequest request) {
        ConferenceHolder holder = new ConferenceHolder();
        // The requested room is the group with its first two characters dropped; it is compared
        // below with roomName of the matching entry.
        String confSpace = request.group.substring(2);
        /* create conference for the handler */
        TSConference conf = TSConference.newInstance();
        for (int i = 0; i < rooms.length; i++) {
            ConfigEntry entry = rooms[i];
            // Only the first entry whose key equals the username decides; later entries with the
            // same key are never reached.
            if (!entry.key.equals(request.userInfo.username)) {
                continue;
            }
            if (entry.value == null || !entry.value.equals(request.password)) { // a directory user may have no password
                holder.reason = "Wrong key.";
                return (holder);
            }
            if (!roomName(entry.priority).equals(confSpace)) {
                holder.reason = "Wrong room, please log in again.";
                return (holder);
            }
            if (entry.enabled) {
                holder.reason = "You are blocked.";
                return (holder);
            }
            conf.name = confSpace;
            // Teacher and admin labels get an empty ppassword on the conference; every other label
            // gets the fixed string.
            if (entry.label.equals("teacher") || entry.label.equals("admin")) {
                conf.ppassword = "";
            } else {
                conf.ppassword = "sjfsahfhaihwabnfsnaicusauhfiasuhdfjksfls";
            }
            holder.conference = conf;
            return (holder);
        }
        // Reached when no entry's key matches the username.
        holder.reason = "access denied.";
        return (holder);
    }
}//end of class RoomAuthenticator
