package com.ixberel.wpapi;

import com.ixberel.wpcommon.UserInfo;

/**
 * What the client offers its plug-in panels for sending their messages to the room.
 */
public interface CommunicationManager {
    void sendCustomMessageToAll(char[] programId, byte type, byte[] content);

    void sendCustomMessage(char[] programId, UserInfo user, byte type, byte[] content);
}
