/*
 * Brings the whole server up in one fixed sequence from initialize. The sequence is native
 * libraries, the web application list and module registry from AppStore, saved configuration,
 * proxy settings, the MySQL process, the embedded Tomcat server, and finally the conference server
 * and registered modules. loadWebApps fills the contexts vector and startEmbedded consumes it, so
 * it must be populated first. Module objects are shared through the ServiceRegistry singleton,
 * registered by registerMcpApps and started by startModules. A failed web or conference server
 * start ends the process with System.exit(0).
 */
package unnamed;

import com.ixberel.mcp.AppStore;
import com.ixberel.wps.SystemManager;

import java.io.File;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Embedded;

/**
 * The Launcher starts the embedded Tomcat Server, the MySQL database and the
 * MCP application modules.
 *
 */
public final class Launcher {
    /**
     * The embedded Tomcat Server.
     */
    public Embedded embedded = new Embedded();
    /**
     * Holds the WebAppEntry pairs built by loadWebApps; startEmbedded turns each into one Tomcat
     * context.
     */
    public Vector contexts  = new Vector();

    void loadWebApps() {
        AppStore store = AppStore.getDefaultInstance();
        Vector v = store.getWebApps();
        for (int i=0; i < v.size(); i++) {
            String e = (String)v.elementAt(i);
            // Entries take the form name:directory, or a bare name used for both. For example,
            // "/:root" gives context path "" with directory root, and "docs" gives "/docs" with
            // directory docs. Only the first colon splits, so later colons stay in the directory
            // part.
            int n = e.indexOf(":");
            String name, value;
            if (n < 0) {
                name = value = e;
            } else {
                name = e.substring(0, n);
                value = e.substring(n+1);
            }
            // The name "/" maps to the empty context path, which Tomcat serves as the root
            // application. Every other name gets a leading slash.
            if (name.equals("/")) {
                contexts.addElement(new WebAppEntry("", value));
            } else {
                contexts.addElement(new WebAppEntry("/"+name, value));
            }
        }
    }

    static void registerMcpApps() {
        ServiceRegistry reg = ServiceRegistry.getInstance();
        AppStore store = AppStore.getDefaultInstance();
        Vector v = store.getMcpApps();
        // Names other than the eight recognized ones are skipped without any message.
        for (int i=0; i < v.size(); i++) {
            String name = (String)v.elementAt(i);
            if (name.equals("wp")) {
                reg.register("wp",  new PortalModule());
            } else if (name.equals("um")) {
                reg.register("um",  new UserModule());
            } else if (name.equals("em")) {
                reg.register("em",  new EmailModule());
            }  else if (name.equals("et")) {
                reg.register("et",new EventTrackerModule());
            }  else if (name.equals("es")) {
                reg.register("es", new SearchModule());
            } else if (name.equals("im")) {
                reg.register("im", new InstantMessageModule());
            } else if (name.equals("en")) {
                reg.register("en", new EnterpriseModule());
            }  else if (name.equals("ts")) {
                reg.register("ts", new ClassSessionScheduler("ts"));
            }
        }
    }

    static void startModules() {
        ServiceRegistry reg = ServiceRegistry.getInstance();
        // Modules start in the Hashtable's enumeration order, which is not guaranteed to match
        // their registration order.
        Hashtable      modules = reg.services;
        Enumeration    e       = modules.elements();
        while (e.hasMoreElements()) {
            Service module = (Service)e.nextElement();
            module.start();
        }
    }

    /**
     * Starts the conference server.
     */
    private static void startServer() {
        // Fetched before the try so that its port numbers can be reported when the start fails.
        SystemManager mgr = SystemManager.getDefaultInstance();
        try {
            unnamed.Starter.startServer();
            System.out.println(PropLoader.getEMeetingName()+" Server started.");
        } catch (Exception e) {
            System.out.println(PropLoader.getEMeetingName() + " Server failed to start: ");
            System.out.println("Reason:  " + e);
            System.out.println("Please check and make sure that port "+ mgr.conferencePort +" and "+ mgr.secureConfPort +" are available.");
            System.exit(0);
        }
    }

    private void addConnector() throws LifecycleException {
        SystemManager mgr = SystemManager.getDefaultInstance();
        try {
            Connector connector = null;
            // The literal name localhost passes no address to Tomcat instead of being resolved.
            // Any other value is resolved as a host name or parsed as an IP literal.
            if (mgr.webAddress.equals("localhost")) {
                connector = embedded.createConnector((InetAddress)null, mgr.webPort, false);
            } else {
                connector = embedded.createConnector(InetAddress.getByName(mgr.webAddress), mgr.webPort, false);                
            }
            embedded.addConnector(connector);
        } catch (UnknownHostException e) {
            throw new LifecycleException(e); // no address to listen on: the start fails
        }
	}

