package org.galvirio.ccs.messaging;

/**
 * Marks a transport that tells the agents when another agent leaves.
 */
public interface ProvidesDisconnectionInformation {
}
