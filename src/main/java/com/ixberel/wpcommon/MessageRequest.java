/*
 * Group request carrying one TextMessage for the named group.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;

public class MessageRequest extends GroupRequest implements Serializable {
	public static final long serialVersionUID = 3485375171559249869L;
	public TextMessage msg;

	public MessageRequest(String group, TextMessage msg) {
		super(group);
		this.msg = msg;
	}

}
