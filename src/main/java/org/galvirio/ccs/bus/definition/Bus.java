package org.galvirio.ccs.bus.definition;

/**
 * The buses of the control system.
 */
public enum Bus {
    /**
     * BusGossipRouter gives each bus a port by its position here, so order matters.
     */
    COMMAND, STATUS, LOG
}
