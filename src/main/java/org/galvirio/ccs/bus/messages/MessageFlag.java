package org.galvirio.ccs.bus.messages;

/**
 * A flag given with a message when it is sent.
 */
public enum MessageFlag {
}
