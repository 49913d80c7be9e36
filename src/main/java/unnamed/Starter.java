package unnamed;

import com.ixberel.wps.SystemManager;

/**
 * Start the server engine.
 * Uses SystemManager to get server parameters.
 */
public final class Starter
{

    public static void startServer() throws Exception {

        SystemManager sm = SystemManager.getDefaultInstance();
        if (sm.serverCore.equals("2")) {

            CoreServer core = CoreServer.getInstance();
            core.start();

        } else {

            ConferenceServer sls = ConferenceServer.getInstance();
            sls.start();
        }
    }
}
