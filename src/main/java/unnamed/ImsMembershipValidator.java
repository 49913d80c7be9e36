/*
 * Decides whether a user may join a conference room, using the same ordered checks as the other
 * validator but with ConferenceDao and ModeratorDirectory as data sources. The steps are: the
 * conference exists, its admin state is 1, the password matches, the time is valid, the room seats
 * are not used up, and the moderator's seat limit is not reached across all rooms keyed by prefix
 * plus conference name. The first failure returns a reason; success returns the conference.
 */
package unnamed;

import com.ixberel.ims.Moderator;
import com.ixberel.wpcommon.MembershipRequest;
import com.ixberel.wps.Conference;

import java.util.Hashtable;
import java.util.Vector;

public final class ImsMembershipValidator implements RequestFactory {
	public final ConferenceHolder createHandler(RoomRegistry roomManager, ConferenceRoom room, String userName, MembershipRequest msg) {

		ConferenceHolder ch = new ConferenceHolder();

		final String sid = msg.group.substring(2);
		final ConferenceDao dao = new ConferenceDao();
		final Conference conference = dao.findConference(sid);
		
		if (conference == null) {
			ch.reason = "no retry";
			return ch;
		}

		if (conference.getAdminState() != 1) {
			ch.reason = "no retry";
			return ch;
		}
		
		// Validation on the conference password
		if (! conference.checkPassword(msg.password)) {
			// The password refusal is the only one with an empty reason.
			ch.reason = "";
			return ch;
		}

		if (! conference.isNowValidTime() ) {
			ch.reason = "no retry";
			return ch;
		}

		// Validation on the conference seats
		if (conference.getSeat() <= room.countUsers()) {
			ch.reason = "seat limit exceeded";
			return ch;
		}

		// Validation on the moderator seats
		ModeratorDirectory moderatorManager = new ModeratorDirectory();
		final String adminId = dao.findModerator(sid);
		final Moderator moderator = moderatorManager.getModerator(adminId);

		Vector<Conference> conferences = dao.findScheduledConferences(
				adminId, 0, 1000);
		
		Hashtable<String, Conference> roomMan = new Hashtable<String, Conference>();

		for (int i = 0; i < conferences.size(); i++) {
			Conference cur = conferences.elementAt(i);

			// Keys must take the same prefix-plus-name form for countUsersIn to find the matching
			// rooms.
			roomMan.put(msg.group.substring(0, 2) + cur.getName(), cur);
		}

		if (moderator.getSeatLimit() <= roomManager.countUsersIn(roomMan)) {

			ch.reason = "seat limit exceeded";

			return ch;
		}

		ch.conference = conference;

		return ch;
	}
}
