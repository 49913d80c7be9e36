package com.ixberel.wps;

/**
 * Marks the data beans that the settings and the web pages read and write.
 */
public interface Bean {
}
