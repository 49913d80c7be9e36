package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * One access control rule of an ACList: grants (2) or denies (1) the addresses or hosts that
 * match its pattern, and does not decide (0) for the others. A host name pattern is matched
 * against the name that the address resolves to.
 */
public final class AccessChecker
{

    /** 2 = grant, 1 = deny. */
    public int grantedResult;
    /** The pattern: an address, an address/netmask pair or a host name. */
    public String pattern;
    /** 0 = IPADDR, 1 = NETMASK, 2 = HOSTNAME. */
    public int mode;

    public int checkAccess(String addr, String host)
    {
        boolean match;
        if (mode == 0) {
            match = pattern.equals(addr);
        } else if (mode == 1) {
            StringTokenizer st = new StringTokenizer(pattern, "/");
            int net = IpUtil.parseIpAddress(st.nextToken());
            int mask = st.hasMoreTokens() ? IpUtil.parseIpAddress(st.nextToken()) : -1;
            match = (IpUtil.parseIpAddress(addr) & mask) == (net & mask);
        } else {
            try {
                match = pattern.equalsIgnoreCase(InetAddress.getByName(addr).getHostName());
            } catch (UnknownHostException e) {
                match = false;
            }
        }
        return match ? grantedResult : 0;
    }
}
