/*
 * Fixes the table from channel-id prefix to message handler. Each handler is built once, when the
 * enum class loads, and is then reused for every message on its channel. Two pairs of definitions
 * use the same handler class but hold separate instances: AdminServices and Admins share
 * PublicAdminChannelHandler, and Seeks and FastSeeks share PublicSeekChannelHandler.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.impl.handlers.AnnounceChannelHandler;
import com.dorvolio.live.client.impl.handlers.ChannelHandler;
import com.dorvolio.live.client.impl.handlers.ChatChannelHandler;
import com.dorvolio.live.client.impl.handlers.ExamineChannelHandler;
import com.dorvolio.live.client.impl.handlers.GameChannelHandler;
import com.dorvolio.live.client.impl.handlers.PingChannelHandler;
import com.dorvolio.live.client.impl.handlers.PublicAdminChannelHandler;
import com.dorvolio.live.client.impl.handlers.PublicEventChannelHandler;
import com.dorvolio.live.client.impl.handlers.PublicSeekChannelHandler;
import com.dorvolio.live.client.impl.handlers.ServiceChatChannelHandler;
import com.dorvolio.live.client.impl.handlers.ServiceExamineChannelHandler;
import com.dorvolio.live.client.impl.handlers.ServiceGameChannelHandler;
import com.dorvolio.live.client.impl.handlers.ServiceTournamentChannelHandler;
import com.dorvolio.live.client.impl.handlers.ServiceUserChannelHandler;
import com.dorvolio.live.client.impl.handlers.TournamentChannelHandler;
import com.dorvolio.live.client.impl.handlers.UserListChannelHandler;

/**
 * The server's channels and the handler of the messages on each. Incoming messages go to the first
 * definition whose id starts their channel; no id here starts another's.
 */
public enum ChannelDefinition {

	/**
	 * The "/service/..." ids are not prefixes of the plain ids such as "/game", so the two groups
	 * never compete for a channel.
	 */
	UserServices("/service/user", new ServiceUserChannelHandler()),
	GameServices("/service/game", new ServiceGameChannelHandler()),
	ChatServices("/service/chat", new ServiceChatChannelHandler()),
	ExamineServices("/service/examine", new ServiceExamineChannelHandler()),
	TournamentServices("/service/tournament", new ServiceTournamentChannelHandler()),
	AdminServices("/service/admin", new PublicAdminChannelHandler()),
	/**
	 * This is a separate instance from the one held by AdminServices.
	 */
	Admins("/admin", new PublicAdminChannelHandler()),
	Announces("/announce", new AnnounceChannelHandler()),
	Pings("/cometd-ping", new PingChannelHandler()),
	Chats("/chat", new ChatChannelHandler()),
	/**
	 * Prefix matching means a message on "/game/12" is handled here.
	 */
	Games("/game", new GameChannelHandler()),
	Seeks("/seek", new PublicSeekChannelHandler()),
	/**
	 * "/fastseek" does not start with "/seek", so it needs its own entry.
	 */
	FastSeeks("/fastseek", new PublicSeekChannelHandler()),
	ExamineBoards("/examine", new ExamineChannelHandler()),
	Tournaments("/tournament", new TournamentChannelHandler()),
	Users("/user", new UserListChannelHandler()),
	Events("/event", new PublicEventChannelHandler());

	/**
	 * This id is the prefix compared against the channel of an incoming message.
	 */
	private final String channelId;
	/**
	 * An enum constant exists once per class loader, so any state this handler keeps is shared by
	 * every client in that loader.
	 */
	private final ChannelHandler channelHandler;

	private ChannelDefinition(String channelId, ChannelHandler channelHandler) {
		this.channelId = channelId;
		this.channelHandler = channelHandler;
	}

	public String getChannelId() {
		return channelId;
	}

	public ChannelHandler getChannelHandler() {
		return channelHandler;
	}

}
