/*
 * Accepts TCP connections on a plain port and, when one is configured, a second port that may use
 * SSL, and handles each connection on its own thread. The first line of the request is split into
 * tokens, and the second token chooses a stream handler on the request router or the dispatcher,
 * which takes over the socket. run starts the registered services first and then the accept loops,
 * and each loop calls checkLicense before every accept. checkLicense sets the static disabled flag
 * and RoomServer.licenseExpired, and most commands check the first flag before they start a
 * handler. The instance fields lastCheckTime, lastClockTime and requestTimestamp carry state from
 * one check to the next.
 */
package unnamed;

import com.ixberel.wps.SystemManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class ConferenceServer extends Thread
{
    /**
     * Always created by the constructor on conferencePort; its accept loop runs on the thread that
     * calls run.
     */
    public ServerSocket serverSocket = null;
    /**
     * Stays null when secureConfPort is not above zero or SSL setup failed; run then starts no
     * second accept loop.
     */
    public ServerSocket secureServerSocket = null;
    /**
     * Shared by both accept loops, which each set it true on entry; setting it false ends each
     * loop after its current accept returns.
     */
    public boolean running = false;

    public RequestRouter streamManager = new RequestRouter();
    public ServerDispatcher tunnelManager = new ServerDispatcher();
    public String osName = null;

    /**
     * Keyed by the command token and looked up in handleConnection before any built-in command;
     * the values are cast to CommandHandler.
     */
    public Hashtable commandHandlers = new Hashtable();

    public static ConferenceServer instance = null;
    /**
     * Static, so disable() can set it without an instance; set by disable and by both branches of
     * checkLicense.
     */
    public static boolean disabled = false;

    /**
     * Starts at 0, so the first checkLicense call runs the full check at once, because the current
     * time minus 0 exceeds the interval.
     */
    public long lastCheckTime = 0;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, so the full check runs at most once a day.
     */
    public long checkInterval = 24 * 3600L * 1000;
    /**
     * Set to a new random value for each online check; it is sent in the query and used to compute
     * the expected validation code.
     */
    public long requestTimestamp = 0;
    /**
     * The last wall-clock time seen by checkLicense; 0 means no check has run yet.
     */
    public long lastClockTime = 0;

    /**
     * Creates the shared server on the first call and returns the same object afterwards; the
     * constructor's IOException passes through.
     */
    public static ConferenceServer getInstance() throws IOException
    {
        if (instance == null) {
            instance = new ConferenceServer();
        }
        return instance;
    }

    public ConferenceServer() throws IOException
    {
        SystemManager systemManager = SystemManager.getDefaultInstance();
        osName = System.getProperty("os.name");
        // The native library is only loaded when the OS name starts with "Win"; checkLicense takes
        // its native branch only under the same condition.
        if (osName != null && osName.startsWith("Win")) {
            try {
                System.loadLibrary("MCPJNI");
            } catch (Exception e) {
                // ignore
            }
        }

        InetAddress address = null;
        // A null address binds every local interface, and "localhost" is treated the same way as
        // no address.
        if (systemManager.conferenceAddress != null && !systemManager.conferenceAddress.equals("localhost")) {
            address = InetAddress.getByName(systemManager.conferenceAddress);
        }

        if (systemManager.secureConfPort > 0) {
            // Only the encryption value "SSL", in any case, gives an SSL socket; any other value
            // opens a plain socket on the secure port.
            if ("SSL".equalsIgnoreCase(systemManager.encryption)) {
                try {
                    this.secureServerSocket = (new ServerSocketFactory()).createServerSocket2(true,
                            systemManager.secureConfPort, 50, address);
                } catch (Exception e) {
                    // A failed SSL setup only drops the secure port; the constructor still goes on
                    // to open the plain port.
                    System.out.println("failed to setup SSL socket.");
                    this.secureServerSocket = null;
                }
            } else {
                this.secureServerSocket = new ServerSocket(systemManager.secureConfPort, 50, address);
            }
        }

        // Backlog 50. If this bind fails, the IOException reaches the caller of getInstance.
        serverSocket = new ServerSocket(systemManager.conferencePort, 50, address);
    }

    /**
     * Registers the modules' contexts and starts the request router and the IM service.
     */
    public final void startServices()
    {
        // Each service whose context is not null is registered with the room server under its
        // registry key, and services without a context are skipped.
        ServiceRegistry registry = ServiceRegistry.getInstance();
        Hashtable services = registry.services;
        Enumeration members = services.keys();
        while (members.hasMoreElements()) {
            String key = (String) members.nextElement();
            Service service = (Service) services.get(key);
            RequestFactory context = service.getContext();
            if (context != null) {
                streamManager.roomServer.registerApplication(key, context);
            }
        }

        // Contexts are registered before the router starts, so its handlers can find every
        // application from the start.
        streamManager.start();
        tunnelManager.startServer();
    }

    public final void run()
    {
        // Services start before any accept loop, so the first connection already finds the
        // registered applications.
        startServices();

        if (secureServerSocket != null) {
            // The secure port is served by its own thread, so both ports accept connections at the
            // same time.
            new Thread() {
                public final void run()
                {
                    running = true;

                    while (running) {
                        try {
                            // The check runs once when the loop starts and again after each
                            // accepted connection, not while accept is blocked.
                            checkLicense();
                            Socket client = secureServerSocket.accept();
                            client.setTcpNoDelay(true);

                            // Each connection gets its own thread, so a slow request does not hold
                            // up the next accept; the field ss holds the accepted socket for that
                            // thread.
                            new Thread() {
                                public Socket ss = null;
                                {
                                    ss = client;
                                }

                                public final void run()
                                {
                                    try {
                                        handleConnection(ss);
                                    } catch (Exception ex) {
                                        // ignore
                                    }
                                }
                            }.start();
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }
            }.start();
        }

        // The plain loop runs on the caller's thread, so run does not return while running is
        // true.
        running = true;
        while (running) {
            // A failure in checkLicense, accept or setTcpNoDelay is dropped and the loop goes
            // straight on to the next accept.
            try {
                checkLicense();
                Socket client = serverSocket.accept();
                client.setTcpNoDelay(true);

                new Thread() {
                    public Socket ss = null;
                    {
                        ss = client;
                    }

                    public final void run()
                    {
                        try {
                            handleConnection(ss);
                        } catch (Exception ex) {
                            // a request that could not be handled ends its link
                            try { ss.close(); } catch (Exception e) { }
                        }
                    }
                }.start();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * Sets both flags. Commands that check disabled stop starting their handlers, and
     * RoomServer.licenseExpired is set for RoomServer.
     */
    public static void disable()
    {
        disabled = true;
        RoomServer.licenseExpired = true;
    }

    /**
     * The clock test runs on every call, while the native or online check runs at most once per
     * checkInterval. For example, after a check at 1000 ms, calls before 86,401,000 ms return
     * early.
     */
    public final void checkLicense()
    {
        long currentClock = System.currentTimeMillis();
        // a clock that moved backwards disables the server
        if (lastClockTime != 0 && currentClock < lastClockTime) {
            disable();
        } else {
            // The stored time only moves forward, so after a backward jump every call disables the
            // server again until the clock passes the stored time.
            lastClockTime = currentClock;
        }

        if (currentClock - lastCheckTime < checkInterval) {
            return;
        }
        // Set before the check runs, so a failed online check is not retried until the next
        // interval.
        lastCheckTime = currentClock;

        // The native branch needs a Windows OS name and a true result from b.c.d0(); any other
        // case goes to the online branch.
        if (osName != null && osName.startsWith("Win") && b.c.d0()) {
            // challenge-response check against the native library
            int randomChallenge = (int) (Math.random() * 50000.0d);
            int nativeResponse = b.c.c0(randomChallenge);

            // The reply must equal 13928 plus twice the challenge; a challenge of 100 expects
            // 14128.
            if (nativeResponse == 13928 + 2 * randomChallenge) {
                // A passing native check clears both flags, so this branch can turn a disabled
                // server back on; it also sets licenseLimit and takes seatLimit from b.c.e0().
                ConferenceServer.disabled = false;
                RoomServer.licenseExpired = false;
                RoomServer.licenseLimit = 6000;
                RoomServer.seatLimit = b.c.e0();
            } else {
                ConferenceServer.disabled = true;
                RoomServer.licenseExpired = true;
            }
        } else {
            // Once disabled, the online branch never runs again, so it cannot undo a disable.
            if (!ConferenceServer.disabled) {
                // The online check runs on its own thread, so network waits of up to several
                // seconds do not hold the accept loop.
                new Thread() {
                    public final void run()
                    {
                        boolean verified = false;
                        int attempts = 0;
                        int secondaryIndex = 0;
                        URL[] endpoints = new URL[2];

                        // If anything here throws, endpoints stays null; openConnection then fails
                        // on each attempt, and after six attempts the server is disabled.
                        try {
                            SystemManager manager = new SystemManager();
                            manager.load();

                            String licenseKey = manager.getLicenseKey();
                            // The JVM exits unless the key starts with "RB" or
                            // PropLoader.getName() starts with one of two fixed prefixes.
                            if (!licenseKey.startsWith("RB") && !PropLoader.getName().startsWith("AcmeSoft") && !PropLoader.getName().startsWith("Globex Corp")) {
                                System.exit(-1);
                            }
                            // The key is URL-encoded so that it can go into the query string.
                            String sessionToken = URLEncoder.encode(licenseKey);

                            // A random value from 0 to 699,999,999, stored in the shared field and
                            // sent in both URLs.
                            requestTimestamp = (int) (Math.random() * 700000000.0D);
                            endpoints[0] = new URL("http://license-primary.example/wp/imslc.php?version=1.2&ts="
                                    + requestTimestamp + "&key=" + sessionToken);
                            endpoints[1] = new URL("http://license-backup.example/wp/imslc.php?version=1.2&ts="
                                    + requestTimestamp + "&key=" + sessionToken);
                        } catch (Exception e) {
                        }

                        BufferedReader reader = null;
                        // secondaryIndex is 0, so the first endpoint is tried first.
                        URL target = endpoints[secondaryIndex];
                        // At most six attempts: after the third failed attempt the target switches
                        // to the second endpoint, and after the sixth the loop ends unverified.
                        while (true) {
                            String line;
                            try {
                                URLConnection connection = target.openConnection();
                                connection.setDefaultUseCaches(false);

                                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                line = reader.readLine();
                                if (line != null && line.startsWith("OK")) {
                                    // Characters from index 14 on must parse as an int. A line of
                                    // exactly 14 characters gives an empty string, and the
                                    // NumberFormatException is handled as a failed attempt.
                                    String suffix = line.substring(14);
                                    int validationCode = Integer.parseInt(suffix);
                                    // For a timestamp of 0 the expected code is (int)(865791324 /
                                    // 23.0 * 17.0) = (int)639932717.74 = 639932717.
                                    if (validationCode == (int) ((865791324L - requestTimestamp) / 23.0D * 17.0D)) {
                                        line.substring(2, 6);
                                        // Characters 6 to 9 of the reply become
                                        // ImSessionManager.maxClients; a non-numeric value throws
                                        // and counts as a failed attempt.
                                        String limitStr = line.substring(6, 10);
                                        line.substring(10, 14);
                                        ImSessionManager.maxClients = Integer.parseInt(limitStr);
                                        reader.close();
                                        verified = true;
                                        break;
                                    }
                                    // An "OK" reply with the wrong code ends the loop unverified,
                                    // so the server is disabled without trying again.
                                    reader.close();
                                    break;
                                } else if (line != null && line.startsWith("FAIL")) {
                                    reader.close();
                                    break;
                                }
                                // Any other reply, including none at all, waits one second and
                                // counts as an attempt.
                                reader.close();

                                sleep(1000);
                            } catch (Exception ioE) {
                                try {
                                    sleep(1000);
                                } catch (Exception sleepEx) {
                                }
                            }

                            attempts++;
                            if (attempts >= 6) {
                                break;
                            }
                            if (attempts == 3) {
                                target = endpoints[secondaryIndex + 1];
                            }
                        }

                        // Only the disable is done here; this thread only starts when disabled is
                        // false, so success leaves the flags as they are.
                        if (!verified) {
                            ConferenceServer.disable();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Reads the request header, takes the command, path and session from the first line, and
     * passes the open socket to the matching handler. Each built-in branch closes only the header
     * reader, and the handler keeps the socket.
     */
    public final void handleConnection(Socket client) throws Exception
    {
        String pathToken = null;
        String sessionToken = null;
        CommandHandler handler;

        InputStream input = client.getInputStream();
        // The header is read into its own stream; the handlers get the client socket itself, not
        // this reader.
        InputStream header = HttpHelper.readHttpHeader(input);

        BufferedReader reader = new BufferedReader(new InputStreamReader(header));
        String requestLine = reader.readLine();

        // The tokens are split on '/' and space. For "GET /wpsdl/room1/abc HTTP/1.0", GET is
        // skipped, the command is "wpsdl", the path is "room1" and the session is "abc"; later
        // tokens are ignored.
        StringTokenizer st = new StringTokenizer(requestLine, "/ ");
        // the first token is skipped
        if (st.hasMoreTokens()) {
            st.nextToken();
        }

        String command = null;
        if (st.hasMoreTokens()) {
            command = st.nextToken();
        }
        if (st.hasMoreTokens()) {
            pathToken = st.nextToken();
        }
        if (st.hasMoreTokens()) {
            sessionToken = st.nextToken();
        }

        // Registered handlers are looked up first and by exact case, before the case-insensitive
        // built-in names. If fewer than two tokens leave command null, Hashtable.get throws
        // NullPointerException, and the accepting thread catches it.
        if ((handler = (CommandHandler) this.commandHandlers.get(command)) != null) {
            String path = null;
            String session = null;
            if (pathToken != null) {
                path = FileNames.decode(pathToken);
            }
            if (sessionToken != null) {
                session = FileNames.decode(sessionToken);
            }
            reader.close();
            return;
        }

        // The "8" variants of each command call the same router method with 8 in place of 7. While
        // disabled, the handler is not started but the reader is still closed.
        if (command.equalsIgnoreCase("wpsdl")) {
            if (!disabled) {
                this.streamManager.startAudioReceiver(FileNames.decode(pathToken), client, FileNames.decode(sessionToken), false, 7);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsdl8")) {
            if (!disabled) {
                this.streamManager.startAudioReceiver(FileNames.decode(pathToken), client, FileNames.decode(sessionToken), false, 8);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsul")) {
            if (!disabled) {
                this.streamManager.startAudioPlayer(FileNames.decode(pathToken), client, FileNames.decode(sessionToken), 7);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsul8")) {
            if (!disabled) {
                this.streamManager.startAudioPlayer(FileNames.decode(pathToken), client, FileNames.decode(sessionToken), 8);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsdlc")) {
            if (!disabled) {
                this.streamManager.startSilentReceiver(FileNames.decode(pathToken), client, FileNames.decode(sessionToken), false);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsulc")) {
            if (!disabled) {
                this.streamManager.startAudioSender(FileNames.decode(pathToken), client, FileNames.decode(sessionToken));
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsdln")) {
            if (!disabled) {
                this.streamManager.startWebReceiver(FileNames.decode(pathToken), client, FileNames.decode(sessionToken));
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsuln")) {
            if (!disabled) {
                this.streamManager.startBroadcaster(FileNames.decode(pathToken), client, FileNames.decode(sessionToken));
            }
            reader.close();
            return;
        }

        // Same receiver as wpsdl, but with the boolean argument set to true.
        if (command.equalsIgnoreCase("wpspli")) {
            if (!disabled) {
                this.streamManager.startAudioReceiver(FileNames.decode(pathToken), client, FileNames.decode(sessionToken), true, 7);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpspl")) {
            if (!disabled) {
                this.streamManager.startTunnel(FileNames.decode(pathToken), client, FileNames.decode(sessionToken));
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsuol")) {
            if (!disabled) {
                this.streamManager.startFileSender(FileNames.decode(pathToken), client, FileNames.decode(sessionToken), 7);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsuol8")) {
            if (!disabled) {
                this.streamManager.startFileSender(FileNames.decode(pathToken), client, FileNames.decode(sessionToken), 8);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsudol")) {
            if (!disabled) {
                this.streamManager.startRelay(FileNames.decode(pathToken), client, FileNames.decode(sessionToken), 7);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsudol8")) {
            if (!disabled) {
                this.streamManager.startRelay(FileNames.decode(pathToken), client, FileNames.decode(sessionToken), 8);
            }
            reader.close();
            return;
        }

        // The gateway commands pass only the decoded path and the socket.
        if (command.equalsIgnoreCase("wpsgwdl")) {
            if (!disabled) {
                this.streamManager.startChatHandler(FileNames.decode(pathToken), client);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsgwul")) {
            if (!disabled) {
                this.streamManager.startStatusHandler(FileNames.decode(pathToken), client);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsgwuol")) {
            if (!disabled) {
                this.streamManager.startLoginHandler(FileNames.decode(pathToken), client);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpsgwudol")) {
            if (!disabled) {
                this.streamManager.startNotifier(FileNames.decode(pathToken), client);
            }
            reader.close();
            return;
        }

        // wpimu and wpimd run even while the server is disabled.
        if (command.equalsIgnoreCase("wpimu")) {
            this.tunnelManager.startSession(client);
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wpimd")) {
            this.tunnelManager.sendMessage(FileNames.decode(pathToken), client);
            reader.close();
            return;
        }

        // These two commands call static methods on ServerDispatcher, not on tunnelManager.
        if (command.equalsIgnoreCase("wprtu")) {
            if (!disabled) {
                ServerDispatcher.startIncomingReader(FileNames.decode(pathToken), client);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("wprtd")) {
            if (!disabled) {
                ServerDispatcher.startOutgoingWriter(FileNames.decode(pathToken), client);
            }
            reader.close();
            return;
        }

        // Reads the remaining header lines in upper case and stops at the first one that starts
        // with "VIA:"; the result is passed to sendProxyStatus.
        if (command.equalsIgnoreCase("wpdetect")) {
            if (!disabled) {
                String line = null;
                boolean viaHeader = false;
                while ((line = reader.readLine()) != null) {
                    line = line.toUpperCase();
                    if (line.startsWith("VIA:")) {
                        viaHeader = true;
                        break;
                    }
                }
                this.streamManager.sendProxyStatus(client, viaHeader);
            }
            reader.close();
            return;
        }

        // These two commands decode their tokens with URLDecoder instead of FileNames.decode.
        if (command.equalsIgnoreCase("stwpplugin")) {
            if (!disabled) {
                this.streamManager.sendPluginFile(URLDecoder.decode(pathToken), client);
            }
            reader.close();
            return;
        }

        if (command.equalsIgnoreCase("stream")) {
            if (!disabled) {
                this.streamManager.sendStreamFile(URLDecoder.decode(pathToken), client, URLDecoder.decode(sessionToken));
            }
            reader.close();
            return;
        }

        // Any command that matched nothing above is proxied with the request line and the
        // still-open reader, even while disabled.
        this.streamManager.proxyRequest(requestLine, client, reader);
    }
}
