/*
 * Group polling request from a user, carrying three version counters that each start at 0 until
 * the caller sets them.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;

public class PollingRequest extends GroupRequest implements Serializable {
	public static final long serialVersionUID = -4886236916112418761L;
	public UserInfo userInfo;
	public int messageVer = 0;
	public int membershipVer = 0;
	public int presentVer = 0;

	public PollingRequest(String group) {
		super(group);
	}

}
