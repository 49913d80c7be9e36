package com.ixberel.vms;

/**
 * A moderator of the virtual meeting service: one row of stvms' MODERATOR2.
 */
public class Moderator {

    public String name;
    public String password;
    public int seatLimit;
    public int diskQuota;

    public String getPassword() {
        return password;
    }
}
