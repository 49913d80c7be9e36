/*
 * Reply to a join, carrying the user's info and conference settings; any field not set keeps these
 * defaults, and only chairman defaults to null.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;

public class JoinResponse implements Serializable {
	public static final long serialVersionUID = -3633737654372294522L;
	public UserInfo userInfo;
	public long sharedFolderSize = 0;
	public String homePage = "";
	public String confType="CONFERENCING";
	public int confCap = 4095; 
	public int version = 500;
	public String mod = "";
	public String chairman = null;
	public String chairmanPassword = "";

	public JoinResponse() {
	}

}
