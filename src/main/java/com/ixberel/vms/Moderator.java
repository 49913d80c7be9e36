package com.ixberel.vms;

/**
 * A moderator of the virtual meeting service: one row of stvms' MODERATOR2.
 */
public class Moderator {

    /** The name. */
    public String a;
    /** The password. */
    public String b;
    /** The seat limit. */
    public int c;
    /** The disk quota. */
    public int d;

    public String getPassword() {
        return b;
    }
}
