/*
 * Carries one audio packet to listeners, as built by TCon.sendAudioPacket: the group object it
 * belongs to, a short token and the raw bytes.
 */
package com.ixberel.jni.tcon;

import java.util.EventObject;

public class AudioPacketEvent extends EventObject {

public Object group;
public byte data[];
public short tmpid;

/**
 * Creates new <code>AudioPacketEvent</code> instance.
 * 
 * @param source an <code>Object</code> value
 */
public AudioPacketEvent (Object source) {
	super (source);
}

public AudioPacketEvent (Object source, Object group, short tmpid, byte data[]) {
	super (source);
	this.group = group;
	// The array is kept as given, so changes the sender makes later show through getData.
	this.data = data;
	this.tmpid = tmpid;
}


public Object getGroup() {
	return group;
}

public byte[] getData() {
	return data;
}

public void setData(byte[] data) {
	this.data = data;
}

public void setGroup(Object group) {
	this.group = group;
}

public short getTmpid() {
	return tmpid;
}

public void setTmpid(short tmpid) {
	this.tmpid = tmpid;
}

}
