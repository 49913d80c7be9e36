package com.ixberel.ets;

import com.ixberel.wps.Bean;

/**
 * A teacher of the e-teaching service: one row of stets' TEACHER.
 */
public class Teacher implements Bean {
    public String id;
    public String name;
    public String email;
    public String password;

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
