package com.ixberel.wpcommon;

import java.io.Serializable;

/**
 * Poll is a Java object that could be sent to parties to get answers for a question.
 * You could refer to PollReq about how to send this message.
 */
public class Poll implements Serializable {
	public static final long serialVersionUID = -6844901690668197556L;
	/**
	 * the question
	 */
	public String question;
	/**
	 * the options
	 */
	public String[] options;

	/**
	 * Creates a poll.
	 */
	public Poll() {
	}

	/**
	 * Creates a poll.
	 * @param q the question.
	 * @param o the options.
	 */
	public Poll(String q, String[] o) {
		this();
		question = q;
		options = o;
	}
}
