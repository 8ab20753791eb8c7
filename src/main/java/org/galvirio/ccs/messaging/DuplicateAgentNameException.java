package org.galvirio.ccs.messaging;

import java.io.IOException;

/**
 * An agent of the same name is already on the bus.
 */
public class DuplicateAgentNameException extends IOException {

    public DuplicateAgentNameException(String agentName, String message) {
        // The text starts with the agent's name, e.g. "twin: " then the message.
        super(agentName + ": " + message);
    }
}
