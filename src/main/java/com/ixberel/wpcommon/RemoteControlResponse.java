package com.ixberel.wpcommon;

import java.io.Serializable;

/**
 * Response pairing owner and controller user info, like the request but without a group name.
 */
public class RemoteControlResponse implements Serializable {
	public static final long serialVersionUID = 2208443277142286732L;
	public UserInfo owner;
	public UserInfo controller;

	public RemoteControlResponse(UserInfo owner, UserInfo controller) {
		this.owner = owner;
		this.controller = controller;
	}

}
