package unnamed;

/**
 * One published room assignment: the user (key), the user's password (value), the role
 * (label) and the room number (priority; 1000 is the auditorium).
 */
public final class ConfigEntry {
    public String key;
    public String value;
    public String label;
    public int priority;
    /** true when the user is blocked. */
    public boolean enabled;

    public ConfigEntry(String key, String value, String label, int priority) {
        this.key = key;
        this.value = value;
        this.label = label;
        this.priority = priority;
    }
}
