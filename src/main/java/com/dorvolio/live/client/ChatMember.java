package com.dorvolio.live.client;

/**
 * A member of a chat room.
 */
public interface ChatMember {

    /**
     * Present even when getUser and isHead give null.
     */
    String getUsername();

    /**
     * Null when only the username is known.
     */
    User getUser();

    /**
     * Null when the server did not tell.
     */
    Boolean isHead();

}
