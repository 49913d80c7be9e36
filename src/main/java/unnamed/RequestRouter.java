/*
 * Connects the shared conference services to one another and starts one handler thread per
 * incoming socket, plus a few one-shot HTTP-style replies on threads of their own. The constructor
 * collects the singletons and creates a UDP listener, a periodic checker and a TCon device.
 * start() assigns these objects to each other's fields and starts the two background threads. Each
 * start* method resolves a room through getChannel, builds a handler around the socket, attaches
 * the room server or gateway handler and starts it. The file senders use isInside to limit paths,
 * and proxyRequest relays one request to the configured web server.
 */
package unnamed;

import com.ixberel.jni.tcon.TCon;
import com.ixberel.wps.SystemManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This class is devoted to tcp session handling.
 */
public final class RequestRouter {
    public RoomRegistry rooms;
    public AclManager aclManager;
    public RoomServer roomServer;
    public AudioRouter audioRouter;
    public SessionRegistry gateways;
    public GatewayHandler gatewayHandler;
    public UdpListener udpListener;
    public PeriodicChecker checker;
    public TCon tconDevice;

    public RequestRouter() {
        rooms = RoomRegistry.getInstance();
        aclManager = AclManager.getInstance();
        roomServer = RoomServer.getInstance();
        audioRouter = AudioRouter.getInstance();
        gateways = SessionRegistry.getInstance();
        gatewayHandler = GatewayHandler.getInstance();
        // Unlike the singletons above, these three are created anew for each router; the listener
        // and checker threads begin only when start() runs.
        udpListener = new UdpListener();
        checker = new PeriodicChecker();
        tconDevice = new TCon();
    }

    public final void start() {
        String osName = System.getProperty("os.name");
        // The device is opened only when os.name starts with "Win". Elsewhere, or when the
        // property is absent, it stays unopened but is still wired into the room server and audio
        // router below.
        if (osName != null) {
            if (osName.startsWith("Win")) {
                tconDevice.open();
            }
        }
        AclManager.loadAll();
        roomServer.setRoomManager(this.rooms);
        roomServer.setHostValidator(this.aclManager);
        roomServer.setGatewayTable(this.gateways);
        roomServer.groupRegistry = tconDevice;
        audioRouter.registry = this.gateways;
        audioRouter.tcon = tconDevice;
        // Audio packets arriving from the device are passed to the audio router registered here.
        tconDevice.addAudioPacketListener(audioRouter);
        gatewayHandler.gateways = this.gateways;
        gatewayHandler.rooms = this.rooms;
        gatewayHandler.audioRouter = this.audioRouter;
        gatewayHandler.roomServer = roomServer;
        checker.rooms = this.rooms;
        checker.gateways = this.gateways;
        // The checker's rooms and gateways fields are set before its thread starts, so both are in
        // place when it begins running; the UDP listener below follows the same order.
        checker.start();
        udpListener.audioRouter = this.audioRouter;
        udpListener.roomRegistry = this.rooms;
        udpListener.start();
    }

