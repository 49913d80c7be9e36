/*
 * Keeps a conference's settings and Plugin list and reads or writes them as XML: a root element
 * whose attributes hold the settings, with one plugin child per plugin. load(InputStream, boolean)
 * parses, fills fields through loadConference and adds each plugin built by createPlugin;
 * store(OutputStream) builds a new tree, has appendPlugin add plugin elements, and writes it.
 * load() and store() wrap these around configFile and do nothing when it is null. appendPlugin
 * reads the document field, so it depends on store having just set it.
 */
package com.ixberel.wpsapp;

import com.ixberel.wpcommon.Plugin;
import com.ixberel.wps.Bean;
import com.ixberel.wps.Conference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Customized Conference object for WPS
 */
public class WPConference extends Conference implements Bean {
    /**
     * Plugins of this conference; not serialized.
     */
    public transient Vector plugins2 = new Vector();

    /**
     * File that this WPConference is tied to.
     */
    public transient File configFile = null;

    /**
     * Creates a new instance of WPConference
     */
    public WPConference() throws ConferenceException {
    }

    /**
     * Loads settings and plugins from f at once, so a missing or malformed file makes construction
     * fail with ConferenceException.
     */
    public WPConference(File f)
            throws ConferenceException {
        configFile = f;
        load();
    }

    /**
     * Last tree parsed by load(InputStream, boolean) or built by store(OutputStream).
     */
    public Document document;

    /**
     * Creates a new instance of WPConference
     */
    public WPConference(String newName, String newDescription, String pw) {
        // configFile stays null here, so load() returns at once and store() returns false until
        // setConfigFile is called.
        this.name = newName;
        this.description = newDescription;
        this.password = pw;
    }

    public void load()
            throws ConferenceException {

        // Without a file there is nothing to read; the current fields are kept and no exception is
        // thrown.
        if (configFile == null) {
            return;
        }

        try (FileInputStream fis = new FileInputStream(configFile)) {
            // Reads with decode false, matching store(OutputStream), which writes attribute values
            // as they are, without URL-encoding them.
            load(fis, false);
            fis.close();
        } catch (Exception e) {
            // A missing file, an I/O error and a parse error all surface with this one message,
            // without the original exception as cause.
            throw new ConferenceException("Failed to load");
        }
    }

    /**
     * Returns false instead of throwing, both when no file is set and when writing fails; the
     * error is only printed.
     */
    public boolean store() {
        if (configFile == null)
            return false;

        try {
            // Opening the FileOutputStream empties an existing file before store(fos) writes, so a
            // failure partway leaves it shortened or empty.
            FileOutputStream fos = new FileOutputStream(configFile);
            store(fos);
            fos.close();
            return true;
        } catch (Exception e) {
            System.out.println("Failed to write " + e);
            return false;
        }

    }

    public File getConfigFile() {
        return configFile;
    }

    public void setConfigFile(File f) {
        configFile = f;
    }

    /**
     * Clears only the in-memory list; the file keeps its plugin elements until the next store.
     */
    public synchronized void removeAllPlugins() {
        plugins2.removeAllElements();
    }

    public synchronized void addPlugin(Plugin plugin) {
        plugins2.add(plugin);
    }

    /**
     * Removes only the first plugin whose getName equals name, leaving later duplicates. A null
     * name throws NullPointerException once the list has an entry.
     */
    public synchronized void removePlugin(String name)
    {
        for(int i = 0 ; i < plugins2.size() ; i++)
        {
             if(name.equals(((Plugin) plugins2.elementAt(i)).getName()))
             {
                 plugins2.removeElementAt(i);
                 return;
             }
        }
    }

    /**
     * Returns the same Vector this object holds, not a copy, and takes no lock, so a caller's
     * changes alter this conference's plugins.
     */
    public Vector getPlugins()
	{
        return plugins2;
	}

