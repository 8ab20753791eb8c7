/*
 * Declares what a bus transport offers. Agents join by name on some buses, either through register
 * or through their MessagingAccessLayer. Messages are sent from a named agent onto a bus, and
 * forwarders are added or removed per agent and bus. A name already present may be refused with
 * DuplicateAgentNameException, and close ends the transport.
 */
package org.galvirio.ccs.messaging;

import java.io.IOException;

import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.MessageFlag;

/**
 * A transport of the buses: agents connect to it, send on it and listen to it.
 */
public interface BusMessagingLayer {

    void register(String agentName, Bus... buses) throws IOException, DuplicateAgentNameException;

    void connect(MessagingAccessLayer accessLayer) throws DuplicateAgentNameException, IOException;

    void disconnect(MessagingAccessLayer accessLayer);

    <T extends BusMessage> void sendMessage(String senderAgent, Bus bus, T message, MessageFlag... flags) throws IOException;

    void addMessageListener(String agentName, BusMessageForwarder forwarder, Bus... buses);

    void removeMessageListener(String agentName, BusMessageForwarder forwarder, Bus... buses);

    void close() throws IOException;
}
