/*
 * Holds one moderator's account as public fields with accessors; password and seat limit have
 * getters but no setters, so they are written through the fields directly, and diskQuota has
 * neither.
 */
package com.ixberel.ims;

/**
 * A moderator of the instant messaging service: one row of stims' MODERATOR2.
 */
public class Moderator {

    public String name;
    public String displayName;
    public String password;
    /**
     * These defaults hold until a caller overwrites them: 20 seats and a disk quota of 100000000.
     */
    public int seatLimit = 20;
    public int diskQuota = 100000000;
    public boolean moderator;
    public int status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPassword() {
        return password;
    }

    public int getSeatLimit() {
        return seatLimit;
    }

    public boolean isModerator() {
        return moderator;
    }

    public void setModerator(boolean moderator) {
        this.moderator = moderator;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
