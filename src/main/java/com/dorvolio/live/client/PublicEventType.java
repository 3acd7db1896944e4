package com.dorvolio.live.client;

/**
 * Kinds of public events; the server sends the names in lower case.
 */
public enum PublicEventType {

    /**
     * Enum.valueOf is case-sensitive, so the lower-case names the server sends must be changed to
     * upper case first.
     */
    TOURNAMENT,
    BROADCAST,
    SIMUL,
    LECTURE;

}
