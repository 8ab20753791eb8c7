/*
 * A bus message holding one KeyValueData; its text is a prefix and then the data's text, e.g.
 * "StatusSubsystemData k=v".
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.KeyValueData;

/**
 * A status message carrying a subsystem's data.
 */
public class StatusSubsystemData extends BusMessage {

    private final KeyValueData data;

    public StatusSubsystemData(KeyValueData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "StatusSubsystemData " + data;
    }
}