    /**
     * Starts the embedded Tomcat Server.
     */
    boolean startEmbedded(String docBase) {
        try {
            // install a security manager that permits everything
            System.setSecurityManager(new AllowAllSecurityManager());
            MemoryRealm realm = new MemoryRealm();
            embedded.setRealm(realm);

            // Create an engine
            Engine engine = embedded.createEngine();
            engine.setName( "vsjEngine" );
            engine.setDefaultHost("vsjHost");

            // Create a default host
            File file = new File(docBase);
            // Web applications live in a web folder under docBase. Each context's directory is
            // web/<value>, while the host's base is docBase itself.
            File webs = new File(file, "web");
            String path = file.getAbsolutePath();

            Host host = embedded.createHost("vsjHost", path);
            engine.addChild(host);
            for (int i=0; i < contexts.size(); i++) {
                WebAppEntry entry = (WebAppEntry)contexts.elementAt(i);
                File app = new File(webs, entry.value);
                Context context = embedded.createContext(entry.name, app.getAbsolutePath());
                host.addChild(context);
            }

            // The engine, with its host and contexts, is added before the connector, and start is
            // called only after both are in place.
            embedded.addEngine(engine);
            addConnector();

            embedded.start();

        } catch (LifecycleException e) {
            // Only LifecycleException is caught and turned into false; other runtime exceptions
            // propagate to initialize.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static void startDatabase() {
        SystemManager mgr = SystemManager.getDefaultInstance();
        // A port of zero or less skips starting the bundled database entirely.
        if (mgr.dbPort <= 0) {
            return;
        }
        String os = System.getProperty("os.name");
        // Windows is detected by an os.name starting with Win; every other system takes the script
        // branch.
        if (os != null && os.startsWith("Win")) {
            try {
                java.lang.Runtime.getRuntime().exec("mysql/bin/mysqld.exe --port="+mgr.dbPort);

                // give some time for the server to start
                java.lang.Thread.sleep(5000);
            }
            catch (Exception e) {
                System.out.println("Failed to start MySql Database.");
            }
        }
        else { // Unix or Linux
            try {
                java.lang.Runtime.getRuntime().exec("mysql/bin/mysql_start --port="+mgr.dbPort+" &");

                // give some time for the server to start
                java.lang.Thread.sleep(5000);
            }
            catch (Exception e) {
                System.out.println("Failed to start MySql Database in Linux/Unix.");
                e.printStackTrace();
            }
        }
    }

    private static void loadNativeLibraries() {
        File libDir = new File("lib");
        File[] libFiles = libDir.listFiles();
        String os = System.getProperty("os.name");
        if (os != null && os.startsWith("Win")) {
            for (int i=0; i < libFiles.length; i++) {
                if (!libFiles[i].isFile()) continue;
                String name = libFiles[i].getName();
                int n = name.length();
                // Each file ending in .dll is loaded by its name minus the four-character
                // extension, so foo.dll is requested as lib/foo. Failures are printed and the loop
                // moves on to the next file.
                if (name.endsWith(".dll")) {
                    try {
                        System.loadLibrary("lib/" + name.substring(0, n-4));
                    }
                    catch (Exception | UnsatisfiedLinkError e) {
                        System.out.println("Failed to load library " + name);
                    }
                }
            }
        }
        
        for (int i=0; i < libFiles.length; i++) {
            if (!libFiles[i].isFile()) continue;
            String name = libFiles[i].getName();
            // the result is not used; jar files are not loaded here
            name.endsWith(".jar");
        }
    }

    private void initialize() {
        loadNativeLibraries();
        loadWebApps();
        registerMcpApps();
        SystemConfig cf = new SystemConfig();
        // The saved data directory replaces the default only when a configuration exists;
        // otherwise DefaultPaths keeps its own value.
        if (cf.configExisted()) {
            cf.load();
            DefaultPaths.defaultDir = cf.dataDir;
        }
        SystemManager mgr = SystemManager.getDefaultInstance();
        // The proxy properties are set only for a non-blank host. The Authenticator is installed
        // regardless, with whatever user and password the SystemManager holds.
        if (mgr.getProxyHost() != null && mgr.getProxyHost().trim().length() > 0) {
            System.setProperty("http.proxyHost", mgr.getProxyHost());
            System.setProperty("http.proxyPort", ""+mgr.getProxyPort());
        }
        
        Authenticator.setDefault(new ProxyAuthenticator(mgr.getAuthUser(),mgr.getAuthPassword()));

        // The database process is launched and given its five-second wait before Tomcat or any
        // module starts.
        startDatabase();
        String docBase = new File("").getAbsolutePath();
        if (!startEmbedded(docBase)) {
            System.out.println(PropLoader.getEMeetingName() + " Server failed to start: ");
            System.out.println("Please check and make sure that port "+mgr.webPort+" is available.");
            System.exit(0);
        }
        ServiceRegistry reg = ServiceRegistry.getInstance();
        // The conference server and modules start only when at least one module was registered,
        // which depends on the AppStore list read earlier.
        if (reg.services.size() > 0) {
            startServer();
            startModules();
        }
	}

    /**
     * Launch applications.
     */
    public static void launch() {
        try {
            // The named class must be a Launcher subclass. If it cannot be found, instantiated or
            // cast, or if its initialize throws, a plain Launcher is initialized instead.
            Class cls = Class.forName("com.ixberel.host.StartAll");
            ((Launcher) cls.newInstance()).initialize();
        }
        catch (Exception e) {
            new Launcher().initialize();
        }
    }

}
