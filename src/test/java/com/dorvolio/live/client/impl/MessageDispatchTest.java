/*
 * Drives MessageListenerImpl directly with hand-built HashMapMessage objects and no server. It
 * checks that messages reach the listener set on the SystemUserImpl according to their channel and
 * tid. deliver wraps a channel and a data map in a message and passes null as the first argument,
 * and map builds the data from alternating keys and values. Each test appends what its listener
 * saw to calls and compares the list's string form.
 */
package com.dorvolio.live.client.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cometd.common.HashMapMessage;
import org.junit.Test;

import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.GameListListener;
import com.dorvolio.live.client.SeekListListener;
import com.dorvolio.live.client.SubscriptionId;
import com.dorvolio.live.client.impl.handlers.ServiceUserChannelHandler;

public class MessageDispatchTest {

	private final SystemUserImpl user = new SystemUserImpl("alice", "secret");
	private final MessageListenerImpl listener = new MessageListenerImpl(user);
	private final List<String> calls = new ArrayList<String>();

	private void deliver(String channel, Map<String, Object> data) {
		HashMapMessage msg = new HashMapMessage();
		msg.setChannel(channel);
		msg.setData(data);
		listener.onMessage(null, msg);
	}

	/**
	 * Expects an even number of arguments with a String at every even index; an odd count ends in
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> rv = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			rv.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return rv;
	}

	@Test
	public void seekListReachesSeekListener() {
		user.setSeekListListener(new SeekListListener() {
			public void onSeekListReceived(SubscriptionId id, Collection<? extends Challenge> seeks, Integer total) {
				for (Challenge c : seeks) {
					calls.add(c.getId() + " " + c.getFrom().getUsername() + " " + c.getGameTimeConfig());
				}
				calls.add("total " + total);
			}
			public void onSeekItemAdded(SubscriptionId id, Challenge seek) {
			}
			public void onSeekItemRemoved(SubscriptionId id, Long seekId) {
			}
			public void onPaginationInfoReceived(SubscriptionId id, String startsWith, Integer page, Integer total) {
			}
		});
		// The time map turns into a GameTimeConfig whose string form is 3000|20, and the Long
		// total 1 reaches the listener as total 1.
		Object seek = map("id", 7L, "from", map("uid", "bob"), "gametype", "chess", "time", map("basetime", 3000L, "timeinc", 20L));
		// A ChallengeList on a /fastseek-t page channel is routed to the SeekListListener.
		deliver("/fastseek-t/p0", map("tid", "ChallengeList", "challenges", new Object[] {seek}, "total", 1L));
		// a join echo never reaches the handlers
		deliver("/fastseek-t/p0", map("join", true));
		assertEquals("[7 bob 3000|20, total 1]", calls.toString());
	}

	@Test
	public void paginationInfoReachesListListener() {
		user.setGameListListener(new GameListListener() {
			public void onGameListReceived(SubscriptionId id, Collection<? extends Game> games, Integer total) {
				calls.add("list");
			}
			public void onGameItemAdded(SubscriptionId id, Game game) {
			}
			public void onGameItemRemoved(SubscriptionId id, Long gameId) {
			}
			public void onPaginationInfoReceived(SubscriptionId id, String startsWith, Integer page, Integer total) {
				calls.add(startsWith + " " + page + " " + total);
			}
		});
		// Both messages go to the same page channel, and the asserted order shows each is handled
		// as it arrives.
		deliver("/game/p0", map("tid", "PaginationInfo", "startswith", "al", "page", 2L, "total", 40L));
		deliver("/game/p0", map("tid", "GameList", "games", new Object[0]));
		assertEquals("[al 2 40, list]", calls.toString());
	}

	@Test
	public void messageWithoutAUserIsOnlyLogged() {
		// The handler gets a null user; the test passes as long as nothing is thrown.
		new ServiceUserChannelHandler().handle("/service/user", null, map("tid", "User"));
	}
}
