/*
 * Callback that TCon.fireAudioPacketArrived invokes once per audio packet event.
 */
package com.ixberel.jni.tcon;

import java.util.EventListener;

public interface AudioPacketListener extends EventListener {

public void onAudioPacketArrived(AudioPacketEvent ev);

}
