package com.dorvolio.live.client;

import org.apache.log4j.Logger;

/**
 * Constants shared by the library's classes: the logger and the protocol version told to the server.
 */
public interface Constants {

    /**
     * Interface fields are public, static and final, so this one logger is shared by every
     * implementer.
     */
    Logger LOG = Logger.getLogger("com.dorvolio.live.client");

    String VERSION_INFO_PROTOCOL_VERSION = "1.0";

}
