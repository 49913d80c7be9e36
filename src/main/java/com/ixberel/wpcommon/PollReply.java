/*
 * Reply to a poll, holding the sender, the chosen answer and a poll id; it is turned into and back
 * from bytes with Java serialization.
 */
package com.ixberel.wpcommon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PollReply implements Serializable {
	public static final long serialVersionUID = -7091440728693268654L;
	public UserInfo sender;
	public int anwser;
	public long pid;

	public PollReply() {
	}

	public PollReply(UserInfo u, long pid, int r) {
		sender = u;
		this.pid = pid;
		anwser = r;
	}

	/**
	 * Returns null instead of throwing when serialization fails.
	 */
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

	public static PollReply fromByteArray(byte[] b) {
		try {
			ObjectInputStream stream = new ObjectInputStream(
					new ByteArrayInputStream(b));
			// Only classes the MESSAGES filter allows are read. A bad stream, a rejected class or
			// a non-PollReply object, whose cast fails, all give null.
			stream.setObjectInputFilter(unnamed.Deserializer.MESSAGES);
			PollReply pr = (PollReply) stream.readObject();
			stream.close();
			return pr;
		} catch (Exception ex) {
			return null;
		}
	}
}
