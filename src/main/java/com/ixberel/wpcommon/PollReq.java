/*
 * Poll request that pairs a sender with a Poll and an id taken from the clock at creation;
 * toByteArray and fromByteArray convert it with Java serialization, and both return null on any
 * failure.
 */
package com.ixberel.wpcommon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A poll request to parties; toByteArray gives the bytes to send with WPPanel.sendMessage.
 */
public class PollReq implements Serializable {
	public static final long serialVersionUID = 6283660795665844380L;
	/**
	 * The sender is you.
	 */
	public UserInfo sender;
	public Poll poll;
	/**
	 * Zero until the two-argument constructor sets it to the current time in milliseconds, so two
	 * requests made in the same millisecond share an id.
	 */
	public long id = 0;

	public PollReq() {
	}

	public PollReq(UserInfo u, Poll poll) {
		this.poll = poll;
		sender = u;
		id = System.currentTimeMillis();
	}

	public byte[] toByteArray() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream stream = new ObjectOutputStream(bout);
			stream.writeObject(this);
			stream.flush();
			stream.close();
			return bout.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}

	public static PollReq fromByteArray(byte[] b) {
		try {
			ObjectInputStream stream = new ObjectInputStream(
					new ByteArrayInputStream(b));
			// Reads through the MESSAGES input filter; a rejected class, a broken stream or a
			// non-PollReq object, whose cast fails, gives null.
			stream.setObjectInputFilter(unnamed.Deserializer.MESSAGES);
			PollReq pr = (PollReq) stream.readObject();
			stream.close();
			return pr;
		} catch (Exception ex) {
			return null;
		}

	}
}
