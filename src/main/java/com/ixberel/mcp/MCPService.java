/*
 * A bean describing one service, with its display name, MCP app name, web app name and three
 * flags, which AppStore reads to pick the apps in use.
 */
package com.ixberel.mcp;

import com.ixberel.wps.Bean;

import unnamed.XmlSettings;

public class MCPService extends XmlSettings implements Bean {
	
	public String name;
	public String mcpApp;
	public String webApp;
	/**
	 * A new service starts enabled, not always enabled, and visible.
	 */
	public boolean enabled = true;
	/**
	 * When true, AppStore counts the service even while enabled is false.
	 */
	public boolean alwaysEnabled = false;
	/**
	 * Nothing in AppStore reads this flag.
	 */
	public boolean visible = true;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getMcpApp() {
		return mcpApp;
	}

	public void setMcpApp(String app) {
		this.mcpApp = app;
	}
	
	public String getWebApp() {
		return webApp;
	}

	public void setWebApp(String app) {
		this.webApp = app;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isAlwaysEnabled() {
		return alwaysEnabled;
	}

	public void setAlwaysEnabled(boolean alw) {
		this.alwaysEnabled = alw;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
