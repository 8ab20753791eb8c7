/*
 * Pairs a key with a serializable value for sending on the buses; its text is key=value, e.g. k=v.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;

/**
 * A value under a key.
 */
public class KeyValueData implements Serializable {

    private final String key;
    private final Serializable value;

    public KeyValueData(String key, Serializable value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
