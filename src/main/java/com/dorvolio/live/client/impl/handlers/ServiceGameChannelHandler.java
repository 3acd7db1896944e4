/*
 * Routes challenge, game, bughouse pairing and computer analysis events to nested handlers keyed
 * by event name, and each handler pulls fields out of the payload map and passes them to listeners
 * on the current user. initEventHandlers adds these handlers to the parent's map, so an incoming
 * event id selects one of them. Game events are first checked against the user's supported client
 * features: filterGames trims a list in place, and isGameEnabled gates a single game. Games that
 * pass are announced through the user as played or observed. End-of-game handling writes ratings
 * back to the players and the user, then updates the game state and tells the game listener.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.ChallengeListener;
import com.dorvolio.live.client.Chat;
import com.dorvolio.live.client.ClientFeature;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.UserRoleEnum;
import com.dorvolio.live.client.impl.ChallengeImpl;
import com.dorvolio.live.client.impl.ChatImpl;
import com.dorvolio.live.client.impl.GameImpl;
import com.dorvolio.live.client.impl.GameState;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;
import com.dorvolio.live.util.GameRatingClass;
import com.dorvolio.live.util.LogDebug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own; every handler works only on the user and payload passed in for that
 * event.
 */
public class ServiceGameChannelHandler extends GenericListChannelHandler {

	/**
	 * Names under which initEventHandlers registers each handler below.
	 */
	protected static final String EVENT_CHALLENGE_LIST = "ChallengeList";
	protected static final String EVENT_CHALLENGE = "Challenge";
	protected static final String EVENT_CHALLENGE_RSVP = "ChallengeRSVP";
	protected static final String EVENT_CHALLENGE_REMOVE = "ChallengeRemove";
	protected static final String EVENT_GAME_ARCHIVE = "GameArchive";
	protected static final String EVENT_GAME_LIST = "GameList";
	protected static final String EVENT_GAME = "Game";
	protected static final String EVENT_END_GAME = "EndGame";
	protected static final String EVENT_REQUEST_BUGHOUSE_PAIR = "RequestBughousePair";
	protected static final String EVENT_CANCEL_BUGHOUSE_PAIR_REQUEST = "CancelBughousePairRequest";
	protected static final String EVENT_ACCEPT_BUGHOUSE_PAIR_REQUEST = "AcceptBughousePairRequest";
	protected static final String EVENT_DECLINE_BUGHOUSE_PAIR_REQUEST = "DeclineBughousePairRequest";
    protected static final String EVENT_REQUEST_COMPUTER_ANALYSIS = "RequestComputerAnalysis";

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Event handlers
	///////////////////////////////////////////////////////////////////////////////////////////////
	protected class ChallengeListEventHandler extends
			GenericListChannelHandler.GenericListEventHandler<Challenge> {
		/**
		 * Gets an id-keyed challenge map from the parent's list handling of the "challenges"
		 * entry, then passes its values to the challenge listener. Nothing is sent when either the
		 * map or the listener is null.
		 */
		public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			Map<String, Challenge> challengeMap = doHandleEvent(channelId, user, data, EVENT_CHALLENGE_LIST, "challenges");
			if (challengeMap != null && user.getChallengeListener() != null) {
				user.getChallengeListener().onChallengeListReceived(challengeMap.values());
			}
		}

