/*
 * Base request naming a group; subclasses pass the group through this constructor.
 */
package com.ixberel.wpcommon;

import java.io.Serializable;

public class GroupRequest implements Serializable {
	public static final long serialVersionUID = -5201251147652884725L;
	public String group;

	public GroupRequest(String group) {
		this.group = group;
	}

}
