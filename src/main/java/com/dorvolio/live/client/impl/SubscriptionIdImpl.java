package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.SubscriptionId;

/**
 * A subscription to a channel: a list page, an entity (game, chat, board, tournament) or a root
 * channel. The channel definition may be switched (seeks and fast seeks), so the full channel id is
 * built on each call.
 */
public class SubscriptionIdImpl implements SubscriptionId {

	/**
	 * Not final, since setChannelDefinition swaps it; every id built later follows the new
	 * definition.
	 */
	private ChannelDefinition channelDefinition;
	private final String subchannelId;
	private final Integer page;
	private final String id;
	private final String clientId;

	public SubscriptionIdImpl(ChannelDefinition channelDefinition, String subchannelId, Integer page, String id, String clientId) {
		this.channelDefinition = channelDefinition;
		this.subchannelId = subchannelId;
		this.page = page;
		this.id = id;
		this.clientId = clientId;
	}

	public ChannelDefinition getChannelDefinition() {
		return channelDefinition;
	}

	/**
	 * Changes the result of getFullChannelId and toString from then on.
	 */
	public void setChannelDefinition(ChannelDefinition channelDefinition) {
		this.channelDefinition = channelDefinition;
	}

	/**
	 * The channel id, the order suffix, "/p" and the page, "/" and the entity id, each part only
	 * when present.
	 */
	public String getFullChannelId() {
		// For subchannelId "/rating", page 2 and no id this gives the channel id followed by
		// "/rating/p2"; with all three null, just the channel id.
		return channelDefinition.getChannelId()
				+ (subchannelId != null ? subchannelId : "")
				+ (page != null ? "/p" + page : "")
				+ (id != null ? "/" + id : "");
	}

	@Override
	public String toString() {
		// The client id is shown but is no part of the channel id.
		return "SubscriptionId{" + getFullChannelId() + ", clientId=" + clientId + "}";
	}

}
