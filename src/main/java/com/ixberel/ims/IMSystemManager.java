package com.ixberel.ims;

import unnamed.XmlSettings;

public class IMSystemManager extends XmlSettings {

public String dialInNumber = "";
public boolean useAD = false;

/**
 * Field initializers run before the constructor body, so SYSMGRFILE already holds its default path
 * when load runs here.
 */
public IMSystemManager() {
	load();
}

public transient String SYSMGRFILE = "wvhome/ims/imsysmgr.ini";

public static IMSystemManager defaultInstance = null;

/**
 * Creates the shared instance on the first call, which loads it. Later calls return that same
 * object.
 */
public static IMSystemManager getDefaultInstance() {
	if(defaultInstance==null) {
		defaultInstance = new IMSystemManager();
	}
	return defaultInstance;
}

/**
 * Reloads from the new path at once, which replaces any unsaved values held in memory.
 */
public void setAdminPath(String path) {
	this.SYSMGRFILE = path;
	load();
}

public String getAdminPath() {
	return SYSMGRFILE;
}

public synchronized void load() {
	super.load(SYSMGRFILE);
}

public synchronized void store() {
	super.store(SYSMGRFILE);
}

/**
 * Getter for property useAD.
 * @return Value of property useAD.
 */
public boolean isUseAD() {
    return useAD;
}

/**
 * Setter for property useAD.
 * @param useAD New value of property useAD.
 */
public void setUseAD(boolean useAD) {
    this.useAD = useAD;
}

/**
 * Getter for property dialInNumber.
 * @return Value of property dialInNumber.
 */
public String getDialInNumber() {
    return dialInNumber;
}

/**
 * Setter for property dialInNumber.
 * @param dialInNumber New value of property dialInNumber.
 */
public void setDialInNumber(String dialInNumber) {
    this.dialInNumber = dialInNumber;
}

}
