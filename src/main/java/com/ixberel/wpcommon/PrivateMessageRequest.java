/*
 * Group request carrying a TextMessage aimed at one peer by peerID; the constructor takes the peer
 * before the message.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;

public class PrivateMessageRequest extends GroupRequest implements
		Serializable {
	public static final long serialVersionUID = -6879106539763355731L;
	public TextMessage msg;
	public String peerID;

	public PrivateMessageRequest(String group, String peerID, TextMessage msg) {
		super(group);
		this.peerID = peerID;
		this.msg = msg;
	}

}
