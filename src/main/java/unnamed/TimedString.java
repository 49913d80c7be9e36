package unnamed;

/**
 * Contains a Java string with a timestamp.
 *
 */
public final class TimedString
{

  /**
   * Constructs a timed string.
   * @param value Java string.
   * @param timestamp Timestamp.
   */
  public TimedString(String value, long timestamp)
  {
    this.value = value;
    this.timestamp = timestamp;
  }

  /** Java string. */
  public String value;

  /** Timestamp. */
  public long timestamp;
}
