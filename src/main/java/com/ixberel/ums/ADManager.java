package com.ixberel.ums;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.InitialLdapContext;

import unnamed.XmlSettings;

/**
 * Settings kept in admgr.ini. The transient fields are not stored; updateValues derives them from
 * the stored ones.
 */
public class ADManager extends XmlSettings {

	public static ADManager defaultInstance = null;
	
	public String adServer = "localhost";
	public String adDomain = "company.com";
	public String adAdminName = "Administrator";
	public String adAdminPass = "";
	public boolean adUseSSL = false;
	public boolean adUseUPN = true;	// use User Principal Name
	public String adLanguage = "en";	// default display language for all users on AD
	public String adUserGroup = "CIMeeting";
	public String adModeratorGroup = "CIMeetingModerator";
	
	public transient String ldapURL;
	public transient String ldapsURL;
	public transient String baseDN;			// eg: dc=abc,dc=com
	public transient String adminDN;	
	public transient String path = "wvhome/default/admgr.ini";
	
	public ADManager() {
	}
	
	/**
	 * Copies only the connection settings; UPN, language and the group names are left as they are.
	 */
	public void copy(ADManager mgr) {
		adAdminName = mgr.getAdAdminName();
		adAdminPass = mgr.getAdAdminPass();
		adDomain = mgr.getAdDomain();
		adServer = mgr.getAdServer();
		adUseSSL = mgr.isAdUseSSL();
		updateValues();
	}
	
	/**
	 * The setters do not call this, so it must run again after any server, domain or admin name
	 * change.
	 */
	public void updateValues() {
		 
		ldapURL = "ldap://" + adServer + ":" + 389;
		ldapsURL = "ldaps://" + adServer + ":" + 636;
		// A domain without "=" becomes one dc= part per label: "abc.com" gives "dc=abc,dc=com". A
		// domain with "=" is used as the base DN unchanged.
		if(adDomain.indexOf("=") < 0) {
			baseDN = "";
			int i = 0;
			int j;
			// one dc= component per dot-separated part of the domain
			while((j = adDomain.indexOf(".", i)) > 0) {
				baseDN += "dc=" + adDomain.substring(i, j) + ",";
	    		i = j + 1;
	    	}
	    	baseDN += "dc=" + adDomain.substring(i);
		}
		else {
			baseDN = adDomain;
		}
		// A plain admin name is placed in the Users container: "Administrator" gives
		// "cn=Administrator,CN=Users,dc=abc,dc=com". A name containing "=" is taken as a full DN.
		if(adAdminName.indexOf("=") < 0) {
	    	adminDN = "cn=" + adAdminName + ",CN=Users," + baseDN;
		}
		else {
			adminDN = adAdminName;
		}
	}
	
	/**
	 * Derived values are rebuilt after every load.
	 */
	public synchronized void load() {
		load(path);
		updateValues();
	}
	
	public synchronized void store() {
		 store(path);
	}
	
	public static synchronized ADManager getDefaultInstance() {
		if(defaultInstance == null) {
			ADManager adm = new ADManager();
			adm.load();
			defaultInstance = adm;
		}
		return defaultInstance;
	}
	
	/**
	 * Connects using this object's fields; the call to getDefaultInstance only ensures the shared
	 * instance is loaded. Returns null after printing the error if the bind fails.
	 */
	public DirContext getCTX() {
		getDefaultInstance();
		
		// Set up environment for creating initial context
		Hashtable env = new Hashtable(11);
		InitialLdapContext ctx = null;
		env.put(Context.INITIAL_CONTEXT_FACTORY, 
			"com.sun.jndi.ldap.LdapCtxFactory");
		
		if(adUseSSL) {
			// set SSL
			System.setProperty("javax.net.ssl.trustStore", "lib/cacerts");
			env.put(Context.PROVIDER_URL, ldapsURL);
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		else {
			env.put(Context.PROVIDER_URL, ldapURL);
		}
		
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, adminDN);
		env.put(Context.SECURITY_CREDENTIALS, adAdminPass);

		// Create the initial context
		try {
		  	ctx = new InitialLdapContext(env, null);
		} catch (NamingException e) {
		  	System.err.println("Problem getting attribute: " + e);
		}
		return ctx;
	}
	
