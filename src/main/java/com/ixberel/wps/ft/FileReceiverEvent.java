/*
 * Carries the details of one file-transfer step as an event: the source object that EventObject
 * requires, plus an optional FileInfo, path and long position. Each constructor fills only the
 * values it takes; the others stay null or 0 until a setter is called.
 */
package com.ixberel.wps.ft;

import com.ixberel.wpcommon.FileInfo;

import java.util.EventObject;

public class FileReceiverEvent extends EventObject {
    public FileReceiverEvent(Object source) {
        super(source);
    }

    public FileReceiverEvent(Object source, FileInfo info) {
        super(source);
        setInfo(info);
    }

    public FileReceiverEvent(Object source, FileInfo info, String path) {
        super(source);
        setInfo(info);
        setPath(path);
    }

    public FileReceiverEvent(Object source, FileInfo info, long pos) {
        super(source);
        setInfo(info);
        setPosition(pos);
    }

    public FileInfo getInfo() {
        return info;
    }

    public String getPath() {
        return path;
    }

    public void setInfo(FileInfo i) {
        info = i;
    }

    public void setPath(String p) {
        path = p;
    }


    public long getPosition() {
        return position;
    }


    public void setPosition(long position) {
        this.position = position;
    }

    private long position;

    public FileInfo info;

    public String path;

}
