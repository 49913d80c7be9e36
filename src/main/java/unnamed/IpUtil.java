package unnamed;

import java.util.StringTokenizer;

public class IpUtil
{

	// Constructor.
    public IpUtil() { }

    // Input nothing,
	// Output version.
    public static int getProtocolVersion()
	{
		return (19);
    }

	// Input byte,
	// Output bit activated.
    public static int bitValue1(int i)
	{
    	return ((i & 1) == 0) ? 1 : 2;
    }

    // Input byte,
	// Output bit activated.
    public static int bitValue2(int i)
	{
    	return ((i & 2) == 0) ? 1 : 2;
    }

	// Input byte,
	// Output bit activated.
    public static int bitValue4(int i)
	{
    	return ((i & 4) == 0) ? 1 : 2;
    }

    // Input byte,
	// Output bit activated.
    public static int bitValue8(int i)
	{
    	return ((i & 8) == 0) ? 1 : 2;
    }

	// Input byte,
	// Output bit activated.
    public static int bitValue16(int i)
	{
    	return ((i & 16) == 0) ? 1 : 2;
    }

    // Input byte,
	// Output bit activated.
    public static int bitValue32(int i)
	{
    	return ((i & 32) == 0) ? 1 : 2;
    }

    // Input byte,
	// Output bit activated.
    public static int bitValue64(int i)
	{
    	return ((i & 64) == 0) ? 1 : 2;
    }

	// Input byte,
	// Output bit activated.
    public static int bitValue128(int i)
	{
    	return ((i & 128) == 0) ? 1 : 2;
    }

    // Input byte,
	// Output bit activated.
    public static int bitValue256(int i)
	{
    	return ((i & 256) == 0) ? 1 : 2;
    }

	// Input byte,
	// Output bit activated.
    public static int bitValue512(int i)
	{
    	return ((i & 512) == 0) ? 1 : 2;
    }

    // Input byte,
	// Output bit activated.
    public static int bitValue1024(int i)
	{
    	return ((i & 1024) == 0) ? 1 : 2;
    }

    // Input dotted address, output it packed into an int.
	public static int parseIpAddress(String s)
	{
	    // Set.
		StringTokenizer st = new StringTokenizer(s, ".");

	    try
        {
            // Do.
            int ipAddress = (Integer.parseInt(st.nextToken()) << 24) + (Integer.parseInt(st.nextToken()) << 16) + (Integer.parseInt(st.nextToken()) << 8) + Integer.parseInt(st.nextToken());
            return ipAddress;

        }
        catch(Exception e)
        {
            // Ignore and just return invalid.
        }
		return (0);
    }

    // Input capability bits, output 1 when the login bit denies the user.
    public static int evaluatePermissions(int i)
    {
        return bitValue1(i);
    }

    // Input capability bits, output 1 when the desktop sharing view bit is off.
    public static int checkAppSharing(int i)
    {
        return bitValue2(i);
    }

    // Input capability bits, output 1 when the file push receive bit is off.
    public static int checkFileTransfer(int i)
    {
        return bitValue16(i);
    }
}
