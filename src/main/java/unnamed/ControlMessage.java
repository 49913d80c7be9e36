/*
 * Pairs an integer code with a payload object, null unless the constructor supplies one.
 */
package unnamed;

public final class ControlMessage
{
    public int code;
    public Object payload = null;
    public ControlMessage() {}
    public ControlMessage(int code, Object payload)
    {
        this.code = code;
        this.payload = payload;
    }
}
