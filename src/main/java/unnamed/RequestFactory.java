package unnamed;

import com.ixberel.wpcommon.MembershipRequest;

public interface RequestFactory
{

    /**
     * Create a class to handle participant requests.
     */
    public ConferenceHolder createHandler
            (RoomRegistry table, ConferenceRoom room,
             String login, MembershipRequest creds);
}
