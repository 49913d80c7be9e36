package com.ixberel.wpcommon;

import java.io.Serializable;

/**
 * Serializable holder for two bridge strings, both null until set.
 */
public class ServerConfig implements Serializable {
	public static final long serialVersionUID = -5068533613636647491L;
	public String avtBridge;
	public String asBridge;

}
