/*
 * Links a UserInfo to a slot number and a state, both starting at 0. getUserKey needs user set,
 * which the no-argument constructor leaves null.
 */
package unnamed;

import com.ixberel.wpcommon.UserInfo;

public final class UserSlot {
    public UserInfo user;
    public int slot = 0;
    public int state = 0;

    public UserSlot() {
    }

    public UserSlot(final UserInfo u, final int i) {
        user = u;
        slot = i;
    }

    public final String getUserKey() {
        return user.getKey();
    }
}
