package com.ixberel.wpsapi;

import com.ixberel.wpcommon.UserInfo;

import java.util.EventObject;

/**
 * Tells a plug-in that a user joined or left its room; the source is the room.
 */
public class ConferenceEvent extends EventObject {
    public UserInfo user;

    public ConferenceEvent(Object room, UserInfo user) {
        super(room);
        this.user = user;
    }

    public UserInfo getUser() {
        return user;
    }
}
