package unnamed;

import com.ixberel.wpcommon.MembershipRequest;

public interface AccessChecker
{

    /**
     * Create a class to handle participant requests.
     */
    public AuthResult createHandler
            (RoomManager table, ConferenceRoom room,
             String login, MembershipRequest creds);
}
