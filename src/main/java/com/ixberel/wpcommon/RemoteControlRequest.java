package com.ixberel.wpcommon;

import java.io.Serializable;

/**
 * Group request pairing an owner's user info and a controller's user info, given in that order.
 */
public class RemoteControlRequest extends GroupRequest implements Serializable {
	public static final long serialVersionUID = -3001067553326692662L;
	public UserInfo owner;
	public UserInfo controller;

	public RemoteControlRequest(String group, UserInfo owner, UserInfo controller) {
		super(group);
		this.owner = owner;
		this.controller = controller;
	}

}
