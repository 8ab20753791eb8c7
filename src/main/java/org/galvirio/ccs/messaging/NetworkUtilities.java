package org.galvirio.ccs.messaging;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Facts about this machine's network.
 */
public class NetworkUtilities {

    private NetworkUtilities() {
    }

    /**
     * @return the name of the first interface that is up, not the loopback and multicast capable,
     * else the loopback's
     */
    public static String getMainInterfaceName() {
        // Used when no loopback that is up turns up in the list.
        String loopback = "lo";
        try {
            // Interfaces come in the order the platform lists them, so "first" follows that order.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) {
                    continue;
                }
                if (ni.isLoopback()) {
                    // Remembered, not returned: a multicast interface listed later still wins.
                    loopback = ni.getName();
                } else if (ni.supportsMulticast()) {
                    return ni.getName();
                }
            }
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
        return loopback;
    }
}
