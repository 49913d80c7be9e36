/*
 * Plain holder for a room's title, description and count, defaulting to empty and zero.
 */
package unnamed;

public final class RoomSummary {
    public String title = "";
    public String description = "";
    public int count = 0;
}
