/*
 * A servlet that hands a conferencing client its connection settings. processRequest first checks
 * the Referer host against the allowed domains. It then copies request parameters into the
 * servlet's fields and picks a handler from the operating system and browser that HttpHelper
 * reports. Each handler takes the web and conference server addresses from the shared
 * SystemManager and the request URL, and reads four key lines from wvhome/local/prop.ini. It makes
 * a retry token when no session was given and writes everything as a plain-text settings body, an
 * OBJECT tag or an embed tag. The two HTML handlers then append a launch page or include
 * /wplogin.html. Because request values live in instance fields, fetchParameters must run before
 * any handler.
 */
package com.ixberel.wps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import unnamed.HttpHelper;
import unnamed.RoomServer;

public class WPLogin extends HttpServlet
{

    /**
     * Per-request values written by fetchParameters and read by the handlers; the handlers also
     * overwrite appServer and session when these are empty.
     */
    public String appServer;
    public String mcpApp;
    public String conference;
    public String conferenceSID;
    public String language;
    public String userName;
    public String style;
    public String forceAll;
    public String csprotocol;
    public String session;
    public String addShortcuts;

    public boolean isDomainAllowed(HttpServletRequest req)
    {
        Vector domains = RoomServer.getAllowedDomains();
        if (domains.size() <= 0)
        {
            return true;
        }
        // Only the first entry is tested for ALL; an ALL further down the list is compared as if
        // it were a host name.
        if ("ALL".equalsIgnoreCase((String) domains.elementAt(0)))
        {
            return true;
        }
        String referer = req.getHeader("referer");
        if ( referer == null )
        {
            return false;
        }
        URL refURL = null;
        try
        {
            refURL = new URL( referer );
        }
        catch ( MalformedURLException ex)
        {
            return false;
        }
        String host = refURL.getHost();
        boolean pass = false;
        for ( int i = 0; i < domains.size(); i++ )
        {
            String domain = (String)domains.elementAt(i);
            if ( host.equalsIgnoreCase(domain))
            {
                pass = true;
                break;
            }
        }
        if ( pass == false )
        {
            return false;
        }
        return true;
    }

    /**
     * Reads each parameter through HttpHelper.getParameterOrDefault with the fallback shown and
     * returns true.
     */
    public boolean fetchParameters(HttpServletRequest req)
    {
        this.csprotocol = HttpHelper.getParameterOrDefault(req, "csprotocol", "auto");
        this.appServer = HttpHelper.getParameterOrDefault(req, "appServer", "");
        this.mcpApp = HttpHelper.getParameterOrDefault(req, "mcpApp", "");
        // The conference name is prefixed with mcpApp; mcpApp "app/" with conference "room1" gives
        // "app/room1".
        this.conference = mcpApp +
                HttpHelper.getParameterOrDefault(req, "conference", "");
        this.conferenceSID = HttpHelper.getParameterOrDefault(req, "conf-password", "");
        this.language = HttpHelper.getParameterOrDefault(req, "language", "");
        this.userName = HttpHelper.getParameterOrDefault(req, "user-name", "");
        this.style = HttpHelper.getParameterOrDefault(req, "style", "default");
        this.forceAll = HttpHelper.getParameterOrDefault(req, "forceAll", "false");
        this.session = HttpHelper.getParameterOrDefault(req, "session", "");
        this.addShortcuts = HttpHelper.getParameterOrDefault(req, "addShortcuts", "true");

        return true;
    }

