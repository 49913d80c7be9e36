package com.ixberel.wpsapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class WPSPlugin implements ConferenceListener {
	
	/**
	 * Returns the plugin ID (4 letter unique character string). 
	 * @return char[]   The plugin id character array
	 */
	public char[] getProgramID() {
		return new char[] { 'S', 'T','S','P' };  //This is the unique ID of your plugin.
	}

	/**
	 * Opens up the plugin
	 * 
	 * @param roomName where the plugin was launched
	 */
	public void open(String roomName)
	{
		//Do nothing by default.
	}
	
	
	/**
	 * Closes the plugin
	 */
	public void close()
	{
		//Do nothing by default.
	}
	

	/**
	 * Message can be consumed by the plugin for services.
	 * 
	 * @param para
	 * @param type
	 * @param data
	 */
	public void messageReceived(short para, byte type, byte data[]) {
	// Consume the message.		
	}
	
	
	public static Object getObject(byte[] data) {
		
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			ois.setObjectInputFilter(unnamed.Deserializer.MESSAGES);
			Object result = ois.readObject();
			ois.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		}
	
	public static byte[] getBytes(Object object) {
		
		try { 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			oos.flush();
			oos.close();
			return baos.toByteArray();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;		
	}
	
	
	/**
	 * DO NOT USE THIS. This is only for internal use by the WPS.
	 */
	public static PluginConnector pc = null;
	
	/**
	 * DO NOT USE THIS. This is only for internal use by the WPS.
	 * @return
	 */
	public static PluginConnector getPluginConnector(){
		return pc;
	}
	public static void setPluginConnector(PluginConnector pc){
		WPSPlugin.pc =pc;
	}

	/**
	 * Gets the room name where the plugin is opened.
	 * @return the room name
	 */
	public String getRoomName() {
		return roomName;
	}
	
	/**
	 * DO NOT USE THIS. This is only for internal use by the WPS.
	 * @param newRoomName
	 */
	public void setRoomName(String newRoomName) {
		this.roomName = newRoomName;
	}
	
	public String roomName = null;



	public void userJoined(ConferenceEvent e) {
		
	}

	public void userLeft(ConferenceEvent e) {
		
	}
}
