/*
 * Response carrying a type code, a user's info and a context object; the constructor takes type
 * before userInfo.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;

public class PresentResponse implements Serializable {
	public static final long serialVersionUID = 6326414701782387258L;
	public UserInfo userInfo;
	public int type;
	public Object context;

	public PresentResponse(int type, UserInfo userInfo, Object context) {
		this.userInfo = userInfo;
		this.type = type;
		this.context = context;
	}

}