    /**
     * Plugins read here are appended to those already held, so loading the same data twice without
     * removeAllPlugins lists its plugins twice.
     */
    public synchronized void load(InputStream is, boolean decode) throws ConferenceException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs from the parsed input
            try {
                // If the factory rejects one of these features, the exception is swallowed, the
                // remaining calls in this block are skipped, and parsing goes ahead.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            document = db.parse(is);

            Node node = document.getDocumentElement();

            if (node == null)
                throw new ConferenceException("Failed to load");

            // Settings are read before plugins, so a root without a name attribute ends the load
            // before any plugin is added.
            loadConference(node, decode);
            // the plugin elements that store writes, less those that createPlugin turns down
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Text and other nodes between the elements map to null and are skipped.
                Plugin plugin = child.getNodeName().equals("plugin") ? createPlugin(child, decode) : null;
                if (plugin != null)
                    addPlugin(plugin);
            }

        } catch (Exception e) {
            // Also catches the ConferenceException thrown above and by loadConference, replacing
            // it with a new one of the same message.
            throw new ConferenceException("Failed to load");
        }
    }

    /**
     * Copies each known root attribute into its field; an absent attribute leaves its field as it
     * was. Only name is required. With decode true each string value goes through URLDecoder, e.g.
     * My+Room%21 becomes My Room!.
     */
    public void loadConference(Node node, boolean decode) throws ConferenceException {
        NamedNodeMap map = node.getAttributes();

        Node n = map.getNamedItem("name");
        if (n == null) {
            throw new ConferenceException("Failed to load");
        } else {
            name = n.getNodeValue();
            if (decode)
                name = URLDecoder.decode(name);
        }

        n = map.getNamedItem("password");
        if (n != null) {
            password = n.getNodeValue();
            if (decode)
                password = URLDecoder.decode(password);
        }
        n = map.getNamedItem("ppassword");
        if (n != null) {
            ppassword = n.getNodeValue();
            if (decode)
                ppassword = URLDecoder.decode(ppassword);
        }

        n = map.getNamedItem("description");
        if (n != null) {
            description = n.getNodeValue();
            if (decode)
                description = URLDecoder.decode(description);
        }

        n = map.getNamedItem("homePage");
        if (n != null) {
            homePage = n.getNodeValue();
            if (decode)
                homePage = URLDecoder.decode(homePage);
        }

        n = map.getNamedItem("onlineImg");
        if (n != null) {
            onlineImg = n.getNodeValue();
            if (decode)
                onlineImg = URLDecoder.decode(onlineImg);
        }

        n = map.getNamedItem("offlineImg");
        if (n != null) {
            offlineImg = n.getNodeValue();
            if (decode)
                offlineImg = URLDecoder.decode(offlineImg);
        }

        n = map.getNamedItem("confType");
        if (n != null) {
            confType = n.getNodeValue();
            // The empty check runs before decoding, so confType="" becomes CONFERENCING.
            if (confType.length() == 0)
                confType = "CONFERENCING";
            if (decode)
                confType = URLDecoder.decode(confType);
        }

        // A seat value that is not an int, e.g. seat="ten", sets usermax to 3000; with no seat
        // attribute usermax keeps its current value.
        n = map.getNamedItem("seat");
        if (n != null) {
            try {
                this.usermax = Integer.parseInt(n.getNodeValue());
            } catch (Exception e) {
                usermax = 3000;
            }
        }

        n = map.getNamedItem("MOD");
        if (n != null) {
            mod = n.getNodeValue();
            if (decode)
                mod = URLDecoder.decode(mod);
        }

        // Same pattern as seat: unparsable audioBuffer, shareSpeed and pushSpeed values fall back
        // to 10, 128 and 64.
        n = map.getNamedItem("audioBuffer");
        if (n != null) {
            try {
                audioBuffer = Integer.parseInt((n.getNodeValue()));
            } catch (Exception e) {
                audioBuffer = 10;
            }
        }
        // audioSpeed, like the numeric values, is read without URL-decoding even when decode is
        // true.
        n = map.getNamedItem("audioSpeed");
        if (n != null) {
            audioSpeed = n.getNodeValue();
        }
        n = map.getNamedItem("shareSpeed");
        if (n != null) {
            try {
                shareSpeed = Integer.parseInt((n.getNodeValue()));
            } catch (Exception e) {
                shareSpeed = 128;
            }
        }
        n = map.getNamedItem("pushSpeed");
        if (n != null) {
            try {
                pushSpeed = Integer.parseInt((n.getNodeValue()));
            } catch (Exception e) {
                pushSpeed = 64;
            }
        }
        n = map.getNamedItem("sharedFolderSize");
        if (n != null)
        {
            try
            {
                sharedFolderSize = Integer.parseInt((n.getNodeValue()));
            }
            catch (Exception e)
            {
                // 1024* 1000 is 1,024,000, the value used when sharedFolderSize does not parse.
                sharedFolderSize = 1024* 1000;
            }
        }
    }

    /**
     * Builds a Plugin from one plugin element, or returns null when it has no name attribute. An
     * absent type defaults to client; absent file, class and param default to empty strings.
     * Values are decoded like the conference settings when decode is true.
     */
    public Plugin createPlugin(Node node, boolean decode) {

        String name = "";
        String type = "client";
        String file = "";
        String clsname = "";
        String param = "";

        NamedNodeMap map = node.getAttributes();

        Node n = map.getNamedItem("name");
        if (n == null) {
            return null;

        } else {
            name = n.getNodeValue();
            if (decode)
                name = URLDecoder.decode(name);
        }

        n = map.getNamedItem("type");
        if (n != null) {
            type = n.getNodeValue();
            if (decode)
                type = URLDecoder.decode(type);
        }

        n = map.getNamedItem("file");
        if (n != null) {
            file = n.getNodeValue();
            if (decode)
                file = URLDecoder.decode(file);
        }

        n = map.getNamedItem("class");
        if (n != null) {
            clsname = n.getNodeValue();
            if (decode)
                clsname = URLDecoder.decode(clsname);
        }

        n = map.getNamedItem("param");
        if (n != null) {
            param = n.getNodeValue();
            if (decode)
                param = URLDecoder.decode(param);
        }

        return (new Plugin(name, type, file, clsname, param));
    }

    /**
     * Each call replaces the document field with a new tree. Writes every setting as an attribute
     * of a conference root, then one plugin child per list entry in list order, the order load
     * reads them back in.
     */
    public synchronized void store(OutputStream os) throws ConferenceException {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element node = document.createElement("conference");

            node.setAttribute("name", this.getName());
            node.setAttribute("password", this.getPassword());
            node.setAttribute("ppassword", this.getPpassword());
            node.setAttribute("description", this.getDescription());
            node.setAttribute("homePage", this.getHomePage());
            node.setAttribute("onlineImg", this.getOnlineImg());
            node.setAttribute("offlineImg", this.getOfflineImg());
            node.setAttribute("confType", this.getConfType());
            // Numbers become strings by concatenation, e.g. usermax 3000 becomes "3000", which
            // loadConference parses back with Integer.parseInt.
            node.setAttribute("seat", ("" + this.getUsermax()));
            node.setAttribute("MOD", this.getMOD());
            node.setAttribute("audioBuffer", ("" + this.getAudioBuffer()));
            node.setAttribute("audioSpeed", this.getAudioSpeed());
            node.setAttribute("pushSpeed", ("" + this.getPushSpeed()));
            node.setAttribute("shareSpeed", ("" + this.getShareSpeed()));
            node.setAttribute("sharedFolderSize", ("" + this.getSharedFolderSize()));

            // Needs the document created at the start of this method, since appendPlugin creates
            // its elements from that field.
            appendPlugin(node);

            document.appendChild(node);

            // Closing the PrintStream also closes os, so the caller can write nothing more to it
            // once this returns.
            PrintStream ps = new PrintStream(os);
            // A Transformer made without a stylesheet copies the tree unchanged, writing it as XML
            // text.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(ps));
            ps.flush();
            ps.close();

        } catch (Exception e) {
            System.out.println(e);
            throw new ConferenceException("Failed to store the conference.");
        }
    }

    /**
     * Adds under node one plugin element per plugin, holding the five attributes createPlugin
     * reads back. node must belong to the document field, since DOM refuses to append an element
     * created by a different Document.
     */
    public void appendPlugin(Node node) throws Exception {
        Vector p = getPlugins();
        for (Enumeration e = p.elements(); e.hasMoreElements();) {
            Plugin plugin = (Plugin) e.nextElement();

            Element elNode = null;
            elNode = document.createElement("plugin");

            elNode.setAttribute("name", plugin.getName());
            elNode.setAttribute("type", plugin.getType());
            elNode.setAttribute("file", plugin.getFileName());
            elNode.setAttribute("class", plugin.getFullClass());
            elNode.setAttribute("param", plugin.getParameters());

            node.appendChild(elNode);
        }
    }
}
