/*
 * Writes a message at debug level through one log4j logger, checking isDebugEnabled first.
 */
package com.dorvolio.live.util;

import org.apache.log4j.Logger;

/**
 *  Debug logging shortcut.
 */
public final class LogDebug {

    private static final Logger LOG = Logger.getLogger(LogDebug.class);

    private LogDebug() {
    }

    public static void debug(String message) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }
    }

}
