/*
 * Turns game-channel messages into client state changes and listener calls. The inherited
 * dispatcher picks a handler from the map built in initEventHandlers by the message's tid value.
 * List, add and remove events feed the user's game list listener. Full-game, game-state and clock
 * events update GameImpl objects and then notify the user's game listener. Clock events look the
 * game up by id, first among the user's played games and then among observed ones, and are ignored
 * when neither holds it.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.GameListener;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.UserRoleEnum;
import com.dorvolio.live.client.impl.ChatImpl;
import com.dorvolio.live.client.impl.GameImpl;
import com.dorvolio.live.client.impl.GameState;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.TimeoutDetector;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GameChannelHandler extends GenericListChannelHandler {
	/**
	 * Values of the message's tid field that select each handler registered in initEventHandlers.
	 */
	protected static final String EVENT_GAME_LIST = "GameList";
	protected static final String EVENT_GAME = "Game";
	protected static final String EVENT_GAME_REMOVE = "GameRemove";
	protected static final String EVENT_FULL_GAME = "FullGame";
	protected static final String EVENT_GAME_STATE = "GameState";
	protected static final String EVENT_ADJUST_CLOCKS = "AdjustClocks";

	protected class GameListEventHandler extends GenericListEventHandler<Game> {

		@Override
		public void handleEvent(String channelId, SystemUserImpl user, Map data,
				String eventId) throws HandlerException {
			// Passes the "games" key to the inherited list parsing; when that returns null, or no
			// list listener is set, nothing is forwarded.
			Map<String, Game> gameMap = doHandleEvent(channelId, user, data, EVENT_GAME_LIST,
					"games");
			// The total is optional; when it is absent the listener gets null instead of a count.
			Long total = (Long) data.get("total");
			if (gameMap != null && user.getGameListListener() != null) {
				user.getGameListListener().onGameListReceived(
					user.getSubscriptionIdFor(channelId), gameMap.values(),
						total != null ? total.intValue() : null);
			}
		}

		@Override
		public Game createEntityFromObjectAndPutToMap(Map<String, Game> gameMap,
				Object entity, SystemUserImpl user, String errMsg) {
			GameImpl game = ParseUtils.parseGame(entity, user);
			// Entries are keyed by the game id as a string; with a null map the game is only
			// parsed and returned.
			if (gameMap != null) {
				gameMap.put(game.getId().toString(), game);
			}
			return game;
		}
	}

	protected class GameAddedEventHandler extends GenericEventHandler {

		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user,
				Map data, String eventId) throws HandlerException {
			Map gameValue = (Map) data.get("game");
			if (gameValue != null) {
				Game game = ParseUtils.parseGame(gameValue, user);
				if (user.getGameListListener() != null) {
					user.getGameListListener().onGameItemAdded(
						user.getSubscriptionIdFor(channelId), game);
				}
			} else {
				// This exception is caught by the inherited handleEvent and wrapped again with the
				// event id.
				throw new HandlerException(formatErrorMessage(channelId, EVENT_GAME));
			}
		}
	}

	protected class GameRemovedEventHandler extends GenericEventHandler {

		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user,
				Map data, String eventId) throws HandlerException {
			Object gameValue = data.get("game");
			if (gameValue != null && gameValue instanceof Map) {
				// Only the id is read; if the id field is absent, null is still passed to the
				// listener.
				Long gameId = (Long) ((Map) gameValue).get("id");
				if (user.getGameListListener() != null) {
					user.getGameListListener().onGameItemRemoved(
						user.getSubscriptionIdFor(channelId), gameId);
				}
			} else {
				throw new HandlerException(formatErrorMessage(channelId, EVENT_GAME_REMOVE));
			}
		}
	}

	protected class FullGameEventHandler extends GenericEventHandler {

		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data,
				String eventId) throws HandlerException {
			Object gameData = data.get("game");
			// Game and state are parsed from the same object and applied with true, unlike the
			// false used for incremental GameState events.
			GameImpl game = ParseUtils.parseGame(gameData, user);
			GameState gameState = ParseUtils.parseGameState(gameData, user);
			game.update(gameState, true);

			Object ratingchanges = data.get("ratingchanges");
			if (ratingchanges != null && ratingchanges instanceof Object[]) {
				Object[] ratingChanges = (Object[])ratingchanges;
				// Rating changes are kept only when there is exactly one per player; null entries
				// stay null in the list, and any other length leaves the game as parsed.
				if (ratingChanges.length == Game.PLAYER_COUNT) {
					List<Integer> ratingChangesList = new ArrayList<Integer>();
					for (Object ratingChange : ratingChanges) {
						Long longRatingChange = (Long)ratingChange;
						ratingChangesList.add(
							longRatingChange != null
								? longRatingChange.intValue()
								: null);
					}
					game.setPossibleRatingChanges(ratingChangesList);
				}
			}

			// A top flag in the event wins; without it, the flag is copied from the earlier copy
			// of this game found below.
			Boolean top = (Boolean) data.get("top");
			if (top != null) {
				game.setTopObserved(top);
			}

			// The earlier copy is searched among played games first, then observed games, so its
			// observer and top flag carry over into the new object.
			Game oldGame = user.getPlayedGameById(game.getId());
			if (oldGame == null) {
				oldGame = user.getObservedGameById(game.getId());
			}
			if (oldGame != null) {
				User observer = oldGame.getObserver();
				if (observer != null) {
					game.setObserver(observer);
				}
				if (top == null) {
					game.setTopObserved(oldGame.isTopObserved());
				}
			}

			// For a game the user plays, timeout checking runs only when it is their move; any
			// other game is treated as observed and an observer chat for it is entered.
			if (game.isPlayer(user.getUsername())) {
				user.notifyPlayedGameStarted(game);
				if (game.isMoveOf(user.getUsername())) {
					TimeoutDetector.detectTimeout(user, game);
				}
			} else {
				user.notifyObservedGameStarted(game);
				user.enterChat(ChatImpl.createChatForGame(game,
					UserRoleEnum.Observer, user));
			}

			// onGameReset is called only after the game carries every change made above.
			if (user.getGameListener() != null) {
				user.getGameListener().onGameReset(game);
			}
		}
	}

	protected class GameStateEventHandler extends GenericEventHandler {
		@Override
		@SuppressWarnings({"unchecked",})
		protected void doHandleEvent(String channelId, SystemUserImpl user,
				Map data, String eventId) throws Exception {
			Map gameMap = ParseUtils.extractGameMap(data);
			GameImpl game = ParseUtils.extractGame(user, gameMap);
			// When no game is found, the event is dropped without an error.
			if (game != null) {
				GameState gameState = ParseUtils.parseGameState(gameMap, user);
				game.update(gameState, false);
				// Timeout checking runs only when the user plays this game and it is their move.
				if (game.isPlayer(user.getUsername()) && game.isMoveOf(user.getUsername())) {
					TimeoutDetector.detectTimeout(user, game);
				}

				if (user.getGameListener() != null) {
					user.getGameListener().onGameUpdated(game);
				}
			}
		}
	}

	protected class AdjustClocksEventHandler extends GenericEventHandler {
		@SuppressWarnings({"unchecked",})
		@Override
		protected void doHandleEvent(String channelId, SystemUserImpl user,
				Map data, String eventId) throws Exception {
			Long gameId = (Long)data.get("gid");
			Object playerObject = data.get("player");
			Long newClockValue = (Long)data.get("clock");
			Long clockAdjustment = (Long)data.get("adjustclock");
			Long resultClock = (Long)data.get("resultclock");

			UserImpl player = ParseUtils.parseUser(playerObject);
			GameImpl game = user.getPlayedGameById(gameId);
			if (game == null) {
				game = user.getObservedGameById(gameId);
			}

			if (game != null) {
				// Only resultclock changes the game's clock, and only for a known player; clock
				// and adjustclock are just reported.
				if (player != null && resultClock != null) {
					game.adjustClock(player.getUsername(), resultClock);
				}

				// Each Long is narrowed with intValue, and an absent field stays null so the
				// listener can tell it apart from a value.
				Integer intNewClockValue = newClockValue != null
					? newClockValue.intValue()
					: null;
				Integer intClockAdjustment = clockAdjustment != null
					? clockAdjustment.intValue()
					: null;
				Integer intResultClock = resultClock != null
					? resultClock.intValue()
					: null;
				GameListener gameListener = user.getGameListener();
				if (gameListener != null) {
					gameListener.onGameClockAdjusted(game, player,
						intNewClockValue, intClockAdjustment, intResultClock);
				}
			}
		}
	}

	@Override
	protected Map<String, EventHandler> initEventHandlers() {
		// Extends the superclass map; the keys are the tid values that handle looks up.
		Map<String, EventHandler> rv = super.initEventHandlers();
		rv.put(EVENT_GAME_LIST, new GameListEventHandler());
		rv.put(EVENT_GAME, new GameAddedEventHandler());
		rv.put(EVENT_GAME_REMOVE, new GameRemovedEventHandler());
		rv.put(EVENT_FULL_GAME, new FullGameEventHandler());
		rv.put(EVENT_GAME_STATE, new GameStateEventHandler());
		rv.put(EVENT_ADJUST_CLOCKS, new AdjustClocksEventHandler());
		return rv;
	}

	@Override
	protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
		return user.getGameListListener();
	}
}
