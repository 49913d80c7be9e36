package unnamed;

import com.ixberel.tss.Event;
import com.ixberel.tss.TSUser;
import com.ixberel.ums.User;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

// Schedules sessions from events and assigns participants to rooms per time slot.
public final class ClassSessionScheduler extends Thread implements Service {
	public String namePrefix = "";

	/**
	 * Starts empty, so lookupSlotName works before any session is published.
	 */
	public ConfigEntry[] slots = new ConfigEntry[0];
	public int slotCount =0;

	/**
	 * -1 means no slot is running: the session is waiting for its start, or there is none.
	 * slotStart is when the current slot began, in ms.
	 */
	public int currentSlot = -1;
	public long slotStart = 0;

	public boolean running = true;
	public TimeSlotSet currentSession = null;

	public RoomAuthenticator slotTable = new RoomAuthenticator();
	
	public ClassSessionScheduler(String namePrefix) {
		this.namePrefix = namePrefix;
	}
	
	public final RequestFactory getContext() {
		return this.slotTable;
	}
	
	public final void start() {
		TssDbConfig tssDbConfig = new TssDbConfig();
		tssDbConfig.createTables();
		
		// START SCHEDULING THREAD
		super.start();
	}
	
	/**
	 * Takes the first listed event whose start is still in the future and builds its session from
	 * users found in UserDirectory; admins are always empty. Events already started are skipped,
	 * so a restart mid-event does not resume it.
	 */
	private void startNextSession() {
		// user directory for password lookup
		UserDirectory users = new UserDirectory();

		// get first event in scheduler;

		EventQuery query = new EventQuery();

		int count = query.countEvents();
		if ( count <= 0 ) {
			return;
		}

		Vector events = query.listEvents( 0, count );
		if ( events == null ) {
			return;
		}

		// only when no session is currently running
		if ( ( currentSession==null ) || ( currentSlot==-1 ) ) {
			// A session still waiting for its start (currentSlot -1) can be replaced here.
			int i;
			for ( i=0; i<events.size(); i++ ) {
				Event e = (Event)events.elementAt(i);

				Calendar start = e.getStartTime();

				// skip events that have already started
				if ( start.after( Calendar.getInstance() ) == false ) {
					continue;
				}

				Event event = query.findEvent(e.eventID);

				// create new session;

				TimeSlotSet session = new TimeSlotSet(event.eventID);
				session.initialized = true;
				
				// Holds the absolute start time in ms, which run() waits for.
				session.timeout = start.getTimeInMillis();

				// 1. populate;

				// GET STUDENTS
				Vector gStr = event.getStudents();

				Vector gTs = new Vector();

				for ( int ii=0; ii<gStr.size(); ii++ ) {

					// USERNAME
					String str = (String)gStr.elementAt(ii);

					// IF CANT FIND USERNAME. SKIP
					User user = users.findUser(str);
					if ( user == null ) {
						continue;
					}

					// CAN FIND, SO ADD TO list
					TSUser tsUser = new TSUser( str, user.getPassword() );
					gTs.addElement( tsUser );
				}

				// GET ENTRIES AND ADD THEM TO A PERMANENT ARRAY

				session.guests = new TSUser[gTs.size()];

				for ( int ii=0; ii<gTs.size(); ii++ ) {
					session.guests[ii] = (TSUser)gTs.elementAt(ii);
				}

				// GET USERS, FILTER OUT USERS NOT IN LOCAL DATA STORE;

				// GET TEACHERS
				Vector tStr = event.getTeachers();

				// FILTER OUT NONEXISTING USERS
				Vector tTs = new Vector();

				for ( int ii=0; ii<tStr.size(); ii++ ) {

					// USERNAME
					String str = (String)tStr.elementAt(ii);

					// IF CANT FIND USERNAME. SKIP
					User user = users.findUser(str);
					if ( user == null ) {
						continue;
					}

					// CAN FIND, SO ADD TO list
					TSUser tsUser = new TSUser( str, user.getPassword() );
					tTs.addElement( tsUser );
				}

				// GET USERS AND ADD THEM TO A PERMANENT ARRAY

				session.users = new TSUser[tTs.size()];

				for ( int ii=0; ii<tTs.size(); ii++ ) {
					session.users[ii] = (TSUser)tTs.elementAt(ii);
				}

				// GET ADMINS

				session.admins = new TSUser[0];

				// 2. generate slots
				session.buildSlots( event.meetBeginning,
									event.meetEnd,
									event.classLength
								);

				setSession( session );
				return;
			}
		}


	}