    // Tells whether the path lies below the given folder.
    private static boolean isInside(String base, String path) throws IOException {
        // Canonical paths resolve "..", "." and links before the prefix test. Appending a
        // separator keeps a sibling such as "streamX" from matching base "stream". Example: if
        // "stream" resolves to /a/stream, then "stream/../x" resolves to /a/x, which does not
        // start with "/a/stream/", so the result is false. A path equal to the base itself is also
        // false.
        String b = new File(base).getCanonicalPath();
        String p = new File(path).getCanonicalPath();
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    // Looks up the room, opening it when it does not exist yet.
    private ConferenceRoom getChannel(String id) {
        ConferenceRoom result;
        // A non-null result from removeRoom is returned as is. When it yields null, a new room is
        // opened and the room server is registered on its store, so that listener is added only
        // when the room is opened.
        if ((result = rooms.removeRoom(id)) == null) {
            result = rooms.openRoom(id);
            result.store.addListener(roomServer);
        }
        return result;
    }

    public final void startAudioReceiver(String cookie, Socket socket, String id, boolean silenced, int urate) throws Exception {
        ConferenceRoom room = this.getChannel(id);
        DownLinkSender h;
        // The receiving side is added to the room as a participant with the room server as its
        // listener before its thread starts. handOver in HttpRequest calls this with urate 8.
        h = new DownLinkSender(cookie, socket, room, silenced, urate);
        h.addListener(roomServer);
        room.addParticipant(h);
        h.start();
    }

    public final void startSilentReceiver(String cookie, Socket socket, String id, boolean requestAudio) throws Exception {
        ConferenceRoom room = this.getChannel(id);
        DownLinkSender h;
        // The requestAudio argument fills the same slot that startAudioReceiver gives to silenced,
        // the rate is fixed at 7, and useDataStream is set before the thread starts.
        h = new DownLinkSender(cookie, socket, room, requestAudio, 7);
        h.useDataStream = true;
        h.addListener(roomServer);
        room.addParticipant(h);
        h.start();
    }

    public final void startAudioSender(String cookie, Socket socket, String id) throws Exception {
        ConferenceRoom room = this.getChannel(id);
        UplinkReader h;
        // Sending handlers are not added to the room as participants; they only get the room
        // server as dispatcher and the audio router.
        h = new UplinkReader(cookie, socket, room, true, 7);
        h.dispatcher = roomServer;
        h.audioRouter = audioRouter;
        h.start();
    }

    public final void startAudioPlayer(String cookie, Socket socket, String id, int frameSize) throws Exception {
        ConferenceRoom room = this.getChannel(id);
        UplinkReader h;
        // frameSize is passed through unchanged; handOver passes 8 for every URL other than
        // "wpsdl8".
        h = new UplinkReader(cookie, socket, room, frameSize);
        h.dispatcher = roomServer;
        h.audioRouter = audioRouter;
        h.start();
    }

    public final void startWebReceiver(String cookie, Socket socket, String id) throws Exception {
        ConferenceRoom room = this.getChannel(id);
        DownLinkSender h;
        // A DownLinkWriter is held in a DownLinkSender variable and joins the room in the same way
        // as the other receivers.
        h = new DownLinkWriter(cookie, socket, room);
        h.addListener(roomServer);
        room.addParticipant(h);
        h.start();
    }

    public final void startBroadcaster(String cookie, Socket socket, String id) throws Exception {
        ConferenceRoom room = this.getChannel(id);
        UplinkReader h;
        // A ClientSession is held in an UplinkReader variable and gets the same dispatcher and
        // audio router as the plain sender.
        h = new ClientSession(cookie, socket, room);
        h.dispatcher = roomServer;
        h.audioRouter = audioRouter;
        h.start();
    }

    public final void startFileSender(String cookie, Socket socket, String id, int frameSize) throws Exception {
        ConferenceRoom room = this.getChannel(id);
        FileSender h;
        h = new FileSender(cookie, socket, room, frameSize);
        h.dispatcher = roomServer;
        h.audioRouter = audioRouter;
        h.start();
    }

    public final void startRelay(String cookie, Socket socket, String id, int maxBytes) throws Exception {
        ConferenceRoom room = this.getChannel(id);
        RelayReader h;
        // maxBytes is passed to the RelayReader unchanged.
        h = new RelayReader(cookie, socket, room, maxBytes);
        h.dispatcher = roomServer;
        h.audioRouter = audioRouter;
        h.start();
    }

    public final void startTunnel(String cookie, Socket socket, String id) throws Exception {
        ConferenceRoom room = this.getChannel(id);
        ObjectStreamClient h;
        h = new ObjectStreamClient(cookie, socket, room);
        h.dispatcher = roomServer;
        h.audioRouter = audioRouter;
        h.start();
    }

    public final void startChatHandler(String id, Socket socket) throws Exception {
        GatewayConnection h;
        h = new GatewayConnection(id, socket);
        h.addListener(gatewayHandler);
        // The chat connection is recorded as pending in the gateway registry, with the gateway
        // handler as its listener, before its thread starts.
        gateways.addPending(h);
        h.start();
    }

    public final void startStatusHandler(String associate, Socket socket) throws Exception {
        GWPacketReaderThread status;
        // The status, login and notifier handlers only receive the gateway handler as dispatcher;
        // none of them is entered into a registry here.
        status = new GWPacketReaderThread(associate, socket);
        status.gwDispatcher = gatewayHandler;
        status.start();
    }

    public final void startLoginHandler(String cookie, Socket socket) throws Exception {
        LoginHandler login;
        login = new LoginHandler(cookie, socket);
        login.gwDispatcher = gatewayHandler;
        login.start();
    }

    public final void startNotifier(String cookie, Socket socket) throws Exception {
        ControlLinkWriter notifier;
        notifier = new ControlLinkWriter(cookie, socket);
        notifier.gwDispatcher = gatewayHandler;
        notifier.start();
    }

    /**
     * Returns proxy status
     */
    public final void sendProxyStatus(Socket http, boolean isProxy) throws Exception {
        ( new Thread() {
            public Socket s;
            public boolean proxyFlag = false;

            // Constructor.
            { this.s = http;
              // The instance initializer copies the captured parameters into fields before start()
              // runs the thread.
              this.proxyFlag = isProxy;
            }

            // Run.
            public final void run() {
                String proxy;
                try {
                    OutputStream ps = s.getOutputStream();

                    HttpHelper.writeJpegResponse(ps);
                    // The marker is written after the response header from HttpHelper; its string
                    // length equals its byte count because it is ASCII. The stream is closed
                    // before the socket.
                    proxy = (proxyFlag)? "proxy: yes" : "proxy: no";
                    ps.write(proxy.getBytes(), 0, proxy.length());
                    ps.close();
                    s.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } ).start();
    }

    /**
     * Send over stream files.
     */
    public final void sendStreamFile(final String id, final Socket socket, final String fileName) throws Exception {
        ( new Thread() {
            // Variables.
            public String streamId;
            public String file;
            public Socket s;

            // Constructor.
            { this.streamId = id;
              this.file = fileName;
              this.s = socket;
            }

            // Run.
            public final void run() {
                OutputStream ps;
                int len;
                try {
                    ps = s.getOutputStream();
                    HttpHelper.writeTypedResponse(ps, "application/x-stwp-ssr");
                    String filePath = "stream/" + streamId;
                    if (file.equalsIgnoreCase("HTTP") == false)
                        filePath += '/' + file;
                    // A name ending in ".SSR" in any case gets the archive title text instead of
                    // file contents.
                    if (filePath.toUpperCase().endsWith(".SSR") == true) {
                        String archive = PropLoader.getEMeetingName() + " Conference Archive";
                        ps.write(archive.getBytes(), 0, archive.length());
                    } else {
                        // The last five characters are removed to get the file on disk; for
                        // example "stream/s1/a.bin.xxxxx" becomes "stream/s1/a.bin". The path
                        // always has at least seven characters, so the cut cannot go negative.
                        String target = filePath.substring(0, filePath.length() - 5);
                        // This check runs after the typed header has been written, so a rejected
                        // name still produces a header before the socket is closed.
                        if (!isInside("stream", target))
                            throw new FileNotFoundException(target);
                        try (FileInputStream fis = new FileInputStream(target)) {
                            byte []buffer = new byte[8092];
                            while ((len = fis.read(buffer)) != -1) {
                                if (len > 0)
                                    ps.write(buffer, 0, len);
                            }
                            fis.close();
                        }
                    }

                    ps.close();
                    s.close();
                } catch (Exception e) {
                    // On any failure the trace is printed and the socket is closed, and a failure
                    // to close is ignored.
                    e.printStackTrace();
                    try { s.close(); } catch (IOException ex) { }
                }
            }
        } ).start();
    }

    /**
     * Proxy web traffic
     */
    public final void proxyRequest(final String header, final Socket http, final BufferedReader httpIn) throws Exception {
        ( new Thread() {
            public String request;
            public BufferedReader in;
            public Socket client;

            // This first holds the Content-Length value from the headers, then is reset and reused
            // as the count of body bytes forwarded.
            public int totalLength = 0;

            // Constructor.
            { this.request = header;
              this.in = httpIn;
              this.client = http;
            }

            // Run.
            public final void run() {
                Socket sd;
                OutputStream os, ds;
                byte []buffer;
                int len;
                String s, x;
                try {
                    InputStream is = null;

                    buffer = new byte[8092];

                    SystemManager em = SystemManager.getDefaultInstance();
                    // Each proxied request opens a new connection to the web address and port
                    // taken from the default SystemManager.
                    sd = new Socket(em.getWebAddress(), em.getWebPort());
                    os = sd.getOutputStream();
                    // The last character of the request line is replaced with "0", so "GET /x
                    // HTTP/1.1" is sent as "GET /x HTTP/1.0".
                    request = request.substring(0, request.length() - 1) + "0";
                    os.write(request.getBytes());
                    os.write(13);
                    os.write(10);
                    // The loop ends only when readLine returns null, not at the blank line.
                    // Connection headers are dropped, and "Connection: close" is written before
                    // the blank line that ends the headers.
                    while ((s = in.readLine()) != null) {
                        x = s.toUpperCase();
                        if (x.startsWith("CONTENT-LENGTH:")) {
                            x = x.substring(15).trim();
                            totalLength = Integer.parseInt(x);
                        }

                        if (x.startsWith("CONNECTION:") == true)
                            continue;
                        else if (x.length() == 0) {
                            os.write("Connection: close".getBytes());
                            os.write(13);
                            os.write(10);
                        }
                        os.write(s.getBytes());
                        os.write(13);
                        os.write(10);
                    }

                    // For methods other than GET, the body is read from the client's raw input
                    // stream until Content-Length bytes have been forwarded or the stream ends.
                    // Example: with 100 and reads of 60 then 40, the count reaches 100 and the
                    // loop stops.
                    if (request.startsWith("GET") == false) {
                        int tt = totalLength;
                        is = client.getInputStream();
                        totalLength = 0;
                        while (tt > totalLength) {
                            if ((len = is.read(buffer)) != -1) {
                                if (len > 0) {
                                    os.write(buffer, 0, len);
                                    totalLength += len;
                                }
                            } else
                                break;
                        }
                    }

                    ds = client.getOutputStream();
                    InputStream dis = sd.getInputStream();
                    try {
                        // The backend's reply is relayed until end of stream; an exception here is
                        // swallowed so that the closes below still run.
                        while ((len = dis.read(buffer)) != -1) {
                            if (len > 0)
                                ds.write(buffer, 0, len);
                            else
                                break;
                        }
                    } catch(Exception e) {
                    }

                    // The backend side is closed first, then the client's output is flushed and
                    // closed, its input is closed if it was opened, and finally the client socket.
                    os.close();
                    dis.close();
                    sd.close();

                    ds.flush();
                    ds.close();

                    if (is != null)
                        is.close();
                    client.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } ).start();
    }

    /**
     * Sends a file from the plugin folder.
     */
    public final void sendPluginFile(final String fileName, final Socket socket) throws Exception {
        (new Thread() {
            // Variables.
            public String file;
            public Socket s;

            // Constructor.
            { this.file = fileName;
              this.s = socket;
            }

            // Run.
            public final void run() {
                OutputStream os;
                int len;
                try
                {
                    String path = "cplugins/" + file;
                    os = s.getOutputStream();
                    HttpHelper.writeJpegResponse(os);
                    // The response header is written before the path check, so a name that
                    // resolves outside cplugins still gets a header before the socket is closed in
                    // the catch block.
                    if (!isInside("cplugins", path))
                        throw new FileNotFoundException(path);
                    try (FileInputStream fis = new FileInputStream(path)) {
                        byte []buffer = new byte[8092];
                        while ((len = fis.read(buffer)) != -1){
                            if (len > 0)
                                os.write(buffer, 0, len);
                        }
                        fis.close();
                    }
                    os.close();
                    s.close();
                } catch(Exception e) {
                    e.printStackTrace();
                    try { s.close(); } catch (IOException ex) { }
                }
            }
        }).start();
    }
}
