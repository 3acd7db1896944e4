package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.impl.SystemUserImpl;

/**
 * Handles the messages of one channel for a user.
 */
public interface ChannelHandler {

	/**
	 * Data is untyped; each implementation decides which shapes it accepts.
	 */
	void handle(String channelId, SystemUserImpl user, Object data);

}