	/**
	 * Waits while there is no session or it is paused, then until the start time, then hands over
	 * to advanceSlot. All waits are on this object, so notifyAll in setSession and nextSlot wakes
	 * it.
	 */
	public void run() {

		startNextSession();

		// timer
		while (true) {
			synchronized (this)
			{
				while ( currentSession==null || running==false ) {
					try {
						wait();
					}
					catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}

				long timeout = currentSession.timeout - System.currentTimeMillis();
				
				if ( (timeout > 0) && (currentSlot <0) ) {
					try {
						wait(timeout);
					}
					catch (InterruptedException ie) {
						ie.printStackTrace();
					}
					continue;
				}

				// process slots per duration and length;
				advanceSlot();
			}
		}
	}

	/**
	 * Runs inside run()'s lock. wait() releases it, so other methods may end the session
	 * meanwhile; hence the recheck after each wake. timestamp is the slot length compared with
	 * elapsed ms: 600000 waits ten minutes.
	 */
	private synchronized void advanceSlot() {

		// 3. run slots;
		if ( currentSlot == -1 ) {
			nextSlot();
		}

		TimedString timedString = currentSession.slots[ currentSlot ];

		long elapsed;
		// wait until the time of the current slot is used up
		while 	( (currentSlot >= 0) &&
				  ((elapsed = System.currentTimeMillis() - slotStart) < timedString.timestamp) ) {

			try {
				wait( timedString.timestamp - elapsed );
			}
			catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			if ( (currentSession==null) ||
				 (!running) ||
				 (currentSlot==-1) ) {
				return;
			}
		}

		// no more time left in current slot, so run next slot.
		if ( currentSlot == currentSession.slots.length -1 ) {
			finishSchedule(); // end session, then look for next session.
			return;
		}
		nextSlot();
	}

	/**
	 * At the last slot it finishes instead of advancing.
	 */
	private synchronized void nextSlot() {
		if ( currentSlot < currentSession.slots.length-1 ) {
			currentSlot++;
			startSlot();
		}
		else {
			finishSchedule();
		}

		notifyAll();
	}

	private synchronized void setSession( TimeSlotSet newSession ) {

		if ( currentSession != null ) {
			endSession();
		}

		// Any previous session has ended and published an empty assignment by now. running follows
		// initialized, so an uninitialized session stays paused in run().
		currentSession = newSession;

		if ( newSession!=null ) {
			currentSlot = -1;
			// Teacher count: the number of rooms students rotate through.
			slotCount = newSession.users.length;
			running = newSession.initialized; // paused if not initialized
		}

		notifyAll();
	}

	private synchronized void endSession() {
		currentSlot = -1;
		currentSession = null;
		publishSlots( new ConfigEntry[0] );

		notifyAll();
	}

	// current session finished.
	private synchronized void finishSchedule() {
		// Clears assignments and pauses, then at once looks for the next future event.
		currentSlot = -1;
		running = false;
		publishSlots( new ConfigEntry[0] );
		endSession();
		startNextSession();
	}

	/**
	 * All-hands slot: teachers, then students, then admins, all with priority 1000, so everyone
	 * shares one room.
	 */
	private synchronized void assignSlotsByRole() {
		int j=0;
		ConfigEntry[] cfe = new ConfigEntry[ currentSession.users.length + currentSession.guests.length + currentSession.admins.length ];

		for ( j=0; j<currentSession.users.length; j++ ) {
			TSUser tss = currentSession.users[j];

			cfe[j] = new ConfigEntry( tss.username, tss.password, "teacher", 1000 );
			cfe[j].enabled = tss.enabled;
		}

		// guests
		int offset = 0 + currentSession.users.length;
		for ( j=0; j<currentSession.guests.length; j++ ) {
			TSUser tss = currentSession.guests[j];

			cfe[j+offset] = new ConfigEntry( tss.username, tss.password, "student", 1000 );
			cfe[j+offset].enabled = tss.enabled;
		}

		// admins
		offset += currentSession.guests.length;
		for ( j=0; j<currentSession.admins.length; j++ ) {
			TSUser tss = currentSession.admins[j];

			cfe[j+offset] = new ConfigEntry( tss.username, tss.password, "admin", 1000 );
			cfe[j+offset].enabled = tss.enabled;
		}

		publishSlots( cfe );
	}

