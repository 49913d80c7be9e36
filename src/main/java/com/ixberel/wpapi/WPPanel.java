package com.ixberel.wpapi;

import com.ixberel.wpcommon.Plugin;
import com.ixberel.wpcommon.UserInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * all subwindows can be derived from this class.
 */
public class WPPanel extends Panel {
    /**
     the panel is hidden.
     */
    public final static int VS_HIDE = 0;
    /**
     the panel will be shown on a new window.
     */
    public final static int VS_NEWWINDOW = 1;
    /**
     the panel will be shown on the main window.
     */
    public final static int VS_CARD = 2;

	public int vsStatus = VS_CARD;
	private static CommunicationManager cm = null;
	private static PluginManager pm = null;
	public Image img = null;
	public String style = "default";
	public WPPanel(){
		super();
		setLayout(new BorderLayout());
	}
	public void setVisibleStatus(int status) {
		vsStatus = status;
	}
	public int getVisibleStatus(){
		return vsStatus;
	}
	public void open(){
		open(null);
	}
	public void open(String file){
		
	}
	public void start(){
	}
	public void close(){
	}
    public void setStyle(String style){
        this.style = style;
    }
    public String getStyle(){
        return style;
    }
	/**
	 * receives the server messages of the panel; override it for your plug-in.
	 * @param type the message type
	 * @param msg the message content
	 */
	public void serverMessageReceived(byte type, byte[] msg){
		
	}
	public void messageReceived(short id, byte type, byte[] msg){
		
	}
	public void memberListReceived(Hashtable t){
		
	}

	public static void setCommunicationManager(CommunicationManager c){
		cm = c;
	}
	/**
	 * you can use it to send custom message
	 */
	public static CommunicationManager getCommunicationManager(){
		return cm;
	}
	public static void setPluginManager(PluginManager p){
		pm = p;
	}
	public static PluginManager getPluginManager(){
		return pm;
	}
	/**
	 * override it for your plug-in
	 */
	public char[] getProgramID(){
		char[] c = new  char[4];
		c[0] = 'S';
		c[1] = 'T';
		c[2] = 'W';
		c[3] = 'P';
		return c;
	}
	/**
	 * override it for your plug-in
	 */
	public String getProgramName(){
		return "STWP";
	}		
	/**
	 * override it for your plug-in
	 */
	public String getProgramIconPath(){
		return "/com/ixberel/wp/wvfo/images/fileflag.gif";
	}		
	public void sendMessageToAll(byte type, byte[] content){
		cm.sendCustomMessageToAll(getProgramID(), type, content);
	}
	public void sendMessage(UserInfo u, byte type, byte[] content){
		cm.sendCustomMessage(getProgramID(), u, type, content);
	}
	public void launchPlugin(Plugin p, String param){
		pm.launchPlugin(p, param);
	}
	public Vector getPlugins(){
		return pm.getPlugins();
	}

    /**
     * Designed to take a byte array of something that was serialized and get it back out.
     *
     * @param payload the result of making a call like WPPanel.getBytes(msg)
     * @return the data that was serialized back as an Object
     */
    public static Object getObject(byte[] payload) {
        Object oResponse = null;
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(payload));
            ois.setObjectInputFilter(unnamed.Deserializer.MESSAGES);
            oResponse = ois.readObject();
            ois.close();
        } catch(Exception x) {
            x.printStackTrace();
        }
        return oResponse;
    }

    /**
     * Designed to take an object and convert it into an array of bytes suitable for being sent
     * through the sendMessage(UserInfo, byte, byte[]) methods in this class.
     *
     * @param o is any serializable object.
     * @return An array of bytes to send.
     */
    public static byte[] getBytes(Object o) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            oos.flush();
            oos.close();
            bytes = baos.toByteArray();
        } catch(Exception x) {
            x.printStackTrace();
        }
        return bytes;
    }

	/**
	 * the icon of the panel.
	 */
	public Image getImage(){
		return img;
	}
	/**
	 * you can set the icon of the panel.
	 */
	public void setImage(Image img){
		this.img = img;
	}
	public static Image getImage(Object parent, String f) {
		Image img = null;
		if (f.charAt(0) != '/'){
			f = '/' + f;
		}
		final InputStream stream = parent.getClass().getResourceAsStream(f);
		if (stream == null){
			System.out.println("No resource found");
			return null;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int n;
		try {
			while((n=stream.read()) >= 0){
				bout.write(n);
			}
			Component p;
			if (parent instanceof Component){
				p = (Component) parent;
			}else{
				p = new Panel();
			}
			MediaTracker tracker = new MediaTracker(p);
			img = Toolkit.getDefaultToolkit().createImage(bout.toByteArray());
			tracker.addImage(img, 0);
			tracker.waitForID(0); 
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return img;
	}
}
