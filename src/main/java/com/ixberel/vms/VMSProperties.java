/*
 * Keeps settings, including confPort, in a file whose path is SYSMGRFILE. getDefaultInstance
 * creates and loads one shared instance on first use. load, store and setAdminPath all read or
 * write through that path via Settings.
 */
package com.ixberel.vms;

import unnamed.Settings;

public class VMSProperties extends Settings{
	public static VMSProperties defaultInstance = null;
	public int confPort = 7780;
	/**
	 * Transient, so Java serialization skips the path, and a deserialized copy gets this default
	 * path back.
	 */
	public transient String SYSMGRFILE = "wvhome/vms/vmsprop.ini";
	public VMSProperties(){
	}
	public static VMSProperties getDefaultInstance(){
		if (defaultInstance == null){
			defaultInstance = new VMSProperties();
			defaultInstance.load();
		}
		return defaultInstance;
	}

	public void setAdminPath(String path){
		// Reloads from the new path at once, so the change takes effect on the next read.
		SYSMGRFILE = path;
		load();
	}
	public String getAdminPath(){
		return SYSMGRFILE;
	}
	public synchronized void load(){
		load(SYSMGRFILE);
	}
	public synchronized void store(){
		store(SYSMGRFILE);
	}
    /**
     * @return Returns the confPort.
     */
    public int getConfPort() {
        return confPort;
    }
    /**
     * @param confPort The confPort to set.
     */
    public void setConfPort(int confPort) {
        this.confPort = confPort;
    }
}
