package org.galvirio.ccs.messaging.jgroups;

import org.jgroups.stack.GossipRouter;
import org.galvirio.ccs.bus.definition.Bus;

/**
 * The GossipRouter of one bus's tunnel: it listens on this machine's bind address, on a port of
 * its own per bus.
 */
class BusGossipRouter implements Runnable {

    private static final int BASE_PORT = 12001;

    private final String host;
    private final int port;

    BusGossipRouter(Bus bus) {
        // JGroups reads the same property for its bind address, so router and channels share a
        // host.
        host = System.getProperty("jgroups.bind_addr", "127.0.0.1");
        // One port per bus: COMMAND 12001, STATUS 12002, LOG 12003.
        port = BASE_PORT + bus.ordinal();
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    @Override
    public void run() {
        try {
            // Tests call run directly and carry on, so this start returns while the router keeps
            // serving.
            new GossipRouter(host, port).start();
        }
        catch (Exception e) {
            throw new RuntimeException("Could not start the GossipRouter on " + host + "[" + port + "]", e);
        }
    }
}
