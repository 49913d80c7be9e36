/*
 * Answer in a message thread; both constructors stamp time with the creation moment in
 * milliseconds.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;

public class Answer extends ThreadedMessage implements Serializable {
	public static final long serialVersionUID = 8339309636712758169L;

	public Answer() {
		time = System.currentTimeMillis();
	}
	public Answer(String id, UserInfo user, String message) {
		this.id = id;
		this.user = user;
		this.message = message;
		time = System.currentTimeMillis();
	}

}
