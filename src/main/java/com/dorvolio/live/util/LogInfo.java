/*
 * Writes a message at info level through one log4j logger, checking isInfoEnabled first.
 */
package com.dorvolio.live.util;

import org.apache.log4j.Logger;

/**
 *  Info logging shortcut.
 */
public final class LogInfo {

    private static final Logger LOG = Logger.getLogger(LogInfo.class);

    private LogInfo() {
    }

    public static void info(String message) {
        if (LOG.isInfoEnabled()) {
            LOG.info(message);
        }
    }

}
