/*
 * Wraps an Instant so a point in time can travel serialized; getUTCInstant returns the Instant it
 * was given.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.time.Instant;

/**
 * A point in time, in UTC.
 */
public class TimeStamp implements Serializable {

    private final Instant instant;

    public TimeStamp(Instant instant) {
        this.instant = instant;
    }

    public Instant getUTCInstant() {
        return instant;
    }
}
