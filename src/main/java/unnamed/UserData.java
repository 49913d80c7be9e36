/*
 * Pairs a UserInfo with an arbitrary payload object.
 */
package unnamed;

import com.ixberel.wpcommon.UserInfo;

public final class UserData {
    public UserInfo user;
    public Object payload;

    public UserData(final UserInfo user, final Object payload) {
        this.user = user;
        this.payload = payload;
    }
}
