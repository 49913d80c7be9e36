/*
 * Admits a membership request to a moderated conference looked up through EmsmConferenceDao by the
 * group name minus its two-character prefix. The checks run in order: the conference exists, its
 * admin state is 1, the password matches, the current time is valid, the room has a free seat, a
 * moderator has reserved it, and the moderator's seat limit across all their rooms is not reached.
 * The first failed check sets the reason and leaves the conference unset. "no retry", "" and the
 * two seat/reservation messages let callers tell the failures apart.
 */
package unnamed;

import com.ixberel.emsm.Moderator;
import com.ixberel.wpcommon.MembershipRequest;
import com.ixberel.wps.Conference;

import java.util.Hashtable;
import java.util.Vector;

public final class ModeratedMembershipHandler implements RequestFactory {
    public final ConferenceHolder createHandler(final RoomRegistry context,
        final ConferenceRoom room, final String sid,
        final MembershipRequest request) {
        String moderatorId;

        ConferenceHolder holder = new ConferenceHolder();
        Conference conf = null;
        String confName = request.group.substring(2);

        EmsmConferenceDao dao = new EmsmConferenceDao();
        conf = dao.findConference(confName);

        if (conf == null) {
            holder.reason = "no retry";

            return holder;
        }

        if (conf.getAdminState() != 1) {
            holder.reason = "no retry";

            return holder;
        }

        if (!conf.checkPassword(request.password)) {
            holder.reason = "";

            return holder;
        }

        if (!conf.isNowValidTime()) {
            holder.reason = "no retry";

            return holder;
        }

        if (conf.getSeat() <= room.countUsers()) {
            holder.reason = "seat limit exceeded";

            return holder;
        }

        ModeratorRepository mmaster = new ModeratorRepository();
        moderatorId = dao.findModeratorName(confName);

        if (moderatorId == null) {
            holder.reason = "This room has not been reserved.";

            return holder;
        }

        Moderator allocation = mmaster.getModerator(moderatorId);

        // At most 1000 of the moderator's conferences are listed, starting at offset 0.
        Vector moderatorRooms = dao.listConferencesByModerator(moderatorId, 0,
                1000);

        Hashtable table = new Hashtable();

        for (int i = 0; i < moderatorRooms.size(); i++) {
            Conference tmp_conf = (Conference) moderatorRooms.elementAt(i);
            // Keys take the same form as request.group. Example: prefix "xx" and conference "c1"
            // give "xxc1".
            table.put(request.group.substring(0, 2) + tmp_conf.getName(), tmp_conf);
        }

        // Counts users across all listed rooms. Equal to the limit already rejects.
        if (allocation.getSeatLimit() <= context.countUsersIn(table)) {
            holder.reason = "seat limit exceeded";

            return holder;
        }

        holder.conference = conf;

        return holder;
    }
}
