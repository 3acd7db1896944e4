package com.dorvolio.live.client.impl.handlers;

import java.util.Map;

import com.dorvolio.live.client.impl.SystemUserImpl;

/**
 * Handles one kind of event (one "tid") of a channel.
 */
public interface EventHandler {

	/**
	 * Values in the raw map are cast by the handler itself, e.g. "total" as Long.
	 */
	void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException;

}
