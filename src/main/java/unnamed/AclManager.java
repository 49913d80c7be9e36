/*
 * Holds twelve shared access lists, one per capability, and folds them into a single permission
 * bitmask. loadAll points each list at its own text file under DefaultPaths.defaultDir and loads
 * it. getPermissions then asks every list about one principal and resource pair and sets one bit
 * for each list that answers 2. All lists are static, so loadAll must run before getPermissions
 * for the answers to reflect the files, and any later loadAll changes the answers for every
 * caller.
 */
package unnamed;

import com.ixberel.wpcommon.ACList;

/**
 * Provides the resource list, assigned to the user, with its capability information.
 *
 * @see IpUtil
 */
public final class AclManager extends IpUtil
{

    /**
     * Each list below is shared by every caller and holds file data only after loadAll has set its
     * path and loaded it.
     */
    public static ACList loginAcl = new ACList();
    public static ACList dsvAcl = new ACList();
    public static ACList dssAcl = new ACList();
    public static ACList dscAcl = new ACList();
    public static ACList pushRAcl = new ACList();
    public static ACList pushSAcl = new ACList();
    public static ACList audioSAcl = new ACList();
    public static ACList videoSAcl = new ACList();
    public static ACList webtourSAcl = new ACList();
    public static ACList pptAcl = new ACList();
    public static ACList whiteboardAcl = new ACList();
    public static ACList uploadAcl = new ACList();
    /**
     * Created lazily by getInstance; every other member is static, so this instance carries no
     * state of its own.
     */
    public static AclManager instance;

    static
    {
        instance = null;
    }

    public static AclManager getInstance()
    {
        if (null == instance)
        {
            instance = new AclManager();
        }

        return instance;
    }

    /**
     * Each path is set immediately before its load call; the file names are fixed, so moving the
     * files means changing DefaultPaths.defaultDir or these strings.
     */
    public static void loadAll()
    {
        loginAcl.setPath(DefaultPaths.defaultDir + "/aclLogin.txt");
        loginAcl.load();
        dsvAcl.setPath(DefaultPaths.defaultDir + "/aclDSV.txt");
        dsvAcl.load();
        dssAcl.setPath(DefaultPaths.defaultDir + "/aclDSS.txt");
        dssAcl.load();
        dscAcl.setPath(DefaultPaths.defaultDir + "/aclDSC.txt");
        dscAcl.load();
        pushRAcl.setPath(DefaultPaths.defaultDir + "/aclPushR.txt");
        pushRAcl.load();
        pushSAcl.setPath(DefaultPaths.defaultDir + "/aclPushS.txt");
        pushSAcl.load();
        audioSAcl.setPath(DefaultPaths.defaultDir + "/aclAudioS.txt");
        audioSAcl.load();
        videoSAcl.setPath(DefaultPaths.defaultDir + "/aclVideoS.txt");
        videoSAcl.load();
        webtourSAcl.setPath(DefaultPaths.defaultDir + "/aclWebtourS.txt");
        webtourSAcl.load();
        pptAcl.setPath(DefaultPaths.defaultDir + "/aclPPTS.txt");
        pptAcl.load();
        whiteboardAcl.setPath(DefaultPaths.defaultDir + "/aclWhiteboardS.txt");
        whiteboardAcl.load();
        uploadAcl.setPath(DefaultPaths.defaultDir + "/aclUpload.txt");
        uploadAcl.load();
    }

    /**
     * Each list contributes one bit, set only when its getAction returns 2: login is 1, dsv 2, dss
     * 4, dsc 8, and so on up to upload at 2048, so the result lies between 0 and 4095. For
     * example, if only the dsv and pushR lists return 2, the result is 2 | 16 = 18. A new
     * capability would need its own list and the next free bit, 4096.
     */
    public static int getPermissions(String principal, String resource)
    {
        int flags = 0;
        flags = flags | ((loginAcl.getAction(principal, resource) == 2) ? 1 : 0);
        flags = flags | ((dsvAcl.getAction(principal, resource) == 2) ? 2 : 0);
        flags = flags | ((dssAcl.getAction(principal, resource) == 2) ? 4 : 0);
        flags = flags | ((dscAcl.getAction(principal, resource) == 2) ? 8 : 0);
        flags = flags | ((pushRAcl.getAction(principal, resource) == 2) ? 16 : 0);
        flags = flags | ((pushSAcl.getAction(principal, resource) == 2) ? 32 : 0);
        flags = flags | ((audioSAcl.getAction(principal, resource) == 2) ? 64 : 0);
        flags = flags | ((videoSAcl.getAction(principal, resource) == 2) ? 128 : 0);
        flags = flags | ((AclManager.webtourSAcl.getAction(principal, resource) == 2) ? 256 : 0);
        flags = flags | ((pptAcl.getAction(principal, resource) == 2) ? 512 : 0);
        flags = flags | ((whiteboardAcl.getAction(principal, resource) == 2) ? 1024 : 0);
        flags = flags | ((uploadAcl.getAction(principal, resource) == 2) ? 2048 : 0);
        return flags;
    }
}
