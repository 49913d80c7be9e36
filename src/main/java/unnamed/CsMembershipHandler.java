/*
 * Decides whether a membership request may join, by building a Conference from the request's group
 * name and ServicePointConfig. The part of the group name after its first two characters is split
 * on '|'. One token must equal the service point name and yields a training conference with two
 * plugins. Three tokens name the service point, a representative and one of its rooms, and yield a
 * conferencing setup protected by that representative's password. Any failure returns a holder
 * with a reason and no conference.
 */
package unnamed;

import com.ixberel.wpcommon.MembershipRequest;
import com.ixberel.wpcommon.Plugin;
import com.ixberel.wps.Conference;

import java.util.StringTokenizer;
import java.util.Vector;

public final class CsMembershipHandler implements RequestFactory {
    public final ConferenceHolder createHandler(final RoomRegistry context,
        final ConferenceRoom room, final String sid,
        final MembershipRequest request) {
        RepresentativeConfig representative;
        RoomConfig roomConfig;

        ConferenceHolder holder = new ConferenceHolder();
        // Drops a two-character prefix. A group shorter than two characters throws.
        String path = request.group.substring(2);

        ServicePointConfig config = ServicePointConfig.getInstance();

        StringTokenizer tokenizer = new StringTokenizer(path, "|");
        // Holds at most ten tokens; an eleventh throws ArrayIndexOutOfBoundsException. Example:
        // "xxsp|rep|r1" gives the three tokens "sp", "rep" and "r1".
        String[] tokens = new String[10];
        int count = 0;

        while (tokenizer.hasMoreTokens()) {
            tokens[count] = tokenizer.nextToken();
            count++;
        }

        Conference conference = new Conference();

        if (count == 0) {
            // Every rejection except the seat limit uses an empty reason. Two tokens, or more than
            // three, fall to the final branch.
            holder.reason = "";

            return holder;
        } else if (count == 1) {
            // The service point match ignores case, but representative names and room ids are
            // compared case-sensitively.
            if (!tokens[0].equalsIgnoreCase(config.servicePointName)) {
                holder.reason = "";

                return holder;
            }

            conference.addPlugin(new Plugin("CS Server", "server", "",
                    "com.ixberel.cs.CSSPlugin",
                    new StringBuffer().append(config.servicePointName).append(
                        ".xml").toString()));
            conference.addPlugin(new Plugin("CS Client", "home", "cshome703.jar",
                    "com.ixberel.pluginsample.CSHome", config.homePage));
            conference.name = request.group;
            conference.password = "";
            conference.topic = config.title;
            conference.homePage = config.homePage;
            conference.confType = "TRAINING1";
        } else if (count == 3) {
            if (!tokens[0].equalsIgnoreCase(config.servicePointName)) {
                holder.reason = "";

                return holder;
            }

            Vector knownRepresentatives = config.representatives;
            representative = null;

            for (int i1 = 0; i1 < knownRepresentatives.size(); i1++) {
                RepresentativeConfig candidate = (RepresentativeConfig) knownRepresentatives
                    .elementAt(i1);

                // There is no break, so when several entries match, the last one wins.
                if (tokens[1].equals(candidate.name)) {
                    representative = candidate;
                }
            }

            if (representative == null) {
                holder.reason = "";

                return holder;
            }

            Vector availableRooms = representative.rooms;
            roomConfig = null;

            for (int i1 = 0; i1 < availableRooms.size(); i1++) {
                RoomConfig candidateRoom = (RoomConfig) availableRooms
                    .elementAt(i1);

                if (tokens[2].equals(candidateRoom.roomId)) {
                    roomConfig = candidateRoom;
                }
            }

            if (roomConfig == null) {
                holder.reason = "";

                return holder;
            }

            conference.name = request.group;
            conference.password = representative.password;
            conference.topic = roomConfig.title;
            conference.homePage = roomConfig.homePage;
            conference.confType = "MCONFERENCING";
            conference.audioBuffer = roomConfig.audioBuffer;
            conference.pushSpeed = roomConfig.pushSpeed;
            conference.shareSpeed = roomConfig.shareSpeed;
            conference.sharedFolderSize = 1000000000L;

            // The password is checked only on the three-token path, against the representative's
            // password copied just above.
            if (!conference.checkPassword(request.password)) {
                holder.reason = "";

                return holder;
            }
        } else {
            holder.reason = "";

            return holder;
        }

        // Applies to both paths. Equal counts already reject. Example: 10 seats and 10 users gives
        // "seat limit exceeded".
        if (conference.getSeat() <= room.countUsers()) {
            holder.reason = "seat limit exceeded";

            return holder;
        }

        holder.conference = conference;

        return holder;
    }
}
