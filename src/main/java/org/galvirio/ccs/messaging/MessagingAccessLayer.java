package org.galvirio.ccs.messaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.messages.BusMessage;

/**
 * An agent's side of the buses: one BusAccess for each bus it uses.
 */
public class MessagingAccessLayer {

    private final String name;
    /**
     * Filled once in the constructor, in the order the buses are given; a bus given twice gets two
     * accesses.
     */
    private final List<BusAccess> busAccesses = new ArrayList<>();

    public MessagingAccessLayer(String name, Bus... buses) {
        this.name = name;
        for (Bus bus : buses) {
            // STATUS alone gets the access that can also tell of departures.
            busAccesses.add(bus == Bus.STATUS ? new StatusBusAccess() : new BusAccess(bus));
        }
    }

    public String getName() {
        return name;
    }

    public Collection<BusAccess> getBusAccesses() {
        // The list itself, not a copy; changing it changes this layer.
        return busAccesses;
    }

    /**
     * Hands what arrives on one bus to the forwarders added to it.
     */
    public static class BusAccess {

        private final Bus bus;
        /**
         * Copy-on-write, so forwarders may be added or removed while a message is handed out; each
         * hand-out sees the list as it was when it began.
         */
        protected final List<BusMessageForwarder> forwarders = new CopyOnWriteArrayList<>();

        BusAccess(Bus bus) {
            this.bus = bus;
        }

        public Bus getBus() {
            return bus;
        }

        public void addForwarder(BusMessageForwarder forwarder) {
            // The same forwarder added twice is called twice per message; one remove takes out one
            // of them.
            forwarders.add(forwarder);
        }

        public void removeForwarder(BusMessageForwarder forwarder) {
            forwarders.remove(forwarder);
        }

        public void processBusMessage(BusMessage message) {
            // In order of addition; an exception from one forwarder keeps the message from those
            // after it.
            forwarders.forEach(forwarder -> forwarder.update(message));
        }
    }

    /**
     * The access to the STATUS bus, which also tells of agents that seem gone.
     */
    public static class StatusBusAccess extends BusAccess {

        StatusBusAccess() {
            super(Bus.STATUS);
        }

        public void processDisconnectionSuspicion(String agentName) {
            forwarders.forEach(forwarder -> forwarder.disconnecting(agentName));
        }
    }
}
