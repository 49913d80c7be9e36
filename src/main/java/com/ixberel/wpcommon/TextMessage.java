package com.ixberel.wpcommon;

import java.io.Serializable;

/**
 * This class is mainly for text passing between client and server.
 */
public class TextMessage implements Serializable {
	/**
	 * A fixed UID lets streams written before field changes still be read; changing it breaks
	 * reading them.
	 */
	public static final long serialVersionUID=4420391745710209141L;

	/**
	 * normal message from user
	 */
	public static final char NORMAL = 'C';
	/**
	 * system message
	 */
	public static final char SYSTEM = 'S';
	
	/**
	 * url message
	 */
	public static final char URL=     'U';
	
	private String userKey;
	private String message;
	/**
	 * Stays NORMAL unless the three-argument constructor or setType sets another type.
	 */
	private char type = NORMAL;
	private int version;
	
	public TextMessage() {	
	}
	
	public TextMessage(String userKey, String message) {
		this.userKey=userKey;
		this.message=message;
	}
	
	public TextMessage(String userKey, String message, char type) {
		this.userKey  = userKey;
		this.message  = message;
		this.type = type;
	}
			
	/**
	 * Returns the part of the user key before the first ':'.
	 */
	public String getUserName() {
		// The key must contain ':'. With none, indexOf gives -1 and substring throws, and a null
		// key throws NullPointerException.
		int x=userKey.indexOf(':');
		return userKey.substring(0,x);
	}
	
	public String getUserKey(){
		return userKey;
	}
	
	public void setUserKey(String key){
		userKey=key;
	}	

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setType(char type) {
		this.type = type;
	}

	public char getType() {
		return type;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}
}
