package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.BusMessage;

/**
 * Gets what arrives on a bus for an agent.
 */
public interface BusMessageForwarder {

    /**
     * Called for every message on a bus this forwarder was added to.
     */
    void update(BusMessage message);

    /**
     * The agent of that name seems to have left the buses.
     */
    void disconnecting(String agentName);
}
