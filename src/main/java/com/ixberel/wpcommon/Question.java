/*
 * Question in a message thread that collects its Answer objects in vAnswers.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;
import java.util.Vector;

public class Question extends ThreadedMessage implements Serializable {
	public static final long serialVersionUID = 56747395750629101L;
	public Vector vAnswers = new Vector();

	public Question() {
		time = System.currentTimeMillis();
	}
	public Question(UserInfo user) {
		this();
		this.user = user;
		// this() sets time first, and id joins the user's key string with it: key u1 at time 1000
		// gives u11000. A null user throws.
		id = user.getKey() + time;
	}
	public Question(UserInfo user, String message) {
		this(user);
		this.message = message;
	}
	public void addAnswer(Answer a){
		vAnswers.addElement(a);
	}

}
