/*
 * Maps access codes to meeting objects, hands out and releases tokens through the ConferenceRoom
 * behind a meeting object, and relays audio packets to registered listeners. Add and remove are
 * synchronized and swap in a modified clone of the listener Vector, so firing can walk the current
 * Vector without locking.
 */
package com.ixberel.jni.tcon;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.ConferenceRoom;

public class TCon {

public Hashtable groups;

private transient Vector listeners;

public TCon() {
	groups = new Hashtable();
}

public void putGroup(String accessCode, Object meetingID) {
	groups.put(accessCode, meetingID);
}

public void removeGroup(String accessCode) {
	groups.remove(accessCode);
}

// notifies the registered listeners with a new audio packet
public void sendAudioPacket(Object group, short tmpid, byte data[]) {
	fireAudioPacketArrived(new AudioPacketEvent(this, group, tmpid, data));
}

/**
 * The bytes are decoded with the platform default charset, so a lookup finds putGroup's key only
 * if that decoding yields the same string.
 */
public Object getGroupByAccessCode(byte access_code[]) {
	return groups.get(new String(access_code));
}


/**
 * Allocates a teleconferencing token in the given meeting.
 * @param meetingID the meeting, a ConferenceRoom
 * @param mixTimestamp the timestamp for the token
 * @return the token
 */

public short createTeleTempID(Object meetingID, long mixTimestamp) {
	// A meeting object that is not a ConferenceRoom throws ClassCastException here.
	ConferenceRoom ms = (ConferenceRoom)meetingID;
	return ms.allocateToken(mixTimestamp);
}


public void removeTeleTempID(Object meetingId, short tmpid) {
	ConferenceRoom ms = (ConferenceRoom)meetingId;
	ms.releaseToken(tmpid);
}

public native void open();

public native void close();

public native void receiveAudioPacket(long sid, short tmpid, byte data[], int len);

public synchronized void removeAudioPacketListener(AudioPacketListener l) {
	if( (listeners != null) && listeners.contains(l)) {
		Vector v = (Vector) listeners.clone();
		v.removeElement(l);
		listeners = v;
	}
}

public synchronized void addAudioPacketListener(AudioPacketListener l) {
	Vector v = listeners == null ? new Vector(2) : (Vector) listeners.clone();
	if(!v.contains(l)) {
	  v.addElement(l);
	  listeners = v;
	}
}

public void fireAudioPacketArrived(AudioPacketEvent ev) {
	if(listeners != null) {
		// Reading the field once fixes the snapshot; a concurrent add or remove replaces the field
		// rather than changing this Vector. An exception from one listener stops the later ones.
		Vector list = listeners;
		int size = list.size();
		for(int i=0; i<size; i++)
			((AudioPacketListener)list.elementAt(i)).onAudioPacketArrived(ev);
	}
}

}
