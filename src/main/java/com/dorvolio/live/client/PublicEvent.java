package com.dorvolio.live.client;

import java.util.Collection;
import java.util.Map;

/**
 * A public event, such as a tournament or a broadcast, with the users taking part.
 */
public interface PublicEvent {

    /**
     * A String id, unlike the Long ids of other lists; onPublicEventRemoved matches it.
     */
    String getId();

    PublicEventType getType();

    String getTitle();

    Collection<User> getUsers();

    String getStatus();

    /**
     * Server time and date come as unparsed strings.
     */
    String getServerTime();

    String getDate();

    /**
     * Any further parameters the server sent; null when there are none.
     */
    Map<String, Object> getExtraParams();

}
