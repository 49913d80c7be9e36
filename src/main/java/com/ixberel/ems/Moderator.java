package com.ixberel.ems;

/**
 * A moderator of the e-meeting service: one row of stems' MODERATOR2.
 */
public class Moderator {

    public String name;
    public String password;
    public int seatLimit;
    public int diskQuota;

    public int getSeatLimit() {
        return seatLimit;
    }
}
