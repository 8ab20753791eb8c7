package org.galvirio.ccs.bus.messages;

import java.io.Serializable;

/**
 * What an agent sends on a bus.
 */
public class BusMessage implements Serializable {
}
