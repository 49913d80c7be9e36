/*
 * Runs the content-sharing side of a conference room: it keeps a list of members, checks room
 * names and passwords against the service point configuration, lists a representative's rooms, and
 * broadcasts the member list whenever it changes. open records the instance in a static table
 * keyed by room name. messageReceived chooses a handler by message id (1 join, 2 update, 3
 * credential check, 4 room listing) and decodes each payload with deserialize. deserialize accepts
 * only classes from java.lang, java.util and com.ixberel, or arrays of them or of primitives.
 * userLeft removes the departing user's entries, so the members vector is changed both by client
 * messages and by leave events. Every reply or broadcast is tagged with getProgramID.
 */
package com.ixberel.cs;

import com.ixberel.cscommon.CSMember;
import com.ixberel.wpcommon.UserInfo;
import com.ixberel.wpsapi.ConferenceEvent;
import com.ixberel.wpsapi.WPSPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.RepresentativeConfig;
import unnamed.RoomConfig;
import unnamed.ServicePointConfig;

public class CSSPlugin extends WPSPlugin
{
    /**
     * Holds CSMember entries in join order; after each change the whole vector is serialized and
     * broadcast with message id 1.
     */
    public Vector members = new Vector();
    public ServicePointConfig servicePoint = ServicePointConfig.getInstance();
    
    
    /**
     * Shared by every instance; a second open for the same room name replaces the earlier entry.
     */
    public static Hashtable pluginsByRoom = new Hashtable();
    /**
     * Builds a new four-character array on each call; it is the tag passed to every send in this
     * class.
     */
    public char[] getProgramID()
    {
        char []id=new char[4];
        id[0]='S';
        id[1]='T';
        id[2]='C';
        id[3]='S';
        return id;
    }
    
    /**
     * Called when ContentSharing module is opened.
     * @param args String arguments assigned for this module
     */
    public void open( String args )
    {
        pluginsByRoom.put(getRoomName(),this);
    }
    
    /**
     * Called when the contentsharing module is closed.
     */
    public void close()
    {
    }
    
    /**
     * Returns true when the text of what starts at index i of s. The length check comes first so
     * that charAt never reads past the end: matchesAt("a&gt;", 1, "&gt;") is true,
     * matchesAt("a&g", 1, "&gt;") is false.
     */
    public static boolean matchesAt(String s, int i, String what) {
		if ((s.length() - i) < what.length())
			return false;
		for (int j = 0; j < what.length(); j++) {
			if (s.charAt(i + j) != what.charAt(j))
				return false;
		}
		return true;
	}

