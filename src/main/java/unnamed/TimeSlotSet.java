/*
 * Holds timed slots built from the users array, plus user, guest and admin lists and a timeout.
 * Neither constructor fills anything.
 */
package unnamed;

import com.ixberel.tss.TSUser;

public final class TimeSlotSet {
    public TimedString[] slots;
    public TSUser[] users;
    public TSUser[] guests;
    public TSUser[] admins;
    public long timeout;
    public boolean initialized;

    public TimeSlotSet() {
    }

    public TimeSlotSet(final String roomId) {
    }

    /**
     * users must be set first. timeout is in minutes and is multiplied in int arithmetic, so
     * values above 35791 overflow. Example: 3 users with both flags give 5 slots; indexes 0 and 4
     * hold "AllHandsMeeting" and 1–3 hold "class", each 5 minutes = 300000 ms when timeout is 5.
     */
    public final void buildSlots(final boolean useOfficeHours,
        final boolean useAllHands, final int timeout) {
        TimedString str = null;
        final long millis = timeout * 60 * 1000;

        int hoursB = useOfficeHours ? 1 : 0;
        int hoursE = useAllHands ? 1 : 0;

        slots = new TimedString[users.length + hoursB + hoursE];

        // meeting slots at the start and at the end
        if (useOfficeHours) {
            str = new TimedString("AllHandsMeeting", millis);
            slots[0] = str;
        }

        if (useAllHands) {
            str = new TimedString("AllHandsMeeting", millis);
            slots[slots.length - 1] = str;
        }

        // one class slot per user
        for (int i = hoursB; i < (users.length + hoursB); i++) {
            str = new TimedString("class", millis);
            slots[i] = str;
        }
    }
}
