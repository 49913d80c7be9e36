package com.ixberel.wpsapi;

/**
 * Listens to the users joined or left events on the system.
 */
public interface ISystemMonitor {
    void userJoined(String roomName, String userName, String ip);

    void userLeft(String roomName, String userName, String ip);
}
