/*
 * Wraps the java.util.logging logger of the same name and maps the CCS calls onto its levels: fine
 * and debug both log at FINE, and severe and fatal both log at SEVERE.
 */
package org.galvirio.ccs.utilities.logging;

import java.util.logging.Level;

/**
 * Logger of the CCS code, over java.util.logging: debug logs at FINE, fatal at SEVERE.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void fine(String message) {
        logger.fine(message);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void severe(String message) {
        logger.severe(message);
    }

    /**
     * Takes any object; String.valueOf turns null into the text "null" instead of failing.
     */
    public void fatal(Object message) {
        logger.log(Level.SEVERE, String.valueOf(message));
    }
}
