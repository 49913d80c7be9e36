package com.ixberel.wpsapi;

/**
 * Receives the join and leave events of a room.
 */
public interface ConferenceListener {
    void userJoined(ConferenceEvent e);

    void userLeft(ConferenceEvent e);
}
