package com.ixberel.wpsapi;

import java.util.Vector;

/**
 * What the server offers its plug-ins: sending their messages to the clients of the room.
 */
public interface PluginConnector {
    void sendPluginMessageToAll(char[] progId, byte msgType, byte[] pluginPacket);

    void sendPluginMessage(char[] progId, short id, byte msgType, byte[] pluginPacket);

    Vector getRooms();

    int getMemberCount(String roomName);
}
