package com.ixberel.wpsapi;

/**
 * The system monitor used when none is configured or loads: it does nothing.
 */
public class DummySystemMonitor implements ISystemMonitor {
    public void userJoined(String roomName, String userName, String ip) {
    }

    public void userLeft(String roomName, String userName, String ip) {
    }
}
