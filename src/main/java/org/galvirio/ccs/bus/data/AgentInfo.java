package org.galvirio.ccs.bus.data;

import java.io.Serializable;

/**
 * What is known of an agent: its type and when it started.
 */
public class AgentInfo implements Serializable {

    /**
     * The kinds of agent; CCSAddress ranks the last one first.
     */
    public enum AgentType {
        /**
         * The order of these constants is the order CCSAddress ranks by, last first; moving or
         * inserting one changes which agent ranks first.
         */
        LISTENER, CONSOLE, WORKER, SERVICE
    }

    private final AgentType type;
    private final TimeStamp agentStartTime;

    public AgentInfo(AgentType type, TimeStamp agentStartTime) {
        this.type = type;
        this.agentStartTime = agentStartTime;
    }

    public AgentType getType() {
        return type;
    }

    public TimeStamp getAgentStartTime() {
        return agentStartTime;
    }
}
