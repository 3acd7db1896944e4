package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.impl.SystemUserImpl;

/**
 * The echo of a ping carries no event id: any data on the ping channel answers the pending ping.
 */
public class PingChannelHandler implements ChannelHandler {

	@Override
	public void handle(String channelId, SystemUserImpl user, Object data) {
		// The data is not read at all; even null counts as an answer.
		user.notifyCometdPinged();
	}

}
