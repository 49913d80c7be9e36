package com.ixberel.ims;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.InitialLdapContext;

import unnamed.XmlSettings;

/**
 * Manager associated with the directory service.
 */
 
public class ADManager extends XmlSettings {

public static ADManager defaultInstance = null;

public String adServer = "localhost";
public String adDomain = "company.com";
public String adAdminName = "Administrator";
public String adAdminPass = "";

public boolean adUseSSL = false;
public boolean adUseUPN = true;
public String adLanguage = "en";
public String adUserGroup = "CIMeeting";
public String adModeratorGroup = "CIMeetingModerator";

public transient String ldapURL;
public transient String ldapsURL;
public transient String baseDN;
public transient String adminDN;

/**
 * This is a relative path, so the file is resolved against the working directory.
 */
public transient String path = "wvhome/ims/admgr.ini";

/**
 * Copies only the connection fields. The UPN, language and group settings keep their current
 * values. The derived URLs and DNs are then recomputed.
 */
public void copy(ADManager o) {
	adAdminName = o.getAdAdminName();
	adAdminPass = o.getAdAdminPass();
	adDomain = o.getAdDomain();
	adServer = o.getAdServer();
	adUseSSL = o.isAdUseSSL();
	updateValues();
}

/**
 * The URLs and DNs are transient and the setters do not refresh them, so call this after any
 * change to adServer, adDomain or adAdminName. For example, "company.com" with "Administrator"
 * gives baseDN "dc=company,dc=com" and adminDN "cn=Administrator,CN=Users,dc=company,dc=com".
 */
public void updateValues() {
	ldapURL = "ldap://"+adServer +":389";
	ldapsURL = "ldaps://"+adServer +":636";
	// A domain that already contains "=" is taken as the base DN exactly as written.
	if(adDomain.indexOf("=")<0) {
		int b;
		baseDN = "";
		int e = 0;
		// Each dot-separated label becomes one dc component, so "a.b.c" gives "dc=a,dc=b,dc=c". An
		// empty domain gives "dc=". A dot at index 0 ends the loop, so ".com" gives "dc=.com".
		while((b=adDomain.indexOf(".", e))>0) {
			baseDN +="dc=" + adDomain.substring(e, b) +",";
			e = b+1;
		}
		baseDN +="dc=" + adDomain.substring(e);
	}
	else baseDN = adDomain;
	// A name that contains "=" is used as the full admin DN.
	if(adAdminName.indexOf("=")<0)
		adminDN ="cn="+adAdminName+",CN=Users," + baseDN;
	else adminDN = adAdminName;
}


/**
 * The derived fields are not stored, so they must be rebuilt after every load.
 */
public synchronized void load() {
	super.load(path);
	updateValues();
}

public synchronized void store() {
	super.store(path);
}

/**
 * Creates and loads the shared instance on the first call. Later calls return that same object.
 */
public static synchronized ADManager getDefaultInstance() {
	if(defaultInstance==null) {
		ADManager adm = new ADManager();
		adm.load();
		defaultInstance = adm;
	}
	return defaultInstance;
}

/**
 * Binds with simple authentication as adminDN and adAdminPass, using this instance's fields. If
 * the bind fails, the error is printed and null is returned.
 */
public DirContext getCTX() {
		ADManager.getDefaultInstance();
		
		Hashtable env = new Hashtable(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		if(adUseSSL) {
			// Sets a JVM-wide system property, so it applies to every later SSL connection in the
			// process.
			System.setProperty("javax.net.ssl.trustStore","lib/cacerts");
			env.put(Context.PROVIDER_URL, ldapsURL);
			env.put(Context.SECURITY_PROTOCOL ,"ssl");
		}
		else
		env.put(Context.PROVIDER_URL, ldapURL);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, adminDN);
		env.put(Context.SECURITY_CREDENTIALS, adAdminPass);

	    InitialLdapContext ctx=null;
		try {
			ctx = new InitialLdapContext(env , null);
		} catch (javax.naming.NamingException ex) { 
				System.err.println("Problem getting attribute: " + ex); 
		}  
	return ctx;
}

/**
 * Binds with the given DN and password. Any naming error, including rejected credentials, gives
 * null instead of an exception; so does an empty password, which LDAP would take as an
 * unauthenticated bind.
 */
public DirContext getCTX(String dn, String password) {
		if(password==null || password.length()==0) return null;
		Hashtable env = new Hashtable(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		if(adUseSSL) {
			System.setProperty("javax.net.ssl.trustStore","lib/cacerts");
			env.put(Context.PROVIDER_URL, ldapsURL);
			env.put(Context.SECURITY_PROTOCOL ,"ssl");
		}
		else
		env.put(Context.PROVIDER_URL, ldapURL);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
		} catch (NamingException ex) {
			return null;
		}
		return ctx;
}

/**
 * Loads the settings from path and writes them back to the same file.
 */
public static void main(String a[]) {
	ADManager adm = getDefaultInstance();
	adm.store();
}

/**
 * Getter for property adAdminName.
 * @return Value of property adAdminName.
 */
public String getAdAdminName() {
    return adAdminName;
}

/**
 * Getter for property adAdminPass.
 * @return Value of property adAdminPass.
 */
public String getAdAdminPass() {
    return adAdminPass;
}

/**
 * Getter for property adDomain.
 * @return Value of property adDomain.
 */
public String getAdDomain() {
    return adDomain;
}

/**
 * Getter for property adminDN.
 * @return Value of property adminDN.
 */
public String getAdminDN() {
    return adminDN;
}

/**
 * Getter for property adServer.
 * @return Value of property adServer.
 */
public String getAdServer() {
    return adServer;
}

/**
 * Getter for property adUseSSL.
 * @return Value of property adUseSSL.
 */
public boolean isAdUseSSL() {
    return adUseSSL;
}

/**
 * Setter for property adAdminName.
 * @param adAdminName New value of property adAdminName.
 */
public void setAdAdminName(String adAdminName) {
    this.adAdminName = adAdminName;
}

/**
 * Setter for property adAdminPass.
 * @param adAdminPass New value of property adAdminPass.
 */
public void setAdAdminPass(String adAdminPass) {
    this.adAdminPass = adAdminPass;
}

/**
 * Setter for property adDomain.
 * @param adDomain New value of property adDomain.
 */
public void setAdDomain(String adDomain) {
    this.adDomain = adDomain;
}

/**
 * Setter for property adminDN.
 * @param adminDN New value of property adminDN.
 */
public void setAdminDN(String adminDN) {
    this.adminDN = adminDN;
}

/**
 * Setter for property adServer.
 * @param adServer New value of property adServer.
 */
public void setAdServer(String adServer) {
    this.adServer = adServer;
}

/**
 * Setter for property adUseSSL.
 * @param adUseSSL New value of property adUseSSL.
 */
public void setAdUseSSL(boolean adUseSSL) {
    this.adUseSSL = adUseSSL;
}

/**
 * Getter for property baseDN.
 * @return Value of property baseDN.
 */
public String getBaseDN() {
    return baseDN;
}

/**
 * Getter for property ldapsURL.
 * @return Value of property ldapsURL.
 */
public String getLdapsURL() {
    return ldapsURL;
}

/**
 * Getter for property ldapURL.
 * @return Value of property ldapURL.
 */
public String getLdapURL() {
    return ldapURL;
}

/**
 * Getter for property adUseUPN.
 * @return Value of property adUseUPN.
 */
public boolean isAdUseUPN() {
    return adUseUPN;
}

/**
 * Setter for property adUseUPN.
 * @param adUseUPN New value of property adUseUPN.
 */
public void setAdUseUPN(boolean adUseUPN) {
    this.adUseUPN = adUseUPN;
}

/**
 * Getter for property adLanguage.
 * @return Value of property adLanguage.
 */
public String getAdLanguage() {
    return adLanguage;
}

/**
 * Setter for property adLanguage.
 * @param adLanguage New value of property adLanguage.
 */
public void setAdLanguage(String adLanguage) {
    this.adLanguage = adLanguage;
}

/**
 * Getter for property adUserGroup.
 * @return Value of property adUserGroup.
 */
public String getAdUserGroup() {
    return adUserGroup;
}

/**
 * Setter for property adUserGroup.
 * @param adUserGroup New value of property adUserGroup.
 */
public void setAdUserGroup(String adUserGroup) {
    this.adUserGroup = adUserGroup;
}

/**
 * Getter for property adModeratorGroup.
 * @return Value of property adModeratorGroup.
 */
public String getAdModeratorGroup() {
    return adModeratorGroup;
}

/**
 * Setter for property adModeratorGroup.
 * @param adModeratorGroup New value of property adModeratorGroup.
 */
public void setAdModeratorGroup(String adModeratorGroup) {
    this.adModeratorGroup = adModeratorGroup;
}

}
