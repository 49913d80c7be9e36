/*
 * Declares getId, giving implementing objects an integer identifier.
 */
package unnamed;

public interface Identifiable
{
    public int getId();
}
