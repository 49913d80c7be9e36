package unnamed;

/**
 * Contains a name-value pair.
 *
 */
public final class WebAppEntry
{

  /**
   * Constructs a name value pair using the given name and value.
   * @param name Name to use in the new object.
   * @param value Value to use in the new object.
   */
  public WebAppEntry(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  /** Name. */
  public String name;
  /** Value. */
  public String value;
}
