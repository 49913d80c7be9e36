package com.ixberel.tss;

/**
 * A user of a scheduled class session.
 */
public class TSUser {
    public String username;
    public String password;
    /** true when the user is blocked. */
    public boolean enabled = false;

    public TSUser(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
