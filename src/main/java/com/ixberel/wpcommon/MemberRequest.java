/*
 * Group request that also carries one user's info, passed in along with the group name.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;

public class MemberRequest extends GroupRequest implements Serializable {
	public static final long serialVersionUID = 5790335520602957638L;
	public UserInfo userInfo;

	public MemberRequest(String group, UserInfo userInfo) {
		super(group);
		this.userInfo = userInfo;
	}

}
