/*
 * Holds the administrator account and the server's network settings as public fields that
 * XmlSettings loads from and stores to a sysmgr.ini file. It also keeps login session state in
 * fields marked transient. Constructing with a directory calls setAdminPath, which reads the file
 * at once, while changeInfo writes it back. A login by name and password calls login(ip), which
 * issues a session ID only when moving out of LOGOUT. checkSessionID then accepts requests that
 * match the name, the LOGIN status and that ID. getDefaultInstance lazily builds one shared
 * instance for wvhome/default.
 */
package com.ixberel.wps;

import unnamed.DefaultPaths;
import unnamed.XmlSettings;

public class SystemManager extends XmlSettings
{
    /**
     * The two values stored in status: login(String) sets LOGIN, logout() sets LOGOUT, and
     * isLogined and checkSessionID test for LOGIN.
     */
    public static final int LOGOUT = 0;
    public static final int LOGIN = 1;

    public String licenseKey = "INVALID";
    public String encryption = "default";
    public String name = "admin";
    // no password is known until sysmgr.ini or changeInfo sets one
    public String password = new java.math.BigInteger(128, new java.security.SecureRandom()).toString();
    public String allowedDomain = "ALL";

    public String udpAddress = "localhost";
    public int udpPort = 7771;
    public String webAddress = "localhost";
    public int webPort = 7777;
    public String conferenceAddress = "localhost";
    public int conferencePort = 7775;
    public int secureConfPort = 443;
    // the passwords of the secure port's key store (wvhome/default/security/StSSLKS) and its key
    public String keyStorePassword = "";
    public String keyPassword = "";
    public int dbPort = 7776;
    public boolean useAD = false;
    public String customServerMgr = "disable";
    public String adminInConferencePort = "enable";

    public String smtpServer = "localhost";
    public String dialInNumber = "";
    public String proxyHost = "";
    public int proxyPort = 8080;
    public String authUser = "";
    public String authPassword = "";
    public String systemMonitor = "com.ixberel.wpsapi.DummySystemMonitor";
    public String serverCore = "1";

    /**
     * Session state starts at LOGOUT, so isLogined is false and checkSessionID rejects every ID
     * until a successful login.
     */
    public transient int status = LOGOUT;
    public transient String ip = "";
    /**
     * "-1" stays until createSessionID runs; checkSessionID also requires LOGIN, so this initial
     * value alone never passes.
     */
    public transient String sessionID = "-1";
    public transient long lastVisited = 0L;
    public transient long lastLogin = 0L;
    public transient long lastLogout = 0L;

    /**
     * The no-argument constructor keeps this default path; SystemManager(String) and setAdminPath
     * replace it.
     */
    public transient String SYSMGRFILE = DefaultPaths.defaultDir + "/sysmgr.ini";
    // default system manager instance.
    public static SystemManager defaultInstance = null;

    /**
     * Keeps every field at its declared default and does not call load, so nothing is read from
     * disk.
     */
    public SystemManager()
    {
    }

    /**
     * The first call creates the instance for the relative directory wvhome/default, which loads
     * its sysmgr.ini. Later calls return that same object, so all callers share its settings and
     * session state.
     */
    public static SystemManager getDefaultInstance()
    {
        if (defaultInstance == null)
        {
            defaultInstance = new SystemManager("wvhome/default");
        }

        return defaultInstance;
    }

    /**
     * Joins the directory with the platform separator; on Unix "wvhome/default" becomes
     * "wvhome/default/sysmgr.ini". Loading happens inside setAdminPath, so the fields reflect the
     * file as soon as construction returns.
     */
    public SystemManager(String path)
    {
        setAdminPath(path + System.getProperty("file.separator") + "sysmgr.ini");
    }

    /**
     * Replaces the file path and reloads immediately, so values from the new file overwrite the
     * fields now in memory.
     */
    public void setAdminPath(String path)
    {
        SYSMGRFILE = path;
        load();
    }

    public String getAdminPath()
    {
        return SYSMGRFILE;
    }

    /**
     * Both the current name and password must match exactly, case included. On success the new
     * pair is saved through changeInfo. On failure nothing changes and false is returned.
     */
    public boolean changeManager(String oldname, String oldpassword, String newname, String newpassword)
    {
        if (name.equals(oldname) && password.equals(oldpassword))
        {
            changeInfo(newname, newpassword);
            return true;
        }
        return false;
    }

    /**
     * Sets both values without checks, then store writes every field. Any earlier in-memory change
     * made through a setter is therefore saved too; the setters themselves never call store.
     */
    public void changeInfo(String newname, String newpassword)
    {
        this.name = newname;
        this.password = newpassword;
        store();
    }

    /**
     * The login succeeds only when both strings equal the stored ones; login(inputIp) then records
     * the address and time.
     */
    public boolean login(String inputName, String inputPassword, String inputIp)
    {
        if (this.name.equals(inputName) && this.password.equals(inputPassword))
        {
            login(inputIp);
            return true;
        }
        return false;
    }

