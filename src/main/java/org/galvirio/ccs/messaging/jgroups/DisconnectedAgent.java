/*
 * Serializable carrier of an agent name, relayed through a tunnel to report that agent's
 * disconnection.
 */
package org.galvirio.ccs.messaging.jgroups;

import java.io.Serializable;

class DisconnectedAgent implements Serializable {

    private final String agentName;

    DisconnectedAgent(String agentName) {
        this.agentName = agentName;
    }

    String getAgentName() {
        return agentName;
    }
}
