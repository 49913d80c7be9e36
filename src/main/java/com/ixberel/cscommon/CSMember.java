package com.ixberel.cscommon;

import com.ixberel.wpcommon.UserInfo;

import java.io.Serializable;

/**
 * A member of a content sharing service point, as the clients send it.
 */
public class CSMember implements Serializable {
    public long time;
    public UserInfo ui;
}