	/**
	 * Scans from the end towards the start, so each replacement changes only text at or after i
	 * and the indices still to visit stay valid. A decoded '&' is never decoded again: "&amp;lt;"
	 * becomes "&lt;", not "<".
	 */
	public static String unescapeEntities(String s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			char c;
			if ((c = s.charAt(i)) == '&') {
				if (matchesAt(s, i, "&#")) {
					try {
						// Takes exactly five characters after "&#" and drops one more after them:
						// "&#00065;" parses "00065" to 65 and becomes "A". Shorter forms such as
						// "&#65;" fail in substring or parseInt, and the exception is swallowed,
						// leaving the text unchanged.
						int ch = Integer.parseInt(s.substring(i + 2, i + 7));
						s = s.substring(0, i) + (char) ch
								+ s.substring(i + 8);
					}
					catch (Exception e) { }
				}
				// Only these three named entities are recognised; any other '&' sequence is left
				// as it is.
				if (matchesAt(s, i, "&amp;"))
					s = s.substring(0, i) + '&'
							+ s.substring(i + 5);
				else if (matchesAt(s, i, "&gt;"))
					s = s.substring(0, i) + '>'
							+ s.substring(i + 4);
				else if (matchesAt(s, i, "&lt;"))
					s = s.substring(0, i) + '<'
							+ s.substring(i + 4);
			}
		}
		return s;
	}

    
    /** Handles messages received from a client.
     */
    public void messageReceived( short connectionId,byte messageId,byte []message )
    {	
        // Any exception, such as a ClassCastException from an unexpected payload type, is printed
        // and the message is dropped. Ids other than 1 to 4 match no case and do nothing.
        try {
            switch (messageId)
            {
            	
            case 1:
                // a member joins; broadcast the member list
                CSMember member=(CSMember)deserialize(message);
                // The server's clock overwrites whatever time the client sent.
                member.time = System.currentTimeMillis();
                // Nothing checks for duplicates, so sending id 1 twice adds two entries.
                members.addElement(member);
                
                getPluginConnector().sendPluginMessageToAll(getProgramID(),(byte) 1,getBytes(members));
                break;
            case 2:
                // replace the matching member and broadcast the member list
                CSMember updatePresenter=(CSMember)deserialize(message);
                updatePresenter.time = System.currentTimeMillis();
                // Every entry whose ui equals the update's ui is replaced, with one broadcast per
                // match. If nothing matches, the update is discarded and nothing is sent.
                for (int i=0;i<members.size();i++)
                {
                    CSMember m=(CSMember)members.elementAt(i);
                    if(m.ui.equals(updatePresenter.ui))
                    {
                        members.removeElementAt(i);
                        members.insertElementAt(updatePresenter,i);
                        getPluginConnector().sendPluginMessageToAll(getProgramID(),(byte) 1,getBytes(members));
                    }
                }
                break;
            case 3:
                // check room name and password
                Vector roomnames=(Vector)deserialize(message);
                // The payload is a Vector holding the room name at index 0 and the password at
                // index 1.
                String roomname=(String)roomnames.elementAt(0);
                String roompassword=(String)roomnames.elementAt(1);
                boolean match=false;
                Vector knownRepresentatives=servicePoint.representatives;
                for (int i=0;i<knownRepresentatives.size();i++)
                {
                    RepresentativeConfig representative=(RepresentativeConfig)knownRepresentatives.elementAt(i);
                    // The stored name is unescaped before the comparison, so the client sends the
                    // plain text. The break means only the first representative with that name is
                    // tried, whether or not its password matches.
                    if(unescapeEntities(representative.name).equals(roomname))
                    {
                        if(representative.password.equals(roompassword))
                        {
                            getPluginConnector().sendPluginMessage(getProgramID(),connectionId,(byte) 3,getBytes("yes"));
                            match=true;
                        }
                        break;
                    }
                }
                // A wrong password and an unknown name both get reply id 4 with "no".
                if(!match)
                    getPluginConnector().sendPluginMessage(getProgramID(),connectionId,(byte) 4,getBytes("no"));
                break;
            case 4:
                // list the rooms of the named representative
                String representativeName=(String)deserialize(message);
                Vector representatives=servicePoint.representatives;
                // Unlike case 3, this loop has no break, so each representative whose name matches
                // sends its own id-5 reply.
                for (int i=0;i<representatives.size();i++)
                {
                    RepresentativeConfig representative=(RepresentativeConfig)representatives.elementAt(i);
                    if(unescapeEntities(representative.name).equals(representativeName))
                    {
                        Vector representativeRooms=representative.rooms;
                        Vector roomList=new Vector();
                        for(int j=0;j<representativeRooms.size();j++)
                        {
                            RoomConfig roomEntry=(RoomConfig)representativeRooms.elementAt(j);
                            Hashtable ht=new Hashtable();
                            // Uses the stored name as it is, without unescaping. For example,
                            // servicePointName "sp", name "bob" and roomId "7" give "essp|bob|7",
                            // and the same string is used for the member count lookup.
                            String roomID="es"+servicePoint.servicePointName+"|"+representative.name+"|"+roomEntry.roomId;
                            ht.put("roomID",roomID);
                            ht.put("roomTitle",roomEntry.title);
                            ht.put("memberCnt",new Integer(getPluginConnector().getMemberCount(roomID)));
                            roomList.addElement(ht);
                        }
                        getPluginConnector().sendPluginMessage(getProgramID(),connectionId,(byte) 5,getBytes(roomList));
                    }
                }
                break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads one object using Java serialization. On any failure, including a rejected class, it
     * prints the stack trace and returns null.
     */
    public static Object deserialize(byte[] buffer)
    {
        try
        {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buffer))
            {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    Class c = super.resolveClass(desc);
                    Class t = c;
                    // Array types are checked by their innermost component, so String[][] is
                    // checked as String and byte[] passes as a primitive.
                    while (t.isArray())
                        t = t.getComponentType();
                    // Throwing here stops readObject before any instance of the rejected class is
                    // created.
                    if (!t.isPrimitive() && !isMessageClass(t.getName()))
                        throw new InvalidClassException(desc.getName(), "not accepted in plugin messages");
                    return c;
                }
            };
            Object o=ois.readObject();
            ois.close();
            return o;
        }catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * This is a plain prefix test on the fully qualified class name.
     */
    private static boolean isMessageClass(String name)
    {
        return name.startsWith("java.lang.")
            || name.startsWith("java.util.")
            || name.startsWith("com.ixberel.");
    }
    
    /**
     * Does nothing on join; members are added only through message id 1.
     */
    public void userJoined( ConferenceEvent event )
    {
        
    }
    
    
    /**
     * Removes each entry whose ui equals the leaving user and broadcasts the list after each
     * removal. If the user has no entry, nothing is sent.
     */
    public void userLeft( ConferenceEvent event )
    {
        UserInfo user=event.getUser();
        for (int i=0;i<members.size();i++)
        {
            CSMember m=(CSMember)members.elementAt(i);
            if(m.ui.equals(user))
            {
                members.removeElementAt(i);
                getPluginConnector().sendPluginMessageToAll(getProgramID(),(byte) 1,getBytes(members));
            }
        }
    }
}
