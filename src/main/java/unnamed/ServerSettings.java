package unnamed;

public final class ServerSettings {
    public String title = "";
    public String description = "";
    public int count = 0;
}
