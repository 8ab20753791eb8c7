/*
 * JGroups message with no destination that marks payloads relayed between a bus and its tunnel.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.io.Serializable;

import org.jgroups.Message;

class TunnelMessage extends Message implements Serializable {

    TunnelMessage(Object obj) {
        super(null, obj);
    }

}
