/*
 * A login that, after the base class reads the request, maps the user name to a slot through the
 * scheduler registered under "ts" and names the conference after it.
 */
package com.ixberel.tss;

import com.ixberel.wps.WPLogin;

import javax.servlet.http.HttpServletRequest;

import unnamed.ServiceRegistry;
import unnamed.ClassSessionScheduler;

public class TSWPLogin extends WPLogin {

	public TSWPLogin() {
	}
	
	public boolean fetchParameters(HttpServletRequest req) {
		super.fetchParameters(req);
		
		ClassSessionScheduler css = (ClassSessionScheduler) ServiceRegistry.getInstance().lookup("ts");
		String slot = css.lookupSlotName(userName);
		if(slot == null) {
			return false;
		}
		else {
			// The conference name is the MCP app name with the slot appended, so "room" and "3"
			// give "room3".
			conference = mcpApp + slot;
			return true;
		}
	}
}
