/*
 * Mutable holder for a Conference and a reason string, both null at first.
 */
package unnamed;

import com.ixberel.wps.Conference;

public final class ConferenceHolder {
    public Conference conference = null;
    public String reason = null;
}