	/**
	 * Teacher j gets room j. k counts earlier "class" slots, so each class slot shifts students by
	 * one room. Student j of n gets (j*slotCount/n + k) % slotCount: 3 teachers, 6 students and
	 * k=1 give 1,1,2,2,0,0.
	 */
	private synchronized void assignSlotsRotating() {
		
		int i, j=0, k=0;

		// count the class slots before the current slot
		for ( i=0; i<currentSlot; i++ ) {
			TimedString timedString = currentSession.slots[i];
			if ( timedString.value.equals( "class" ) ) {
				k++;
			}
		}

		ConfigEntry[] cfe = new ConfigEntry[ currentSession.users.length + currentSession.guests.length + currentSession.admins.length ];

		for ( j=0; j<currentSession.users.length; j++ ) {
			TSUser tss = currentSession.users[j];

			cfe[j] = new ConfigEntry( tss.username, tss.password, "teacher", j );
			cfe[j].enabled = tss.enabled;
		}

		// guests
		int offset = 0 + currentSession.users.length;
		for ( j=0; j<currentSession.guests.length; j++ ) {
			TSUser tss = currentSession.guests[j];

			cfe[j+offset] = new ConfigEntry( tss.username, tss.password, "student", (j*slotCount/currentSession.guests.length + k)%slotCount );
			cfe[j+offset].enabled = tss.enabled;
		}

		// admins
		offset += currentSession.guests.length;
		for ( j=0; j<currentSession.admins.length; j++ ) {
			TSUser tss = currentSession.admins[j];

			cfe[j+offset] = new ConfigEntry( tss.username, tss.password, "admin", 1000 );
			cfe[j+offset].enabled = tss.enabled;
		}

		publishSlots( cfe );
	}

	private synchronized void startSlot() {

		// Resets slotStart so advanceSlot measures this slot's length from now. Other slot values
		// publish nothing, keeping the previous assignment.
		slotStart = System.currentTimeMillis();

		TimedString timedString = currentSession.slots[currentSlot];

		if ( timedString.value.equals( "AllHandsMeeting" ) ) {
			assignSlotsByRole();
		}
		else if ( timedString.value.equals( "class" ) ) {
			assignSlotsRotating();
		}
	}

	/**
	 * Moves participants in non-recording rooms whose name starts with namePrefix. Users with an
	 * entry get a membership request to their assigned room unless already there; users without
	 * one are removed. An empty array removes everyone from those rooms.
	 */
	private synchronized void publishSlots(ConfigEntry[] config) {
		slots = config;
		slotTable.setRooms(slots);

		// enforce slot-based membership new policy
		RoomServer.getInstance();
		RoomRegistry manager = RoomRegistry.getInstance();

		// Create a enumeration of all the rooms
		Enumeration e = manager.getRooms();

		// Go through all the rooms
		while ( e.hasMoreElements() ) {

			// Get the room
			ConferenceRoom r = (ConferenceRoom)e.nextElement();

			String roomName = r.conferenceId;

			// Check that the room starts with our name prefix
			if ( roomName.startsWith( namePrefix ) == false ) {
				continue;
			}

			// Ignore if the room is a recording conference.
			if ( r.recording == true) {
				continue;
			}

			// Get all the users in the room.
			Vector v = r.getUsers();

			// Go through all the users of the room.
			for ( int i=0; i<v.size(); i++ ) {

				// Get the participant
				UserSlot participant = (UserSlot)v.elementAt(i);

				// Get the destination room name
				ConfigEntry entry = (ConfigEntry) slotTable.roomsByName.get( participant.user.username );

				if ( entry !=null ) {

					String destName = namePrefix +
									  RoomAuthenticator.roomName( entry.priority);

					// Check that the two room aren't the same. If they are not, send membership request.
					if ( roomName.equals( destName ) == false ) {
						RoomServer.sendMembershipRequest(
							r,
							participant,
							destName,
							entry.value
						);
					}
				}
				else {

					RoomServer.removeUser( r, participant );
				}
			}
		}
	}

	/**
	 * Linear search of the last published assignment; null if the user has no entry.
	 */
	public final String lookupSlotName(String username) {

		if (slots == null) {
			return null;
		}

		for (int t = 0; t < slots.length; t++) {
			
			ConfigEntry ce = slots[t];
			
			if (ce.key.equals(username)) {
				return RoomAuthenticator.roomName(ce.priority);

			}
		}
		
		return null;
	}

}
