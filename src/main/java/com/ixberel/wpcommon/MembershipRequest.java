/*
 * Group request carrying a user's info and a password; the constructor does not set helpInfo, so
 * it stays null until assigned.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;

public class MembershipRequest extends GroupRequest implements Serializable {
	public static final long serialVersionUID = -4734553135293551526L;
	public UserInfo userInfo;
	public String password;
	public String helpInfo;

	public MembershipRequest(String group, String pwd, UserInfo userInfo) {
		super(group);
		this.userInfo = userInfo;
		password = pwd;
	}
}