    // Escapes a value for use inside an HTML attribute; null stays null.
    private static String escapeHtml(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // Both quote kinds are escaped because the IE handler wraps values in single quotes
            // and the Safari handler in double quotes; "a'b" becomes "a&#39;b".
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Drops the quotes and line breaks that would end a value of the client's configuration file.
    private static String configValue(String value)
    {
        // String.valueOf turns null into the text "null"; "a\"b\r\n" becomes "ab".
        return String.valueOf(value).replaceAll("[\"\r\n]", "");
    }

    // Opens a page below web/root; paths leaving that directory are rejected.
    private static InputStream openLaunchPage(String launchPage) throws IOException
    {
        // Canonical paths resolve "." and ".." segments against the working directory before the
        // prefix test.
        File root = new File("web/root").getCanonicalFile();
        File page = new File(root, launchPage).getCanonicalFile();
        // Appending the separator makes a sibling such as web/rootx fail the test, as well as
        // web/root itself. A request for "../x" resolves outside the root and throws.
        if (!page.getPath().startsWith(root.getPath() + File.separator))
        {
            throw new IOException("Invalid launch page");
        }
        return new FileInputStream(page);
    }


    /**
     * Serves clients reached through the non-IE Windows branch: the body is quoted key="value"
     * lines ending in CRLF, sent under a custom content type.
     */
    public void handleWinMozillaClient(HttpServletRequest req, HttpServletResponse response)
            throws ServletException, IOException
    {
        response.setContentType("application/x-stwp-sts");
        PrintWriter out = response.getWriter();
        SystemManager systemManager = SystemManager.getDefaultInstance();
        boolean ssl = "ssl".equalsIgnoreCase(systemManager.getEncryption());
        URL incomingURL = new URL(HttpUtils.getRequestURL(req).toString());
        String confServer = incomingURL.getHost();
        // A configured address wins unless it is the literal "localhost", in which case the host
        // of the request URL is used. The web address below follows the same rule.
        if (!systemManager.getConferenceAddress().equals("localhost"))
        {
            confServer = systemManager.getConferenceAddress();
        }
        String tmpHost = incomingURL.getHost();
        if (!systemManager.getWebAddress().equals("localhost"))
        {
            tmpHost = systemManager.getWebAddress();
        }
        // With the default webPort and a request to conf.example, this gives "conf.example:7777".
        String webServer = tmpHost + ':' + systemManager.getWebPort();
        // An empty appServer parameter falls back to the derived web server.
        if (appServer.length() == 0)
        {
            appServer = webServer;
        }
        // With "gateway", the gateway parameter is used as it stands, with no port added. A
        // csprotocol beginning with "nssl" gets the secure port, and any other gets the conference
        // port. For example, "nssl" with host conf.example and the default 443 gives
        // "conf.example:443".
        if (csprotocol.equals("gateway"))
        {
            confServer = req.getParameter("gateway");
        }
        else if (csprotocol.startsWith("nssl"))
        {
            confServer = confServer + ':' + systemManager.getSecureConfPort();
        }
        else
        {
            confServer = confServer + ':' + systemManager.getConferencePort();
        }
        String key1, key2, key3, key4;
        try
        {
            // Reads the first four lines in order; a shorter file leaves the later keys null, and
            // any exception, such as a missing file, sets all four to empty.
            BufferedReader in = new BufferedReader(
                    new FileReader("wvhome/local/prop.ini"));
            key1 = in.readLine();
            key2 = in.readLine();
            key3 = in.readLine();
            key4 = in.readLine();
            in.close();
        }
        catch (Exception ex)
        {
            key1 = key2 = key3 = key4 = "";
        }
        // No session parameter was supplied, so a new one is obtained from
        // RoomServer.createRetryToken.
        if (session.length() == 0)
        {
            session = RoomServer.createRetryToken();
        }
        // Each value passes through configValue, so it cannot end its quotes or its line.
        out.println("appServer=\"" + configValue(appServer) + "\"\r\n" +
                "confServer=\"" + configValue(confServer) + "\"\r\n" +
                "conference=\"" + configValue(conference) + "\"\r\n" +
                "conferenceSID=\"" + configValue(conferenceSID) + "\"\r\n" +
                "language=\"" + configValue(language) + "\"\r\n" +
                "username=\"" + configValue(userName) + "\"\r\n" +
                "style=\"" + configValue(style) + "\"\r\n" +
                "csprotocol=\"" + configValue(csprotocol) + "\"\r\n" +
                "session=\"" + configValue(session) + "\"\r\n" +
                "key1=\"" + configValue(key1) + "\"\r\n" +
                "key2=\"" + configValue(key2) + "\"\r\n" +
                "key3=\"" + configValue(key3) + "\"\r\n" +
                "key4=\"" + configValue(key4) + "\"\r\n"
        );
        out.close();

    }

    /**
     * Serves Windows Internet Explorer: writes an OBJECT tag carrying the settings as PARAM
     * values, then a launch page or the login page.
     */
    public void handleWinIEClient(HttpServletRequest req, HttpServletResponse response)
            throws ServletException, IOException
    {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        SystemManager systemManager = SystemManager.getDefaultInstance();
        boolean ssl = "ssl".equalsIgnoreCase(systemManager.getEncryption());
        URL incomingURL = new URL(HttpUtils.getRequestURL(req).toString());
        String confServer = incomingURL.getHost();
        if (!systemManager.getConferenceAddress().equals("localhost"))
        {
            confServer = systemManager.getConferenceAddress();
        }
        String tmpHost = incomingURL.getHost();
        if (!systemManager.getWebAddress().equals("localhost"))
        {
            tmpHost = systemManager.getWebAddress();
        }
        String webServer = tmpHost + ':' + systemManager.getWebPort();
        if (appServer.length() == 0)
        {
            appServer = webServer;
        }

        if (csprotocol.equals("gateway"))
        {
            confServer = req.getParameter("gateway");
        }
        else if (csprotocol.startsWith("nssl"))
        {
            confServer = confServer + ':' + systemManager.getSecureConfPort();
        }
        else
        {
            confServer = confServer + ':' + systemManager.getConferencePort();
        }
        String key1, key2, key3, key4;
        try
        {
            BufferedReader in = new BufferedReader(
                    new FileReader("wvhome/local/prop.ini"));
            key1 = in.readLine();
            key2 = in.readLine();
            key3 = in.readLine();
            key4 = in.readLine();
            in.close();
        }
        catch (Exception ex)
        {
            key1 = key2 = key3 = key4 = "";
        }
        if (session.length() == 0)
        {
            session = RoomServer.createRetryToken();
        }
        // Every value is escaped because it sits inside a single-quoted attribute. The codebase
        // URL reuses webServer, and forceAll and AddShortcuts are sent only in this output.
        out.println("<OBJECT id='WebPresentation' codeBase='http://" + escapeHtml(webServer) + "/wp/wpax.cab#version=7,0,0,0' height=1 width=1" +
                " classid='CLSID:F1946764-3B40-4be3-A87D-F371B112308F'>" +
                "<PARAM NAME='appServer' VALUE='" + escapeHtml(appServer) + "'>" +
                "<PARAM NAME='confServer' VALUE='" + escapeHtml(confServer) + "'>" +
                "<PARAM NAME='conference' VALUE='" + escapeHtml(conference) + "'>" +
                "<PARAM NAME='conferenceSID' VALUE='" + escapeHtml(conferenceSID) + "'>" +
                "<PARAM NAME='language' VALUE='" + escapeHtml(language) + "'>" +
                "<PARAM NAME='userName' VALUE='" + escapeHtml(userName) + "'>" +
                "<PARAM NAME='style' VALUE='" + escapeHtml(style) + "'>" +
                "<PARAM NAME='csprotocol' VALUE='" + escapeHtml(csprotocol) + "'>" +
                "<PARAM NAME='forceAll' VALUE='" + escapeHtml(forceAll) + "'>" +
                "<PARAM NAME='key1' VALUE='" + escapeHtml(key1) + "'>" +
                "<PARAM NAME='key2' VALUE='" + escapeHtml(key2) + "'>" +
                "<PARAM NAME='key3' VALUE='" + escapeHtml(key3) + "'>" +
                "<PARAM NAME='key4' VALUE='" + escapeHtml(key4) + "'>" +
                "<PARAM NAME='session' VALUE='" + escapeHtml(session) + "'>" +
                "<PARAM NAME='AddShortcuts' VALUE='" + escapeHtml(addShortcuts) + "'>" +
                "</OBJECT>");
        boolean goLogin = true;
        // A launch-page made only of whitespace counts as absent. A rejected path or any read
        // error sets goLogin back to true, so the login page is included instead.
        String launchPage = HttpHelper.getParameterOrDefault(req, "launch-page", "");
        if (launchPage.trim().length() != 0)
        {
            goLogin = false;
            try
            {
                InputStream fin = openLaunchPage(launchPage);
                byte[] buf = new byte[8092];
                int len = 0;
                while ((len = fin.read(buf)) != -1)
                {
                    out.write(new String(buf, 0, len));
                }
                fin.close();
            }
            catch (Exception ex)
            {
                goLogin = true;
            }
        }
        if (goLogin)
        {
            // The included page is written into the same response, after the tag already printed.
            getServletContext().getRequestDispatcher("/wplogin.html").include(req, response);
        }
        out.close();
    }


    /**
     * Serves Safari on Mac: one embed tag whose attributes are separated by CRLF, with the
     * conference server under the name server; it then appends a launch page or the login page as
     * the IE handler does.
     */
    public void handleMacSafariClient(HttpServletRequest req, HttpServletResponse response)
            throws ServletException, IOException
    {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        SystemManager systemManager = SystemManager.getDefaultInstance();
        boolean ssl = "ssl".equalsIgnoreCase(systemManager.getEncryption());
        URL incomingURL = new URL(HttpUtils.getRequestURL(req).toString());
        String confServer = incomingURL.getHost();
        if (!systemManager.getConferenceAddress().equals("localhost"))
        {
            confServer = systemManager.getConferenceAddress();
        }
        String tmpHost = incomingURL.getHost();
        if (!systemManager.getWebAddress().equals("localhost"))
        {
            tmpHost = systemManager.getWebAddress();
        }
        String webServer = tmpHost + ':' + systemManager.getWebPort();
        if (appServer.length() == 0)
        {
            appServer = webServer;
        }
        if (csprotocol.equals("gateway"))
        {
            confServer = req.getParameter("gateway");
        }
        else if (csprotocol.startsWith("nssl"))
        {
            confServer = confServer + ':' + systemManager.getSecureConfPort();
        }
        else
        {
            confServer = confServer + ':' + systemManager.getConferencePort();
        }
        String key1, key2, key3, key4;
        try
        {
            BufferedReader in = new BufferedReader(
                    new FileReader("wvhome/local/prop.ini"));
            key1 = in.readLine();
            key2 = in.readLine();
            key3 = in.readLine();
            key4 = in.readLine();
            in.close();
        }
        catch (Exception ex)
        {
            key1 = key2 = key3 = key4 = "";
        }
        if (session.length() == 0)
        {
            session = RoomServer.createRetryToken();
        }
        // The attributes use double quotes, which escapeHtml turns into &quot; inside values.
        out.println("<embed src='http://www.vendor.example/' type='application/x-stwp-sts' height=1 width=1" +
                " appServer=\"" + escapeHtml(appServer) + "\"\r\n" +
                "server=\"" + escapeHtml(confServer) + "\"\r\n" +
                "conference=\"" + escapeHtml(conference) + "\"\r\n" +
                "conferencesid=\"" + escapeHtml(conferenceSID) + "\"\r\n" +
                "language=\"" + escapeHtml(language) + "\"\r\n" +
                "username=\"" + escapeHtml(userName) + "\"\r\n" +
                "style=\"" + escapeHtml(style) + "\"\r\n" +
                "csprotocol=\"" + escapeHtml(csprotocol) + "\"\r\n" +
                "session=\"" + escapeHtml(session) + "\"\r\n" +
                "key1=\"" + escapeHtml(key1) + "\"\r\n" +
                "key2=\"" + escapeHtml(key2) + "\"\r\n" +
                "key3=\"" + escapeHtml(key3) + "\"\r\n" +
                "key4=\"" + escapeHtml(key4) + "\"\r\n"
        );
        boolean goLogin = true;
        String launchPage = HttpHelper.getParameterOrDefault(req, "launch-page", "");
        if (launchPage.trim().length() != 0)
        {
            goLogin = false;
            try
            {
                InputStream fin = openLaunchPage(launchPage);
                byte[] buf = new byte[8092];
                int len = 0;
                while ((len = fin.read(buf)) != -1)
                {
                    out.write(new String(buf, 0, len));
                }
                fin.close();
            }
            catch (Exception ex)
            {
                goLogin = true;
            }
        }
        if (goLogin)
        {
            getServletContext().getRequestDispatcher("/wplogin.html").include(req, response);
        }
        out.close();
    }

    // synchronized: the request's values are kept in this servlet's fields, which all requests share
    public synchronized void processRequest(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        // A denied referrer gets a plain message, and no parameters are read.
        if (isDomainAllowed(req) == false)
        {
            resp.setContentType("text/html;charset=UTF-8");
            PrintWriter out = resp.getWriter();
            out.println("Access Denied.");
            out.close();
            return;
        }

        if (fetchParameters(req) == false)
        {
            resp.setContentType("text/html;charset=UTF-8");
            PrintWriter out = resp.getWriter();
            out.println("Access Denied.");
            out.close();
            return;
        }

        // Routing: Windows with Internet Explorer, Windows with any other browser, Mac with
        // Safari, other Mac browsers get a message, and every other system gets another message.
        String os = HttpHelper.getOperatingSystem(req);
        String browser = HttpHelper.getBrowser(req);
        if ("Windows".equals(os))
        {
            if ("Internet Explorer".equals(browser))
            {
                handleWinIEClient(req, resp);
            }
            else
            {
                handleWinMozillaClient(req, resp);
            }
        }
        else if (os.startsWith("Mac"))
        {
            if ("Safari".equals(browser))
            {
                handleMacSafariClient(req, resp);
            }
            else
            {
                resp.setContentType("text/html;charset=UTF-8");
                PrintWriter out = resp.getWriter();
                out.println("Please use Safari to access this page.");
                out.close();
                return;
            }
        }
        else
        {
            resp.setContentType("text/html;charset=UTF-8");
            PrintWriter out = resp.getWriter();
            out.println("This page is designed for Windows and MacOSX.");
            out.close();
            return;
        }
    }

    /**
     * GET and POST share the same processing, so parameters may come from either the query string
     * or the form body.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        processRequest(req, resp);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        processRequest(req, resp);
    }

    public String getServletInfo()
    {
        return "Short description";
    }
}