    /**
     * Requires the same credentials as login. sessionID is not cleared here, but checkSessionID
     * rejects it once status is LOGOUT.
     */
    public boolean logout(String inputName, String inputPassword)
    {
        if (this.name.equals(inputName) && this.password.equals(inputPassword))
        {
            logout();
            return true;
        }
        return false;
    }

    /**
     * A new ID is made only on the change from LOGOUT. A repeated login while already logged in
     * keeps the existing sessionID valid, updating only ip and lastLogin.
     */
    public void login(String inputIp)
    {
        if (this.status != LOGIN)
        {
            createSessionID();
        }

        this.status = LOGIN;
        this.ip = inputIp;
        this.lastLogin = System.currentTimeMillis();
    }

    /**
     * Leaves sessionID untouched; the next login(String) replaces it because status is no longer
     * LOGIN.
     */
    public void logout()
    {
        this.status = LOGOUT;
        this.ip = "";
        this.lastLogout = System.currentTimeMillis();
    }

    /**
     * Only records the time of the call in lastVisited.
     */
    public void visit()
    {
        this.lastVisited = System.currentTimeMillis();
    }


    public boolean isLogined()
    {
        if (this.status == LOGIN)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Overwrites any earlier ID, so an ID handed out before stops matching in checkSessionID.
     */
    public void createSessionID()
    {
        sessionID = new java.math.BigInteger(128, new java.security.SecureRandom()).toString();
    }

    /**
     * All three must hold: the username equals name, status is LOGIN, and the ID matches exactly.
     * After logout, the correct ID still yields false.
     */
    public boolean checkSessionID(String username, String inputSessionID)
    {
        if (!(name.equals(username)) || status != LOGIN)
        {
            return false;
        }

        if (sessionID.equals(inputSessionID))
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    public String getSessionID()
    {
        return sessionID;
    }

    public int getDbPort()
    {
        return dbPort;
    }

    public String getConferenceAddress()
    {
        return conferenceAddress;
    }

    /**
     * This setter and the ones below change memory only; the values reach sysmgr.ini when store
     * runs, for example through changeInfo.
     */
    public void setConferneceAddress(String inadd)
    {
        conferenceAddress = inadd;
    }

    public int getConferencePort()
    {
        return conferencePort;
    }

    public void setConferencePort(int inport)
    {
        conferencePort = inport;
    }

    public int getSecureConfPort()
    {
        return secureConfPort;
    }

    public void setSecureConfPort(int inport)
    {
        secureConfPort = inport;
    }

    public String getUdpAddress()
    {
        return udpAddress;
    }

    public void setUdpAddress(String inadd)
    {
        udpAddress = inadd;
    }

    public int getUdpPort()
    {
        return udpPort;
    }

    public void setUdpPort(int inport)
    {
        udpPort = inport;
    }

    public String getWebAddress()
    {
        return webAddress;
    }

    public void setWebAddress(String inadd)
    {
        webAddress = inadd;
    }

    public int getWebPort()
    {
        return webPort;
    }

    public void setWebPort(int inport)
    {
        webPort = inport;
    }


    /**
     * load and store are synchronized on this instance, so a reload and a write of the same file
     * never interleave through these methods.
     */
    public synchronized void load()
    {
        load(SYSMGRFILE);
    }

    public synchronized void store()
    {
        store(SYSMGRFILE);
    }

    public String getAllowedDomain()
    {
        return allowedDomain;
    }

    public void setAllowedDomain(String str)
    {
        this.allowedDomain = str;
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public void setLicenseKey(String str)
    {
        this.licenseKey = str;
    }

    public String getCustomServerMgr()
    {
        return customServerMgr;
    }

    public void setCustomServerMgr(String str)
    {
        this.customServerMgr = str;
    }

    public String getAdminInConferencePort()
    {
        return adminInConferencePort;
    }

    public void setAdminInConferencePort(String str)
    {
        this.adminInConferencePort = str;
    }

    public String getEncryption()
    {
        return encryption;
    }

    public void setEncryption(String str)
    {
        this.encryption = str;
    }

    public String getSmtpServer()
    {
        return smtpServer;
    }

    public void setSmtpServer(String smtpServer)
    {
        this.smtpServer = smtpServer;
    }

    public String getDialInNumber()
    {
        return dialInNumber;
    }

    public void setDialInNumber(String dialInNumber)
    {
        this.dialInNumber = dialInNumber;
    }

    public String getProxyHost()
    {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost)
    {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    public String getSystemMonitor()
    {
        return this.systemMonitor;
    }

    public void setSystemMonitor(String systemMonitor)
    {
        this.systemMonitor = systemMonitor;
    }

   public String getAuthPassword()
    {
        return authPassword;
    }

   public String getAuthUser()
    {
        return authUser;
    }

    public void setAuthPassword(String authPassword)
    {
        this.authPassword = authPassword;
    }

    public void setAuthUser(String authUser)
    {
        this.authUser = authUser;
    }

    public boolean isUseAD()
    {
        return useAD;
    }

    public void setUseAD(boolean useAD)
    {
        this.useAD = useAD;
    }

    public String getServerCore()
    {
        // serverCore has no setter, so it changes only when load reads the file.
        return this.serverCore ;
    }

}
