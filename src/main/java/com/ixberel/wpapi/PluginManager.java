package com.ixberel.wpapi;

import com.ixberel.wpcommon.Plugin;

import java.util.Vector;

/**
 * What the client offers its plug-in panels for launching the other plug-ins of the room.
 */
public interface PluginManager {
    void launchPlugin(Plugin plugin, String param);

    Vector getPlugins();
}