	/**
	 * Binds as the given user with the URLs computed by the last updateValues. Returns null on any
	 * naming error, so a wrong password and an unreachable server look the same, and for an empty
	 * password, which LDAP would take as an unauthenticated bind.
	 */
	public DirContext getCTX(String login, String pass) {
		if(pass == null || pass.length() == 0) return null;
		// Set up environment for creating initial context
		Hashtable env = new Hashtable(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, 
			"com.sun.jndi.ldap.LdapCtxFactory");
		
		if(adUseSSL) {
			// set SSL
			System.setProperty("javax.net.ssl.trustStore", "lib/cacerts");
			env.put(Context.PROVIDER_URL, ldapsURL);
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		else {
			env.put(Context.PROVIDER_URL, ldapURL);
		}
		
		//sets authentication type
		env.put(Context.SECURITY_AUTHENTICATION, "simple");

		// You need the full DN (distinguished name) to login
		env.put(Context.SECURITY_PRINCIPAL, login);
		env.put(Context.SECURITY_CREDENTIALS, pass);

		// Create the initial directory context
		try {
			return new InitialDirContext(env);
		} catch (NamingException ne) {
			return null;
		}
	}
	
	/**
	 * Loads the settings and writes them back, which creates the file from the defaults when it is
	 * missing.
	 */
	public static void main(String[] args) {
		ADManager mgr = ADManager.getDefaultInstance();
		mgr.store();
	}

	/**
	 * @return the adAdminName
	 */
	public String getAdAdminName() {
		return adAdminName;
	}
	/**
	 * @return the adAdminPass
	 */
	public String getAdAdminPass() {
		return adAdminPass;
	}
	/**
	 * @return the adDomain
	 */
	public String getAdDomain() {
		return adDomain;
	}
	/**
	 * @return the adminDN
	 */
	public String getAdminDN() {
		return adminDN;
	}
	/**
	 * @return the adServer
	 */
	public String getAdServer() {
		return adServer;
	}
	/**
	 * @return the adUseSSL
	 */
	public boolean isAdUseSSL() {
		return adUseSSL;
	}
	/**
	 * @param adAdminName the adAdminName to set
	 */
	public void setAdAdminName(String adAdminName) {
		this.adAdminName = adAdminName;
	}
	/**
	 * @param adAdminPass the adAdminPass to set
	 */
	public void setAdAdminPass(String adAdminPass) {
		this.adAdminPass = adAdminPass;
	}
	/**
	 * @param adDomain the adDomain to set
	 */
	public void setAdDomain(String adDomain) {
		this.adDomain = adDomain;
	}
	/**
	 * @param adminDN the adminDN to set
	 */
	public void setAdminDN(String adminDN) {
		this.adminDN = adminDN;
	}
	/**
	 * @param adServer the adServer to set
	 */
	public void setAdServer(String adServer) {
		this.adServer = adServer;
	}
	/**
	 * @param adUseSSL the adUseSSL to set
	 */
	public void setAdUseSSL(boolean adUseSSL) {
		this.adUseSSL = adUseSSL;
	}
	/**
	 * @return the baseDN
	 */
	public String getBaseDN() {
		return baseDN;
	}
	/**
	 * @return the ldapsURL
	 */
	public String getLdapsURL() {
		return ldapsURL;
	}
	/**
	 * @return the ldapURL
	 */
	public String getLdapURL() {
		return ldapURL;
	}
	/**
	 * @return the adUseUPN
	 */
	public boolean isAdUseUPN() {
		return adUseUPN;
	}
	/**
	 * @param adUsePD the adUseUPN to set
	 */
	public void setAdUseUPN(boolean adUsePD) {
		this.adUseUPN = adUsePD;
	}
	/**
	 * @return the adLanguage
	 */
	public String getAdLanguage() {
		return adLanguage;
	}
	/**
	 * @param adLanguage the adLanguage to set
	 */
	public void setAdLanguage(String adLanguage) {
		this.adLanguage = adLanguage;
	}
	/**
	 * @return the adUserGroup
	 */
	public String getAdUserGroup() {
		return adUserGroup;
	}
	/**
	 * @param adUserGroup the adUserGroup to set
	 */
	public void setAdUserGroup(String adUserGroup) {
		this.adUserGroup = adUserGroup;
	}
	/**
	 * @return the adModeratorGroup
	 */
	public String getAdModeratorGroup() {
		return adModeratorGroup;
	}
	/**
	 * @param adModeratorGroup the adModeratorGroup to set
	 */
	public void setAdModeratorGroup(String adModeratorGroup) {
		this.adModeratorGroup = adModeratorGroup;
	}
}
