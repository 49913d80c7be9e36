package com.ixberel.wps.gateway;

import java.util.EventObject;

/**
 * Tells the gateway handler that a gateway's down link has ended; the source is the
 * GatewayConnection.
 */
public class GWDownLinkEvent extends EventObject {
    public GWDownLinkEvent(Object source) {
        super(source);
    }
}
