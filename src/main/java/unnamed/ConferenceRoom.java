/*
 * Keeps the state of one conference: who is in it on the main link (0) and on other links, their
 * short temporary ids, audio senders, presentation slots, chat messages, questions, the moderator
 * and an optional session recording. Membership changes run under the mainUsers lock, while
 * messages and questions use their own Vector locks. Version counters for membership, messages and
 * slots rise on each change, so pollers can tell what changed. Removing the last user clears chat
 * and questions and closes the recording. Only main-link joins and leaves reach
 * ConferenceListeners, and server plugins start on the first setConference call.
 */
package unnamed;

import com.ixberel.wpcommon.Answer;
import com.ixberel.wpcommon.FileInfo;
import com.ixberel.wpcommon.Question;
import com.ixberel.wpcommon.TextMessage;
import com.ixberel.wpcommon.UserInfo;
import com.ixberel.wps.Conference;
import com.ixberel.wps.DownLinkEvent;
import com.ixberel.wpsapi.ConferenceEvent;
import com.ixberel.wpsapi.ConferenceListener;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ConferenceRoom
implements DownLinkListener
{
    /**
     * Copy-on-write list of ConferenceListeners: addConferenceListener replaces it with a new
     * Vector, so the fire methods can loop over the one they read without locking.
     */
    private transient Vector listeners;

    /**
     * Derives the per-room log and file folders from the URL-encoded conference key, so a key such
     * as a/b becomes the single folder name a%2Fb.
     */
    public ConferenceRoom (String confKey)
    {
        conferenceId = confKey;

        logPath = "wvhome/default/conf-logs/" + URLEncoder.encode (conferenceId);

        // Any failure creating the log folder is ignored here; appendLog then reports each write
        // that fails.
        try
        {
            File logsDir = new File (logPath);
            if (!logsDir.exists ())
            {
                logsDir.mkdirs ();
                // Others may read the logs; only the server writes them
                Runtime.getRuntime ().exec (new String[] {"chmod", "755", logsDir.getAbsolutePath ()});
            }
        }
        catch (Exception ex) {}

        filesPath = "wvhome/default/files/" + URLEncoder.encode (conferenceId);

        // The FileReceiver stores uploads under filesPath and keeps this room as its user data;
        // its cache folder is created now.
        store.savePath = filesPath;
        store.userData = this;
        store.createCacheDir ();

        // Lets the plugin manager pass room events back to this room.
        handler.roomEventListener = this;
    }
    /**
     * Static and synchronized, so appends from every room run one at a time. Each call opens,
     * writes and closes a file named by the current day inside fileName, such as
     * <logPath>/yyyy-MM-dd, so a new file starts each day. On failure the message is dropped after
     * printing the file name.
     */
    private static synchronized void appendLog (String fileName, String message)
    {
        String dt = new SimpleDateFormat ("yyyy-MM-dd").format (new Date ());
        String subName = fileName + "/" + dt;

        try
        {
            PrintWriter out = new PrintWriter (new FileWriter (subName, true));
            out.println (message);
            out.close ();
        }
        catch (Exception ex)
        {
            System.out.println ("Failed to write " + subName);
            return;
        }
    }

    public final String toString ()
    {
        return conferenceId;
    }

    /**
     * Only the first call, while conference is still null, starts the server plugins and hands
     * them this room; later calls just replace the Conference.
     */
    public final void setConference (Conference _conference)
    {
        if (conference == null)
        {
            handler.startServerPlugins (_conference);
            handler.room = this;
        }

        this.conference = _conference;
    }


    /**
     * Searches only main-link users and compares usernames exactly; returns null when none
     * matches.
     */
    public final UserSlot findUserByName (String displayName)
    {
        Enumeration elements = mainUsers.elements ();
        while (elements.hasMoreElements ())
        {
            UserSlot user = (UserSlot)elements.nextElement ();
            if (user.user.getUsername ().equals (displayName))
            {
                return user;
            }
        }
        return null;
    }

    /**
     * Adds the main-link count to the size of each per-link table; with 3 main users and links
     * holding 2 and 1 users, the result is 6.
     */
    public final int countUsers ()
    {
        int count = mainUsers.size ();
        Enumeration tvlist = linkedUsers.elements ();
        while (tvlist.hasMoreElements ())
        {
            Hashtable users = (Hashtable)tvlist.nextElement ();
            count += users.size ();
        }

        return count;
    }

    /**
     * Relies on removeUser dropping a link's table once it is empty, so a non-empty linkedUsers
     * means that some linked user remains.
     */
    public final boolean hasUsers ()
    {
        return (mainUsers.size () != 0 || linkedUsers.size () != 0);
    }

    /**
     * Removes the user and keeps the key in a list of at most 3, dropping the oldest, so
     * wasRecentlyRemoved can spot a user who just left.
     */
    public final void rememberAndRemove (String key)
    {
        removeUser (key);
        recentKeys.addElement (key);
        if (recentKeys.size () > 3) recentKeys.removeElementAt(0);
    }
    public final boolean wasRecentlyRemoved (String key)
    {
        for (int j = 0; j < recentKeys.size (); j++)
        {
            String old = (String)recentKeys.elementAt(j);
            if (old.equals(key)) return true;
        }
        return false;
    }


    /**
     * Looks for the key among main users first, then in each link's table. Either way the user
     * leaves the tmpId index, any of the nine slots 0 to 8 and the moderator role. A main user
     * also has their DownLinkSender closed and removed, bumps membershipVersion and is announced
     * through userLeft; linked users are not announced. An unknown key changes nothing.
     */
    public final void removeUser (String key)
    {
        synchronized (mainUsers)
        {
            if (mainUsers.containsKey (key) == false)
            {
                Enumeration tnlist = linkedUsers.keys ();
                while (tnlist.hasMoreElements ())
                {
                    Short tnKey = (Short)tnlist.nextElement ();
                    Hashtable users = (Hashtable)linkedUsers.get (tnKey);
                    if (users.containsKey (key) == true)
                    {
                        UserSlot old = (UserSlot)users.get (key);
                        users.remove (key);
                        // Frees the tmpId so that allocateTmpId can hand it out again.
                        usersByTmpId.remove (new Integer (old.user.getTmpID ()));

                        // Clear slots.                        
                        for (int i = 0; i <= 8; i++)
                        {
                            UserData presState = getSlot (i);
                            if (presState != null)
                            {
                                if (key.equals(presState.user.getKey ()))
                                    setSlot (i, null);
                            }
                        }

                        // Clear moderator.
                        if ((moderator != null) && key.equals(moderator.getKey()))
                        {
                            moderator = null;
                        }

                        // Dropping the empty table keeps hasUsers and countUsers exact.
                        if (users.size () == 0) linkedUsers.remove (tnKey);

                        // The room just became empty, so chat and questions start fresh for the
                        // next users.
                        if (mainUsers.size () == 0 && linkedUsers.size () == 0)
                        {
                            clearMessages ();
                            clearQuestions ();
                        }

                        break;
                    }
                }
            }
            else
            {
                UserSlot old = (UserSlot)mainUsers.get (key);
                mainUsers.remove (key);
                usersByTmpId.remove (new Integer (old.user.getTmpID ()));

                // Close the audio receiver for this user.
                DownLinkSender remover = (DownLinkSender)participants.get (key);
                if (remover != null)
                {
                    // The sender is closed with closeLater and taken out of participants, so
                    // pollParticipants and getParticipantByKey no longer find it.
                    remover.closeLater();
                    participants.remove(key);
                }

                // Clear slots.
                for (int i = 0; i <= 8; i++)
                {
                    UserData presState = getSlot (i);
                    if (presState != null)
                    {
                        if (key.equals(presState.user.getKey()))
                            setSlot (i, null);
                    }
                }

                // Clear moderator.
                if (moderator != null
                    && key.equals(moderator.getKey()))
                {
                    moderator = null;
                }

                // With the last user gone, the recording also ends, so the next openRecordStream
                // starts a new file.
                if (mainUsers.size () == 0 && linkedUsers.size () == 0)
                {

                    clearMessages ();
                    clearQuestions ();
                    closeRecordStream();
                }

                // Pollers compare membershipVersion to see that the user list changed.
                membershipVersion++;
                fireUserLeft(new ConferenceEvent(this, old.user));
            }
        }
    }

    /**
     * Copies only the audio and application sharing flags onto the stored UserInfo with the same
     * key, whether main or linked; other fields and unknown keys are left alone.
     */
    public final void updateUserInfo (UserInfo new_)
    {
        synchronized (mainUsers)
        {
            String key = new_.getKey ();
            UserSlot p = null;
            if (mainUsers.containsKey (key) == false)
            {
                Enumeration tvlist = linkedUsers.elements ();
                while (tvlist.hasMoreElements ())
                {
                    Hashtable users = (Hashtable)tvlist.nextElement ();
                    if (users.containsKey (key) == true)
                    {
                        p = (UserSlot)users.get (key);
                        break;
                    }
                }
            }
            else
            {
                p = (UserSlot)mainUsers.get (key);
            }

            if (p != null)
            {
                p.user.appSharingEnabled = new_.appSharingEnabled;
                p.user.audioEnabled = new_.audioEnabled;
            }
        }
    }

    /**
     * Adds a user on link p_linkId, where 0 is the main link. A key already held among main users
     * is ignored. The user gets a fresh tmpId and a current polling time before being stored.
     */
    public final void addUser (UserSlot p_user, short p_linkId)
    {
        synchronized (mainUsers)
        {
            String key = p_user.getUserKey ();
            if (mainUsers.containsKey (key) == true)
            {
                return;
            }

            // A DownLinkSender already registered under this key is pointed at the new slot, so it
            // refers to the user's newest session.
            DownLinkSender ad = (DownLinkSender)participants.get(key);
            if (ad != null)
            {
                ad.session = p_user;
            }

            short tmpId = allocateTmpId (p_linkId);
            p_user.user.setTmpID (tmpId);
            usersByTmpId.put (new Integer (tmpId), p_user);

            p_user.user.setLastPollingTime (System.currentTimeMillis ());
            if (p_linkId == 0)
            {
                mainUsers.put (key, p_user);

                // Only count and announce joins on the main link.
                membershipVersion ++;

                fireUserJoined(new ConferenceEvent(this, p_user.user));
            }
            else
            {
                // Each other link gets its own table, created for its first user.
                Short linkKey = new Short (p_linkId);
                Hashtable users = (Hashtable)linkedUsers.get (linkKey);

                if (users == null)
                {
                    users = new Hashtable ();
                    linkedUsers.put (linkKey, users);
                }

                users.put (key, p_user);
            }
        }
    }

    /**
     * ORs a counter from 1 to 254 into the link id and takes the first value not in use; for link
     * id 0x0200 the first try is 0x0201. With all 254 taken, it returns linkId + 0xFF without
     * checking it.
     */
    private short allocateTmpId (short linkId)
    {
        for (int i = 1; i < 0xFF; i++)
        {
            short tmpId = (short) (linkId | i);
            if (usersByTmpId.containsKey (new Integer (tmpId)) == false)
            {
                return tmpId;
            }
        }
        return (short) (linkId + 0xFF);
    }

    public final void clearMessages ()
    {
        synchronized (messages)
        {
            messages.removeAllElements ();
            // fudge so we don't mismatch
            messageVersion++;
        }
    }
    public final void clearQuestions ()
    {
        synchronized (questions)
        {
            questions.removeAllElements ();
        }
    }

    /**
     * Once more than 500 messages are held, the oldest is dropped before the add, so at most 501
     * remain. Each message gets the next messageVersion, so versions rise in list order, which
     * getMessagesSince depends on. The text is also appended to the room's daily log as author:
     * message.
     */
    public final void addMessage (TextMessage m)
    {
        synchronized (messages)
        {
            int size = messages.size ();
            if (size > 500)
            {
               messages.removeElementAt(0);
            }

            messageVersion++;
            m.setVersion (messageVersion);
            messages.addElement (m);

            String author = m.getUserName();
            appendLog (logPath, author + ": " + m.getMessage());
        }
    }

    /** Add a posed question. */
    public final void addQuestion (Question q)
    {
        synchronized (questions)
        {
           questions.addElement(q);
        }
    }

    /** Add an answer to a posed question. */
    public final void addAnswer (Answer a)
    {
        // Attaches the answer to the first question whose id equals the answer's id; an answer
        // with no matching question is dropped.
        synchronized (questions)
        {
            for (int i = 0; i < questions.size (); i++)
            {
                Question q = (Question)questions.elementAt (i);
                if (q.id.equals (a.id))
                {
                    q.addAnswer(a);
                    break;
                }
            }
        }
    }

    /**
     * Returns a shallow copy taken under the lock, so callers can iterate while questions are
     * added.
     */
    public final Vector getQuestions ()
    {
        synchronized (questions)
        {
            return (Vector)questions.clone();
        }
    }

    /**
     * Refreshes the polling time of main-link users only; other keys are ignored.
     */
    public final void touchUser (UserInfo user)
    {
        long now = System.currentTimeMillis ();
        UserSlot p = (UserSlot)mainUsers.get (user.getKey ());
        if (p != null)
        {
            p.user.setLastPollingTime(now);
        }
    }

    public final Vector getUsers()
    {
        synchronized (mainUsers)
        {
            return new Vector (mainUsers.values ());
        }
    }

    /**
     * Returns the Short ids of the links that currently hold users, not user keys.
     */
    public final Vector getUserKeys ()
    {
        synchronized (mainUsers)
        {
            return new Vector (linkedUsers.keySet());
        }
    }


    /**
     * Set one of the slots.
     * A null state clears the slot.
     */
    public final void setSlot (int index, UserData state)
    {
        if (state == null)
        {
            Integer slotKey = new Integer (index);
            if (slots.containsKey(slotKey))
                slots.remove(slotKey);
        }
        else
        {
            // The key in state must belong to a current user, main or linked, because
            // getUserByKey's result is dereferenced; the slot then holds that live record in place
            // of the caller's copy.
            Integer slot_number = new Integer (index);

            // Use the current user record for the slot.
            UserInfo si = getUserByKey (state.user.getKey ()).user;
            state.user.setTmpID (si.getTmpID());
            state.user = si;

            slots.put (slot_number, state);
        }
        // slotVersion rises on every call, set or clear, even when the slot was already empty.
        slotVersion ++;
    }

    public final UserData getSlot (int index)
    {
        Integer slot = new Integer (index);
        return (UserData)slots.get (slot);
    }

    /**
     * Walks back from the newest message and stops at the first whose version is at or below the
     * given one; inserting at the front keeps the oldest first. With versions 5, 6 and 7 held and
     * 5 asked, it returns 6 and 7.
     */
    public final Vector getMessagesSince (int version)
    {
        Vector results = new Vector ();
        synchronized (messages)
        {
            for (int i = messages.size () - 1; i >= 0; i--)
            {
                TextMessage msg = (TextMessage)messages.elementAt (i);
                if (msg.getVersion () <= version) return results;
                results.insertElementAt (msg, 0);
            }
        }
        return results;
    }

    /**
     * tmpIds of both main and linked users are indexed here.
     */
    public final UserSlot getUserByTmpId (short tmpId)
    {
        return (UserSlot)usersByTmpId.get (new Integer (tmpId));
    }

    public final UserSlot getUserByKey (String key)
    {
        UserSlot p = null;
        if (mainUsers.containsKey (key) == false)
        {
            Enumeration tvlist = linkedUsers.elements ();
            while (tvlist.hasMoreElements ())
            {
                Hashtable users = (Hashtable)tvlist.nextElement ();
                if (users.containsKey (key) == true)
                {
                    p = (UserSlot)users.get (key);
                    break;
                }
            }
        }
        else
        {
            p = (UserSlot)mainUsers.get (key);
        }
        return p;
    }

    /**
     * Pings each registered sender from a copy of participants, so removals during the loop don't
     * disturb it; a sender that throws is skipped.
     */
    public final void pollParticipants ()
    {
        Hashtable p = (Hashtable)participants.clone();
        Enumeration elements = p.elements ();
        while (elements.hasMoreElements ())
        {
            DownLinkSender agent = (DownLinkSender)elements.nextElement ();
            try
            {
                agent.sendKeepAlive ();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Required by DownLinkListener; events from the senders are not acted on.
     */
    public final void onDownLink (DownLinkEvent e)
    {
    }

    public final DownLinkSender getParticipantByKey (String key)
    {
        return (DownLinkSender)participants.get (key);
    }

    /**
     * Senders are keyed by label, which getParticipantByKey and removeUser treat as the user key;
     * the room also listens to the sender's events.
     */
    public final void addParticipant (DownLinkSender user)
    {
        participants.put (user.label, user);
        user.addListener (this);
    }

    /**
     * Maps tmpId to slot, slot to user key and key to sender, returning null at any missing step.
     */
    public final DownLinkSender getParticipantByTmpId (short tmpId)
    {
        UserSlot user = getUserByTmpId (tmpId);
        if (user == null) return null;

        UserInfo info = user.user;
        if (info == null) return null;

        String key = info.getKey ();
        return getParticipantByKey (key);
    }

    /**
     * Lists senders only for main-link users that have one.
     */
    public final Vector getParticipants ()
    {
        Vector users = new Vector ();
        Enumeration elements = mainUsers.elements ();
        while (elements.hasMoreElements ())
        {
            UserSlot p = (UserSlot)elements.nextElement ();
            DownLinkSender user = getParticipantByKey (p.user.getKey ());
            if (user != null) users.addElement (user);
        }
        return users;
    }

    public final void setStatus (short what)
    {
        lastStatus = what;
        statusTime = System.currentTimeMillis ();
    }

    /**
     * A status older than 2000 ms reads as 0 and is reset, so after setStatus(5) a read 3 s later
     * yields 0, as does every later read.
     */
    public final short getStatus ()
    {
        if (lastStatus == 0)
        {
            return 0;
        }
        long age = System.currentTimeMillis () - statusTime;
        if (age > 2000) lastStatus = 0;
        return lastStatus;
    }


    /**
     * Hands out the first free token from 0x7F01 to 0x7FFE and records now as its issue time; with
     * all 254 in use it returns 0x7F00 and records nothing. releaseToken frees a token.
     */
    public final short allocateToken (long now)
    {
        for (int i = 1; i < 0xFF; i++)
        {
            short token = (short) (0x7F00 | i);
            if (tokenTimes.containsKey (new Short (token)) == false)
            {
                tokenTimes.put (new Short (token), new Long (now));
                return token;
            }
        }
        return (short) 0x7F00;
    }

    public final void releaseToken (short token)
    {
        tokenTimes.remove (new Short (token));
    }

    /**
     * Synchronized copy-on-write: a new Vector replaces listeners, so a fire loop still holding
     * the old one is unaffected. A duplicate listener is ignored.
     */
    public final synchronized void addConferenceListener (ConferenceListener l)
    {
        Vector v = (listeners == null) ? new Vector(2) : (Vector)listeners.clone ();
        if (!v.contains (l))
        {
            v.addElement (l);
            listeners = v;
        }
    }

    /**
     * Reads the field once into a local, so the loop sees one stable list even if a listener is
     * added meanwhile.
     */
    private void fireUserJoined (ConferenceEvent e)
    {
        if (listeners != null)
        {
            Vector listeners = this.listeners;
            int count = listeners.size ();
            for (int i = 0; i < count; i++)
            {
                ((ConferenceListener)listeners.elementAt (i)).userJoined (e);
            }
        }
    }

    private void fireUserLeft (ConferenceEvent e)
    {
        if (listeners != null)
        {
            Vector listeners = this.listeners;
            int count = listeners.size ();
            for (int i = 0; i < count; i++)
            {
                ((ConferenceListener)listeners.elementAt (i)).userLeft (e);
            }
        }
    }

    /**
     * Reuses an open stream. Otherwise it opens a file named by the current time plus .ssr under
     * wvhome/default/record/<conferenceId> and writes the SSR2 header. On failure it returns null
     * and leaves recordStream null, so the next call tries again.
     */
    public final DataOutputStream openRecordStream()
    {
        // If sessions are already being recorded, just append.
        if (recordStream != null) return recordStream;

        // Otherwise, create a new stream
        try
        {
            SimpleDateFormat df = new SimpleDateFormat ("yyyy.MM.dd.HH.mm.ss.'ssr'");
            String filename = df.format (new Date());
            File path = new File ("wvhome/default/record/" + conferenceId + '/');
            // Both paths are made canonical so that .. parts in conferenceId are resolved; a
            // folder that is neither the record folder nor inside it is refused.
            String basePath = new File ("wvhome/default/record").getCanonicalPath ();
            String dirPath = path.getCanonicalPath ();
            if (!dirPath.equals (basePath)
                && !dirPath.startsWith (basePath + File.separator))
            {
                throw new IOException ("Record folder outside of record directory: " + dirPath);
            }
            path.mkdirs ();
            File out = new File (path, filename);
            BufferedOutputStream stream = new BufferedOutputStream (new FileOutputStream (out));
            recordStream = new DataOutputStream (stream);

            SessionRecorder.writeHeader (recordStream);
        }
        catch (IOException ioex)
        {
            recordStream = null;
        }

        return recordStream;
    }
    /**
     * recordStream becomes null only after a close that succeeds.
     */
    private void closeRecordStream()
    {
        if (recordStream != null)
        {
            try
            {
                recordStream.close();
                recordStream = null;
            }
            catch (IOException ioe) {ioe.printStackTrace();}
        }
    }

    /**
     * Whatever the new state, the current file is closed, so the next openRecordStream starts a
     * new file.
     */
    public final void setRecording (boolean state)
    {
        this.recording = state;
        closeRecordStream();
    }

    /**
     * Lists the plain files in filesPath with their names passed through FileNames.decodeName and
     * their sizes. Any exception, such as list() returning null for a missing folder, ends the
     * scan and returns what was collected so far.
     */
    public final Vector listFiles ()
    {
        Vector entries = new Vector ();
        try
        {
            File dir = new File (filesPath);
            String[] list = dir.list ();
            for (int i = 0; i < list.length; i++)
            {
                File f = new File (filesPath, list[i]);
                if (!f.isDirectory ())
                {
                    entries.addElement (new FileInfo (FileNames.decodeName (list[i]), f.length ()));
                }
            }
        }
        catch (Exception ex) {}

        return entries;
    }


    /**
     * Issue time (Long) for each allocated token (Short).
     */
    public Hashtable tokenTimes = new Hashtable ();
    /**
     * User key to UserSlot for link 0; its monitor also guards every membership change.
     */
    private Hashtable mainUsers = new Hashtable ();
    /**
     * Integer tmpId to UserSlot for users on every link.
     */
    private Hashtable usersByTmpId = new Hashtable ();
    /**
     * Sender label, used as the user key, to DownLinkSender.
     */
    public Hashtable participants = new Hashtable ();
    /**
     * Short link id to a Hashtable of user key to UserSlot; empty tables are removed.
     */
    private Hashtable linkedUsers = new Hashtable ();
    public boolean active = true;

    /** Save session events to a stream. */
    public DataOutputStream recordStream = null;


    /**
     * TextMessages in rising version order, oldest first.
     */
    private Vector messages = new Vector ();
    private Vector questions = new Vector ();
    /**
     * Integer slot index to UserData; indexes 0 to 8 are cleared when their user leaves.
     */
    private Hashtable slots = new Hashtable ();

    /**
     * Bumped on each main-link join and leave.
     */
    public int membershipVersion = 0;
    public int messageVersion = 0;
    public int slotVersion = 0;

    public Vector pendingList = null;
    public Conference conference = null;
    /**
     * Keys of the last 3 users removed through rememberAndRemove, oldest first.
     */
    public Vector recentKeys = new Vector ();

    public FileReceiver store = new FileReceiver ();
    public String filesPath;
    public String logPath;
    public UserInfo moderator;
    public String conferenceId;
    public Short serverId;
    public Vector pending = new Vector ();
    public Integer eventCount = new Integer (0);
    public Integer fileCount = new Integer (0);

    public PluginManager handler = new PluginManager ();

    public boolean recording = false;
    public String statusCode = "0";

    /**
     * Last status from setStatus, read back as 0 once older than 2000 ms.
     */
    public short lastStatus = 0;
    public long  statusTime = 0;
}
