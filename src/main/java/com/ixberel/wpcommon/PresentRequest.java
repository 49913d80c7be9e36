/*
 * Group request from a user with a type code and a context object; the context must itself be
 * serializable for the request to serialize.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;

public class PresentRequest extends GroupRequest implements Serializable {
	public static final long serialVersionUID = -6112839698122649420L;
	public UserInfo userInfo;
	public int type;
	public Object context;

	public PresentRequest(String group, UserInfo userInfo, int type,
			Object context) {
		super(group);
		this.userInfo = userInfo;
		this.type = type;
		this.context = context;
	}
}
