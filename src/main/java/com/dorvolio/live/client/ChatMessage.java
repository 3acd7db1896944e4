/*
 * Read-only view of one chat message: its id, time, author, text, a vulgarity flag and four maps
 * of Long to Long.
 */
package com.dorvolio.live.client;

import java.util.Date;
import java.util.Map;

/**
 * A message in a chat room.
 */
public interface ChatMessage {

    Long getId();

    Date getDateTime();

    User getAuthor();

    String getText();

    boolean isVulgar();

    Map<Long, Long> getLatencies();

    Map<Long, Long> getUsLatencies();

    Map<Long, Long> getMoveLatencies();

    Map<Long, Long> getUsMoveLatencies();

}
