package com.ixberel.wps;

import java.util.EventObject;

/**
 * Tells the listeners of a client's down link that the link has ended; the source is the
 * sender of that link.
 */
public class DownLinkEvent extends EventObject {
    public DownLinkEvent(Object source) {
        super(source);
    }
}
