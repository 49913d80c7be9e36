/*
 * Holds one gateway packet as public fields, all zero or null on creation; getTestPacket returns
 * an instance whose only difference is gwtype set to -2.
 */
package com.ixberel.wps.gateway;

import java.io.Serializable;

public class GWPacket implements Serializable {
    public byte gwtype = 0;

    public short gwgroup = 0;

    public short gwuser = 0;

    public byte type = 0;

    public short para = 0;

    public int len = 0;

    public byte[] data = null;

    public GWPacket() {
    }

    public static GWPacket getTestPacket() {
        GWPacket p = new GWPacket();
        p.gwtype = (byte) (-2);
        return p;
    }
}
