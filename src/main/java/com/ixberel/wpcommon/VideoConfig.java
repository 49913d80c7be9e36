package com.ixberel.wpcommon;

import java.io.Serializable;

/**
 * This is the video configuration bean class.
 */
public class VideoConfig implements Serializable {
	/**
	 * A fixed UID keeps older serialized configs readable when fields are added.
	 */
	public static final long serialVersionUID=-4571934521077648006L;
	
	public int resolution=1;
}