		/**
		 * Called once per list entry. The map is keyed by the challenge id as a string, so a later
		 * entry with the same id replaces an earlier one. With a null map the parsed challenge is
		 * still returned.
		 */
		public Challenge createEntityFromObjectAndPutToMap(Map<String, Challenge> challengeMap, Object entity, SystemUserImpl user, String errMsg) {
			ChallengeImpl challenge = ParseUtils.parseChallenge(entity, user);
			if (challengeMap != null) {
				challengeMap.put(challenge.getId().toString(), challenge);
			}
			return challenge;
		}
	}

	protected class ChallengeEventHandler extends GenericEventHandler {

		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			Challenge challenge = ParseUtils.parseChallenge(data.get("challenge"), user);
			// A challenge that parses to null goes to handleUnsupported. A parsed challenge with
			// no listener set is dropped without notice.
			if (challenge != null) {
				if (user.getChallengeListener() != null) {
					user.getChallengeListener().onChallengeReceived(challenge);
				}
			} else {
				handleUnsupported(channelId, user, data);
			}
		}
	}

	protected class ChallengeRsvpEventHandler extends GenericEventHandler {

		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			Map challenge = (Map)data.get("challenge");
			Long id = (Long)challenge.get("id");
			String by = (String)challenge.get("by");
			// rsvp arrives as a string here; Boolean.parseBoolean is true only for "true" in any
			// case, so a missing or different value counts as a refusal.
			Boolean rsvp = Boolean.parseBoolean((String)challenge.get("rsvp"));
			String codemessage = (String)challenge.get("codemessage");

			ChallengeListener listener = user.getChallengeListener();
			if (listener != null) {
				if (rsvp) {
					listener.onChallengeAccepted(id, by, codemessage);
				} else {
					// A refusal from someone other than this user is reported as a rejection; one
					// from this user, or with no sender, is reported as a cancellation. Example:
					// for user "anna", by "ben" gives onChallengeRejected, while by "anna" or null
					// gives onChallengeCancelled.
					if (by != null && !user.getUsername().equals(by)) {
						listener.onChallengeRejected(id, by, codemessage);
					} else {
						listener.onChallengeCancelled(id, by, codemessage);
					}
				}
			}
		}
	}

	protected class ChallengeRemoveEventHandler extends GenericEventHandler {

		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			Map challenge = (Map)data.get("challenge");
            Long id = (Long)challenge.get("id");
			Boolean expire = (Boolean)challenge.get("expire");
			String txt = (String)challenge.get("txt");

            // Only an explicit expire of false is reported, as a cancellation with no sender. A
            // true or missing expire produces no callback here.
            if (expire != null && !expire) {
                ChallengeListener listener = user.getChallengeListener();
                if (listener != null) {
                    listener.onChallengeCancelled(id, null, txt);
                }
			}
		}
	}

	protected class GameArchiveEventHandler extends GenericEventHandler {
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			UserImpl requestedUser = ParseUtils.parseUser(data.get("user"));
			List<GameImpl> games = new LinkedList<GameImpl>();
			Object gamesArrayData = data.get("games");
			// A missing or non-array games value leaves the list empty, but the listener below is
			// still called with that empty list.
			if ((gamesArrayData != null) && gamesArrayData.getClass().isArray()) {
				Object[] gamesData = (Object[])gamesArrayData;
				for (Object gameData : gamesData) {
					GameImpl game = ParseUtils.parseGame(gameData, user);
					games.add(game);
				}
			}

			// Without a game listener the whole event goes to handleUnsupported, even though the
			// games were already parsed.
			if (user.getGameListener() != null) {
				user.getGameListener().onGameArchiveReceived(requestedUser, games);
			} else {
				handleUnsupported(channelId, user, data);
			}
		}
	}

    /**
     * Removes, in place, the games the user's client features do not allow, so the collection must
     * support remove and add. Played games need GenericGameSupport and observed games need
     * GameObserve. Without MultiGames, or without MultiGameObserve, only the highest-id game of
     * that group survives. That game is tracked during the loop and re-added after it, so it ends
     * up at the end of the collection. Example: played games 5 and 9 without MultiGames leave only
     * game 9.
     */
    private static void filterGames(Collection<GameImpl> games, SystemUserImpl user) {
        Set<ClientFeature> features = user.getSupportedClientFeatures();
        boolean genericGameSupportDisabled = !features.contains(ClientFeature.GenericGameSupport);
        boolean multiGamesDisabled = !features.contains(ClientFeature.MultiGames);
        boolean gameObserveDisabled = !features.contains(ClientFeature.GameObserve);
        boolean multiGameObserveDisabled = !features.contains(ClientFeature.MultiGameObserve);

        GameImpl newestPlayedGame = null;
        GameImpl newestObservedGame = null;

        Iterator<GameImpl> gameIterator = games.iterator();
        while (gameIterator.hasNext()) {
            GameImpl game = gameIterator.next();
            if (game.isPlayer(user.getUsername())) {
                if (genericGameSupportDisabled) {
                    gameIterator.remove();
                } else {
                    // The highest id is taken as the newest game; it is recorded before any
                    // removal, so it is not lost.
                    if (newestPlayedGame == null || newestPlayedGame.getId() < game.getId()) {
                        newestPlayedGame = game;
                    }
                    // Every played game is removed here, including the current newest one, which
                    // is added back after the loop.
                    if (multiGamesDisabled) {
                        gameIterator.remove();
                    }
                }
            } else {
                if (gameObserveDisabled) {
                    gameIterator.remove();
                } else {
                    if (newestObservedGame == null || newestObservedGame.getId() < game.getId()) {
                        newestObservedGame = game;
                    }
                    if (multiGameObserveDisabled) {
                        gameIterator.remove();
                    }
                }
            }
        }

        // Re-adding the newest game happens only after iteration ends, because adding during
        // iteration would break the iterator.
        if (multiGamesDisabled && newestPlayedGame != null) {
            games.add(newestPlayedGame);
        }
        if (multiGameObserveDisabled && newestObservedGame != null) {
            games.add(newestObservedGame);
        }
    }

    /**
     * Applies the same per-role checks as the first branch of filterGames to one game: a played
     * game needs GenericGameSupport and an observed one needs GameObserve. The multi-game features
     * play no part here.
     */
    private static boolean isGameEnabled(GameImpl game, SystemUserImpl user) {
        Set<ClientFeature> features = user.getSupportedClientFeatures();
        boolean genericGameSupportDisabled = !features.contains(ClientFeature.GenericGameSupport);
        boolean gameObserveDisabled = !features.contains(ClientFeature.GameObserve);

        if (game.isPlayer(user.getUsername())) {
            if (genericGameSupportDisabled) {
                return false;
            }
        } else {
            if (gameObserveDisabled) {
                return false;
            }
        }
        return true;
    }

	protected class GameListEventHandler extends GenericEventHandler {
		protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
			Object gamesArrayData = data.get("games");
            // Marks which listed game is the top observed one; when it is null no game is marked.
            Long topGameId = (Long) data.get("topgameid");

			// With no games array, nothing is parsed and no notification goes out.
			if ((gamesArrayData != null) && gamesArrayData.getClass().isArray()) {
				Object[] gamesData = (Object[])gamesArrayData;
				List<GameImpl> games = new ArrayList<GameImpl>(gamesData.length);
				for (Object gameData : gamesData) {
					GameImpl game = ParseUtils.parseGame(gameData, user);
                    games.add(game);

                    // The mark is set before filtering, so it stays on whichever games filterGames
                    // keeps.
                    if (topGameId != null && topGameId.equals(game.getId())) {
                        game.setTopObserved(true);
                    }
                }

                filterGames(games, user);
                for (GameImpl game : games) {
                    if (game.isPlayer(user.getUsername())) {
                        user.notifyPlayedGameStarted(game);
                    } else {
                        // The game is registered as observed before the started notice is sent.
                        user.observeGame(game.getId());
                        user.notifyObservedGameStarted(game);
                    }
				}
			}
		}
	}

	protected class GameEventHandler extends GenericEventHandler {

		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			Object gameData = data.get("game");
			GameImpl game = ParseUtils.parseGame(gameData, user);
            Object observed = data.get("observed");
			Object top = data.get("top");

            // A game the features do not allow is dropped without notice. The observer and top
            // fields are set only on games that pass.
            if (isGameEnabled(game, user)) {
                if(observed != null) {
                    UserImpl observedUser = ParseUtils.parseUser(observed);
				    game.setObserver(observedUser);
                }
                if(top != null) {
				    // When present, top must be a Boolean or this cast throws.
				    Boolean topObserved = (Boolean)top;
				    game.setTopObserved(topObserved);
                }

                if (game.isPlayer(user.getUsername())) {
                    user.notifyPlayedGameStarted(game);
                } else {
                    user.observeGame(game.getId());
                    user.notifyObservedGameStarted(game);
                }
            }
		}
	}

	protected class EndGameEventHandler extends GenericEventHandler {

		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			// The game is resolved from the extracted game map, and a null result drops the whole
			// event.
			Map gameMap = ParseUtils.extractGameMap(data);
			GameImpl game = ParseUtils.extractGame(user, gameMap);

			if (game != null) {
				String message = (String)data.get("message");
				Object[] ratings = (Object[])data.get("ratings");
				Object[] ratingchanges = (Object[])data.get("ratingchanges");
				String codemessage = (String)data.get("codemessage");
				game.setGameOverMessage(message);
				game.setCodeMessage(codemessage);

				// Entry i of ratings is stored as the rating of player i in the game's rating
				// class, and as the user's own rating when the user is that player. Null entries
				// are skipped but still advance i, so ratingList can be shorter than the players
				// list.
				if (ratings != null) {
					List<Integer> ratingList = new ArrayList<Integer>(Game.PLAYER_COUNT);
					for (int i = 0; i < ratings.length; i++) {
						if (ratings[i] != null) {
	                        // Numbers arrive as Long; intValue keeps only the low 32 bits.
	                        int intRating = ((Long)ratings[i]).intValue();
		                    ratingList.add(intRating);

							UserImpl player = game.getPlayers().get(i);
							GameRatingClass grc = game.getGameRatingClass();
							player.setRatingFor(grc, intRating);
							if (user.getUsername().equals(player.getUsername())) {
								user.setRatingFor(grc, intRating);
							}
						}
					}
					game.setRatings(ratingList);
				}
				// Changes are kept in arrival order with nulls dropped; unlike ratings, they are
				// not tied to players here.
				if (ratingchanges != null) {
					List<Integer> ratingChangeList = new ArrayList<Integer>(Game.PLAYER_COUNT);
					for (Object ratingchange : ratingchanges) {
						if (ratingchange != null) {
		                    int intRatingChange = ((Long)ratingchange).intValue();
		                    ratingChangeList.add(intRatingChange);
						}
					}
					game.setRatingChanges(ratingChangeList);
				}

				// Messages and ratings are set before this state update, so they are already on
				// the game when onGameOver fires below.
				GameState gameState = ParseUtils.parseGameState(gameMap, user);
				game.update(gameState, true);

				// For a moderator, the game chat of the other role is exited if the user is in it:
				// the observer chat when they played, the player chat otherwise.
				if (user.isModerator()) {
					UserRoleEnum chatToExit = game.isPlayer(user.getUsername()) ? UserRoleEnum.Observer : UserRoleEnum.Player;
					Chat secondChat = user.getChatById(ChatImpl.gameIdToChatId(game.getId(), chatToExit));
					if (secondChat != null) {
						user.exitChat(secondChat);
					}
				}

				if (user.getGameListener() != null) {
					user.getGameListener().onGameOver(game);
				}
			}
		}
	}

	protected class RequestBughousePairHandler extends GenericEventHandler {
		
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			// Logs the raw payload at debug level before parsing.
			LogDebug.debug("MSG: " + EVENT_REQUEST_BUGHOUSE_PAIR + ": username = " + user.getUsername() + ", channelId=" + channelId + ", data = " + data);
			UserImpl from = ParseUtils.parseUser(data.get("from"));
			UserImpl to = ParseUtils.parseUser(data.get("to"));
			
			// Both users must parse to non-null and a bughouse listener must be set; otherwise the
			// event is ignored.
			if (from != null && to != null && user.getBughouseListener() != null) {
				user.getBughouseListener().onBughousePairRequested(from, to);
			}				
		}
	}
	
	protected class CancelBughousePairRequestHandler extends GenericEventHandler {
		
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			LogDebug.debug("MSG: " + EVENT_CANCEL_BUGHOUSE_PAIR_REQUEST + ": username = " + user.getUsername() + ", channelId=" + channelId + ", data = " + data);
			UserImpl from = ParseUtils.parseUser(data.get("from"));
			UserImpl to = ParseUtils.parseUser(data.get("to"));
			
			// Same guard as the pair request: both users and a listener are required.
			if (from != null && to != null && user.getBughouseListener() != null) {
				user.getBughouseListener().onBughousePairRequestCanceled(from, to);
			}				
		}
	}

	protected class AcceptBughousePairRequestHandler extends GenericEventHandler {
		
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			LogDebug.debug("MSG: " + EVENT_ACCEPT_BUGHOUSE_PAIR_REQUEST + ": username = " + user.getUsername() + ", channelId=" + channelId + ", data = " + data);
			UserImpl from = ParseUtils.parseUser(data.get("from"));
			UserImpl to = ParseUtils.parseUser(data.get("to"));
			
			// Same guard: both users and a listener are required.
			if (from != null && to != null && user.getBughouseListener() != null) {
				user.getBughouseListener().onBughousePairRequestAccepted(from, to);
			}				
		}
	}

	protected class DeclineBughousePairRequestHandler extends GenericEventHandler {
		
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			LogDebug.debug("MSG: " + EVENT_DECLINE_BUGHOUSE_PAIR_REQUEST + ": username = " + user.getUsername() + ", channelId=" + channelId + ", data = " + data);
			UserImpl from = ParseUtils.parseUser(data.get("from"));
			UserImpl to = ParseUtils.parseUser(data.get("to"));
			
			// Same guard: both users and a listener are required.
			if (from != null && to != null && user.getBughouseListener() != null) {
				user.getBughouseListener().onBughousePairRequestDeclined(from, to);
			}				
		}
	}

    protected class RequestComputerAnalysisEventHandler extends GenericEventHandler {

		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			// Values are passed on as read, so each may be null when its key is absent. This
			// payload uses the key codeMessage, where the other events use codemessage.
			Long gid = (Long)data.get("gid");
			Boolean success = (Boolean)data.get("success");
			String codeMessage = (String)data.get("codeMessage");

			if (user.getGameListener() != null) {
                user.getGameListener().onGameComputerAnalysisRequested(gid, success, codeMessage);
			} else {
				handleUnsupported(channelId, user, data);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Template methods of super class
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
		// Adds no checks of its own and defers entirely to the parent.
		return super.isHandlingPossible(channelId, user, data);
	}

	@Override
	protected Map<String, EventHandler> initEventHandlers() {
		// Starts from the parent's map so its handlers stay registered, then adds one per event
		// name. Map.put replaces any parent handler under the same name.
		Map<String, EventHandler> rv = super.initEventHandlers();

		rv.put(EVENT_CHALLENGE_LIST, new ChallengeListEventHandler());
		rv.put(EVENT_CHALLENGE, new ChallengeEventHandler());
		rv.put(EVENT_CHALLENGE_RSVP, new ChallengeRsvpEventHandler());
		rv.put(EVENT_CHALLENGE_REMOVE, new ChallengeRemoveEventHandler());
		rv.put(EVENT_GAME_ARCHIVE, new GameArchiveEventHandler());
		rv.put(EVENT_GAME_LIST, new GameListEventHandler());
		rv.put(EVENT_GAME, new GameEventHandler());
		rv.put(EVENT_END_GAME, new EndGameEventHandler());
		rv.put(EVENT_REQUEST_BUGHOUSE_PAIR, new RequestBughousePairHandler());
		rv.put(EVENT_CANCEL_BUGHOUSE_PAIR_REQUEST, new CancelBughousePairRequestHandler());		
		rv.put(EVENT_ACCEPT_BUGHOUSE_PAIR_REQUEST, new AcceptBughousePairRequestHandler());		
		rv.put(EVENT_DECLINE_BUGHOUSE_PAIR_REQUEST, new DeclineBughousePairRequestHandler());		
        rv.put(EVENT_REQUEST_COMPUTER_ANALYSIS, new RequestComputerAnalysisEventHandler());

		return rv;
	}

	@Override
	protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
		// This channel has no pagination listener; null is returned for every user.
		return null;
	}
}
