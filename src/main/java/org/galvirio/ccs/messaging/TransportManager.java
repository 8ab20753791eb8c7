package org.galvirio.ccs.messaging;

import org.galvirio.ccs.messaging.jgroups.JGroupsBusMessagingLayer;

/**
 * Gives the transport that a connection string names, e.g. "jgroups:udp_ccs:" for JGroups on
 * udp_ccs.xml and udp_ccs.properties.
 */
public class TransportManager {

    private TransportManager() {
    }

    public static BusMessagingLayer getConnection(String protocolString) {
        // Only the prefix is checked; the whole string, e.g. "jgroups:udp_ccs:", goes to the
        // layer.
        if (protocolString.startsWith("jgroups:")) {
            return new JGroupsBusMessagingLayer(protocolString);
        }
        throw new IllegalArgumentException("Unknown transport: " + protocolString);
    }
}
