package com.ixberel.wpcommon;

import java.io.Serializable;

/**
 * A text message posted by a user, with its id and time.
 */
public class ThreadedMessage implements Serializable{
	
	public static final long serialVersionUID=-6947952547827160641L;
	
	public String id;
 	
	public long time;
	
	public UserInfo user;
	
	public String message;
	
	public String getUserName()
	{
		// Throws NullPointerException while user is unset.
		return user.getUsername();
	}
	
	public String getMessage()
	{
		return message;
	}
	
}
