package unnamed;

public final class Message2
{
    public int code;
    public Object payload = null;
    public Message2() {}
    public Message2(int c, Object p)
    {
        code = c;
        payload = p;
    }
}
