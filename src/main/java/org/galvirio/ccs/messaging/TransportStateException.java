package org.galvirio.ccs.messaging;

import java.io.IOException;

/**
 * The transport is in no state to do what was asked, e.g. it is closed.
 */
public class TransportStateException extends IOException {

    public TransportStateException(String message) {
        // An IOException, so callers of sendMessage catch it with other I/O failures.
        super(message);
    }
}
