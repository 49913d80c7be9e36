/*
 * Holds a list of MCPService entries read from a settings file and derives from it the distinct
 * web-app and MCP-app names of the services in use. getDefaultInstance creates one shared instance
 * on first call and loads it from the default path, and setPath reloads from the new path at once.
 * getWebApps and getMcpApps apply the same filter, skipping a service unless it is always enabled
 * or enabled, skipping blank names, and keeping each name once in first-seen order.
 */
package com.ixberel.mcp;

import java.util.Vector;

import unnamed.XmlSettings;

public class AppStore extends XmlSettings {
	
	public Vector services = new Vector();
	public transient String path = "wvhome/default/apps.ini";
	public static AppStore defaultInstance = null;
	
	/**
	 * Later calls return the same object without reloading, so a changed file is only read again
	 * through load or setPath.
	 */
	public static AppStore getDefaultInstance()
	{
		if(defaultInstance == null) {
			defaultInstance = new AppStore();
			defaultInstance.load();
		}
		return defaultInstance;
	}
	
	public void setPath(String path) {
		this.path = path;
		load();
	}
	
	public String getPath() {
		return path;
	}
	
	public synchronized void load() {
		load(getPath());
	}
	
	public synchronized void store() {
		store(getPath());
	}
	
	/**
	 * @return the distinct web apps of all enabled services
	 */
	public Vector getWebApps() {
		Vector v = new Vector();
		for(int i = 0; i < services.size(); i++) {
			MCPService serv = (MCPService) services.elementAt(i);
			String webApp = serv.getWebApp();
			// alwaysEnabled wins over enabled: a service with enabled false and alwaysEnabled true
			// is still counted.
			if(!serv.isAlwaysEnabled() && !serv.isEnabled())
				continue;
			// A name of only spaces counts as blank, but a kept name is compared and stored
			// untrimmed, so "app" and "app " both appear.
			if(webApp == null || webApp.trim().length() == 0)
				continue;
			else if(!v.contains(webApp))
				v.addElement(webApp);
		}
		return v;
	}
	
	public Vector getMcpApps() {
		Vector v = new Vector();
		for(int i = 0; i < services.size(); i++) {
			MCPService serv = (MCPService) services.elementAt(i);
			String mcpApp = serv.getMcpApp();
			if(!serv.isAlwaysEnabled() && !serv.isEnabled())
				continue;
			if(mcpApp == null || mcpApp.trim().length() == 0)
				continue;
			else if(!v.contains(mcpApp))
				v.addElement(mcpApp);
		}
		return v;
	}
	
	public Vector getServices() {
		return services;
	}
}
