package com.ixberel.wpsapi;

/**
 * Listens to the users joined or left events on the system.
 */
public class SimpleSystemMonitor implements ISystemMonitor {
    public void userJoined(String roomName, String userName, String ip) {

        System.out.println("" + System.currentTimeMillis() + " userJoined: " + userName + "   (IP=" + ip + ")" + " Room=" + roomName);
    }

    public void userLeft(String roomName, String userName, String ip) {
        System.out.println("" + System.currentTimeMillis() + "userLeft: " + userName + "   (IP=" + ip + ")" + " Room=" + roomName);
    }
}
