package unnamed;

import com.ixberel.wpcommon.MembershipRequest;
import com.ixberel.wps.Conference;

public final class ConferenceAuthenticator implements RequestFactory {
    public final ConferenceHolder createHandler(RoomRegistry registry, ConferenceRoom room, String session,
          MembershipRequest req) {
       // On failure conference stays unset and reason says why.
       ConferenceHolder holder = new ConferenceHolder();
       // get conference id
       String cid = req.group.substring(2);
       // access conference data
       ConferenceCache cache = new ConferenceCache();
       cache.setDirectory(new StringBuffer().append(DefaultPaths.defaultDir).append("/conferences").toString());
       // query the id in conference cache
       Conference conf = cache.loadConference(cid);
       if (conf != null && conf.checkPassword(req.password)) {
          int seat = conf.getSeat();
          int max = room.countUsers();
          // Admission needs the current user count to be strictly below the seat count.
          if (seat > max) {
             holder.conference = conf;
          } else {
             holder.reason = "seat limit exceeded";
          }
       } else
          holder.reason = "";
        return holder;
    } // createHandler
}
