package unnamed;

/**
 * A handler of the conference server's link commands.
 */
public interface CommandHandler {
}
