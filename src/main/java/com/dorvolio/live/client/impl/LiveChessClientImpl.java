/*
 * Implements LiveChessClient as a front end that turns each client call into a task on a
 * ConcurrentTaskExecutor and forwards it to the SystemUserImpl held in loggedInUser. Connection
 * settings and client metadata are kept in fields and copied into a fresh SystemUserImpl when a
 * connect task builds it. The task's execute logs that user in and only then publishes it as
 * loggedInUser. Nearly every task re-reads loggedInUser when it runs and does nothing if it is
 * null, so such calls made before connecting or after disconnecting have no effect. Listener
 * setters and pings bypass the executor and act on the current user at once. List subscriptions
 * map order-by enum values to sub-channel strings through the static OrderByExt tables.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.AdminEventListener;
import com.dorvolio.live.client.AnnounceListener;
import com.dorvolio.live.client.BughouseListener;
import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.ChallengeListener;
import com.dorvolio.live.client.Chat;
import com.dorvolio.live.client.ChatListener;
import com.dorvolio.live.client.ClientFeature;
import com.dorvolio.live.client.ConnectionListener;
import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.DebugGameListener;
import com.dorvolio.live.client.ExamineBoard;
import com.dorvolio.live.client.ExamineBoardListListener;
import com.dorvolio.live.client.ExamineBoardListener;
import com.dorvolio.live.client.ExamineRole;
import com.dorvolio.live.client.FollowListener;
import com.dorvolio.live.client.FriendStatusListener;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.GameListListener;
import com.dorvolio.live.client.GameListener;
import com.dorvolio.live.client.HttpClientConfiguration;
import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.LiveChessClientException;
import com.dorvolio.live.client.PingListener;
import com.dorvolio.live.client.PublicEventListListener;
import com.dorvolio.live.client.SeekListListener;
import com.dorvolio.live.client.SubscriptionId;
import com.dorvolio.live.client.Tournament;
import com.dorvolio.live.client.TournamentListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.UserListListener;
import com.dorvolio.live.client.UserRoleEnum;
import com.dorvolio.live.client.UserSettings;
import com.dorvolio.live.client.VoiceRole;
import com.dorvolio.live.client.impl.util.AbstractTask;
import com.dorvolio.live.client.impl.util.ConcurrentTaskExecutor;
import com.dorvolio.live.util.GameRatingClass;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.Period;
import com.dorvolio.live.util.TickTimer;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.client.Address;
import org.eclipse.jetty.client.HttpClient;

/**
 * Internal implementation of Chess Live client. Client calls are run as tasks on a
 * concurrent task executor and delegated to the logged in user.
 */
public class LiveChessClientImpl implements LiveChessClient, Constants {
	/**
	 * Port and URI used by the constructors that omit them; the URI default is handed to login
	 * unchanged.
	 */
	public static final int DEFAULT_PORT = 80;
	public static final String DEFAULT_URI = "";

	/**
	 * Shortest constructor: no auth URL, DEFAULT_PORT and DEFAULT_URI, all routed through the
	 * four-argument constructor.
	 */
	public LiveChessClientImpl(String host) throws LiveChessClientException {
		this(host, DEFAULT_PORT);
	}

	public LiveChessClientImpl(String host, int port) throws LiveChessClientException {
		this(host, port, DEFAULT_URI);
	}

	public LiveChessClientImpl(String host, int port, String uri) throws LiveChessClientException {
		this(null, host, port, uri);
	}

	/**
	 * Same chain as the host-only constructors but with an auth URL, which a later connect task
	 * passes to SystemUserImpl.login.
	 */
	public LiveChessClientImpl(String authUrl, String host) throws LiveChessClientException {
		this(authUrl, host, DEFAULT_PORT);
	}

	public LiveChessClientImpl(String authUrl, String host, int port) throws LiveChessClientException {
		this(authUrl, host, port, DEFAULT_URI);
	}

	/**
	 * All constructors end here. The executor already exists because its field initializer runs
	 * before this body, so calls can be queued as soon as construction returns. Only the host is
	 * checked: a null or empty host makes setHost throw IllegalArgumentException and aborts
	 * construction, while authUrl, port and uri are stored as given.
	 */
	public LiveChessClientImpl(String authUrl, String host, int port, String uri) throws LiveChessClientException {
		TickTimer.start();
		// Shared static setup: once it has obtained the trust managers, later instances skip it.
		initTrustManager();
		setAuthUrl(authUrl);
		setHost(host);
		setPort(port);
		setUri(uri);
	}

	/**
	 * Allows to override default HTTP.s configuration for the client.
	 */
	public HttpClient setHttpClientConfiguration(HttpClientConfiguration configuration) {
        // The new client is only read by GenericConnectTask.execute, so it takes effect on the
        // next connect and does not touch a session that is already logged in.
        HttpClient httpClient = HttpClientProvider.getHttpClient(configuration, true);
        setHttpClient(httpClient);
		return httpClient;
	}

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public String getAuthUrl() {
		return authUrl;
	}

	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Rejects null and empty hosts; any other string, including whitespace, is accepted as is.
	 */
	public void setHost(String host) throws IllegalArgumentException {
		if (host == null || host.length() == 0)
			throw new IllegalArgumentException("The host must not be null or empty string");
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	/**
	 * Replaces the executor that every later call is queued on. The old executor is terminated
	 * first; tasks already handed to it are not moved to the new one.
	 */
	public void setExecuteMethod(ConcurrentTaskExecutor.ExecuteMethod method) {
		// terminate the current executor before replacing it
		if (concurrentTaskExecutor != null) {
			concurrentTaskExecutor.terminate();
		}
		concurrentTaskExecutor = new ConcurrentTaskExecutor(LiveChessClientImpl.class.getSimpleName(), method);
	}

	/**
	 * Returns false whenever no user is logged in, whatever was set earlier, because the flag
	 * lives only on the user object.
	 */
	public boolean isGameTimeoutDetectionEnabled() {
		SystemUserImpl u = getLoggedInUser();
		return u != null && u.isGameTimeoutDetectionEnabled();
	}

	/**
	 * Unlike client info, this flag is not stored on the client: a call made before connect is
	 * lost, and a later connect creates a new user that does not get this call's value.
	 */
	public void setGameTimeoutDetectionEnabled(boolean enabled) {
		SystemUserImpl u = getLoggedInUser();
		if (u != null) {
			u.setGameTimeoutDetectionEnabled(enabled);
		}
	}
	/**
	 * Same rule as the timeout flag: it only reaches a user that is logged in at the time of the
	 * call.
	 */
	public void setCriticalActionsResendingEnabled(boolean enabled) {
		SystemUserImpl u = getLoggedInUser();
		if (u != null) {
			u.setCriticalActionsResendingEnabled(enabled);
		}
	}
	/**
	 * Stored so that every later connect task copies the values into its candidate user, and
	 * pushed at once to the current user if there is one. Connect copies all three only when
	 * clientName is non-null, so with a null name the version and id are ignored on the next
	 * login.
	 */
	public void setClientInfo(String clientName, String clientVersion, String clientId) {
		this.clientName = clientName;
		this.clientVersion = clientVersion;
		this.clientId = clientId;
		SystemUserImpl u = getLoggedInUser();
		if (u != null) {
			u.setClientInfo(clientName, clientVersion, clientId);
		}
	}
	/**
	 * Returns the live set, not a copy; changing it changes what the next connect passes to its
	 * candidate.
	 */
	public Set<ClientFeature> getSupportedClientFeatures() {
		return supportedClientFeatures;
	}

	/**
	 * Adding a feature already present or removing an absent one leaves the set unchanged, but the
	 * full set is still pushed to the logged-in user either way.
	 */
	public void setSupportedClientFeature(ClientFeature clientFeature, boolean supported) {
		if (supported) {
			supportedClientFeatures.add(clientFeature);
		} else {
			supportedClientFeatures.remove(clientFeature);
		}
		SystemUserImpl u = getLoggedInUser();
		if (u != null) {
			u.setSupportedClientFeatures(getSupportedClientFeatures());
		}
	}

	/**
	 * Kept for future connects, where null means the id is not forwarded at all; the current user
	 * receives the value even when it is null.
	 */
	public void setChatGroupId(Long chatGroupId) {
		this.chatGroupId = chatGroupId;
		SystemUserImpl u = getLoggedInUser();
		if (u != null) {
			u.setChatGroupId(chatGroupId);
		}
	}

	/**
	 * Only read when a connect task builds its candidate, so it never reaches a user that is
	 * already logged in.
	 */
	public void setMaxBackoffInterval(int maxBackoffInterval) {
		this.maxBackoffInterval = maxBackoffInterval;
	}

	/**
	 * Returns the currently logged in user.
	 * Can be useful to check known object fields directly, without client overhead - e.g.
	 * within UI thread. Note: be careful to modify returned data, it can break expected client-server synchronications.
	 * If client instance is just created and not logged in null is returned.
	 */
	public SystemUserImpl getLoggedInUser() {
		return loggedInUser;
	}

	/**
	 * True after leave(), or after disconnectAbnormally with a positive delay, until
	 * reconnectAbnormally clears the record.
	 */
	public boolean isAbnormallyDisconnected() {
		return abnormallyDisconnectedUser != null;
	}

	/**
	 * The candidate is built in prepare and logged in by GenericConnectTask.execute; loggedInUser
	 * changes only after login returns normally, so other tasks keep seeing the previous value
	 * until then.
	 */
	public void connect(final String username, final String password, final ConnectionListener listener) {
		concurrentTaskExecutor.execute(new GenericConnectTask(null, listener) {
			public void prepare() {
				candidate = new SystemUserImpl(username, password);
				// Client info is copied only when a name was set; version and id are not checked
				// on their own.
				if (clientName != null) candidate.setClientInfo(LiveChessClientImpl.this.clientName, LiveChessClientImpl.this.clientVersion, LiveChessClientImpl.this.clientId);
				// Passes this client's feature set as it stands when prepare runs.
				candidate.setSupportedClientFeatures(LiveChessClientImpl.this.getSupportedClientFeatures());
				candidate.setMaxBackoffInterval(LiveChessClientImpl.this.maxBackoffInterval);
				if (chatGroupId != null) {
					candidate.setChatGroupId(chatGroupId);
				}
			}
		});
	}

	/**
	 * Key-based connect without a lag value; the lag-aware overload does the work.
	 */
	public void connect(final String authKey, final ConnectionListener listener) {
		connect(authKey, (Period)null, listener);
	}

	/**
	 * Same candidate setup as the username/password form, except that SystemUserImpl is created
	 * from the key alone.
	 */
	public void connect(final String authKey, final Period connectionLag, final ConnectionListener listener) {
		concurrentTaskExecutor.execute(new GenericConnectTask(connectionLag, listener) {
			@Override
			public void prepare() {
				candidate = new SystemUserImpl(authKey);
				if (clientName != null) candidate.setClientInfo(LiveChessClientImpl.this.clientName, LiveChessClientImpl.this.clientVersion, LiveChessClientImpl.this.clientId);
				candidate.setSupportedClientFeatures(LiveChessClientImpl.this.getSupportedClientFeatures());
				candidate.setMaxBackoffInterval(LiveChessClientImpl.this.maxBackoffInterval);
				if (chatGroupId != null) {
					candidate.setChatGroupId(chatGroupId);
				}
			}
		});
	}

	/**
	 * The user read here only feeds the log line. The task reads loggedInUser again when it runs,
	 * so it logs out whichever user is current at that moment and does nothing if there is none.
	 */
	public void disconnect() {
		final SystemUserImpl user = loggedInUser;
		LOG.warn("DISCONNECT: user=" + (user == null ? null : user.getUsername()));
		concurrentTaskExecutor.execute(new AbstractTask("Disconnect") {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.logout();
					// Cleared after logout so that later tasks find no user and skip their work.
					loggedInUser = null;
				}
			}
		});
	}

	/**
	 * Runs at once on the calling thread rather than through the executor. loggedInUser is cleared
	 * before user.leave() is called, so any task running afterwards finds no user, and the user is
	 * kept as abnormallyDisconnectedUser.
	 */
	public void leave() {
		final SystemUserImpl user = loggedInUser;
		if (user != null) {
			LOG.warn("LEAVE (Abort client and never return): user=" + user.getUsername());
			abnormallyDisconnectedUser = user;
			loggedInUser = null;
			user.leave();
		} else {
			LOG.error("LEAVE: user already disconnected/logged-out: abnormallyDisconnectedUser=" + (abnormallyDisconnectedUser == null ? null : abnormallyDisconnectedUser.getUsername()));
		}
	}

	/**
	 * Also runs on the calling thread. The user stays in loggedInUser; it is recorded for
	 * reconnectAbnormally only when reconnectIn is positive, so a delay of 0 or less leaves the
	 * abnormal-disconnect record untouched.
	 */
	public void disconnectAbnormally(long reconnectIn) {
		final SystemUserImpl user = loggedInUser;
		if (user != null) {
			LOG.warn("DISCONNECT ABNORMALLY (disconnect client and return in the given amount of time): user=" + user.getUsername());
			if (reconnectIn > 0) {
				abnormallyDisconnectedUser = user;
			}
			user.disconnectAbnormally(reconnectIn);
		} else {
			LOG.error("DISCONNECT ABNORMALLY: user already disconnected/logged-out: abnormallyDisconnectedUser=" + (abnormallyDisconnectedUser == null ? null : abnormallyDisconnectedUser.getUsername()));
		}
	}

	@Deprecated
	public void reconnectAbnormally() {
		// Works only on a user recorded by leave or disconnectAbnormally. The record is cleared
		// after the user's reconnectAbnormally returns, and loggedInUser is not changed here.
		final SystemUserImpl user = abnormallyDisconnectedUser;
		if (user != null) {
			LOG.warn("RECONNECT ABNORMALLY: user=" + user.getUsername());
			user.reconnectAbnormally();
			abnormallyDisconnectedUser = null;
		} else {
			LOG.error("RECONNECT ABNORMALLY: user is not disconnected abnormally: abnormallyDisconnectedUser=null");
		}
	}

	/**
	 * The order is turned into a sub-channel string through USER_LIST_ORDER_BY; together with the
	 * channel and page it forms the id that the task's execute subscribes with.
	 */
	public SubscriptionId subscribeToUserList(final UserListOrderBy orderBy, final int page, final UserListListener listener) {
		return doGenericSubscribe(new GenericSubscribeTask("SubscribeToUserList") {
			public void prepare() {
				// With no user, subscriptionId stays null, execute skips the subscribe, and the
				// caller gets null back.
				if (loggedInUser != null) {
					subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.Users, USER_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					loggedInUser.setUserListListener(listener);
				}
			}
		});
	}

	public void unsubscribeFromUserList(SubscriptionId subscription) {
		doGenericUnsubscribe("UnsubscribeFromUserList", subscription);
	}

	/**
	 * The prefix is forwarded unchanged; execute uses the captured parameter, and the task's
	 * stored entity holds the same string.
	 */
	public void requestPaginationInfo(final String usernameStartsWith) {
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("RequestPaginationInfo-Task", usernameStartsWith) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.requestPaginationInfo(usernameStartsWith);
				}
			}
		});
	}

	/**
	 * The channel is chosen from the user's state when prepare runs: Seeks when
	 * isTherePlayedGame() is true, FastSeeks otherwise. Both use the same order mapping and page.
	 */
	public SubscriptionId subscribeToSeekList(final SeekListOrderBy orderBy, final int page, final SeekListListener listener) {
		return doGenericSubscribe(new GenericSubscribeTask("SubscribeToSeekList") {
			public void prepare() {
				if (loggedInUser != null) {
					if (loggedInUser.isTherePlayedGame()) {
						subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.Seeks, SEEK_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					} else {
						subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.FastSeeks, SEEK_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					}
					loggedInUser.setSeekListListener(listener);
				}
			}
		});
	}

	public void unsubscribeFromSeekList(SubscriptionId subscription) {
		doGenericUnsubscribe("UnsubscribeFromSeekList", subscription);
	}

	public SubscriptionId subscribeToGameList(final GameListOrderBy orderBy, final int page, final GameListListener listener) {
		return doGenericSubscribe(new GenericSubscribeTask("SubscribeToGameList") {
			public void prepare() {
				if (loggedInUser != null) {
					subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.Games, GAME_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					loggedInUser.setGameListListener(listener);
				}
			}
		});
	}

	public void unsubscribeFromGameList(SubscriptionId subscription) {
		doGenericUnsubscribe("UnsubscribeFromGameList", subscription);
	}

	/**
	 * Event subscriptions act directly on the current user, not through the executor. With no user
	 * logged in the listener is dropped, and a later connect creates a new user that does not have
	 * it.
	 */
	public void subscribeToChallengeEvents(ChallengeListener listener) {
		if (loggedInUser != null)
			loggedInUser.setChallengeListener(listener);
	}

	public void unsubscribeFromChallengeEvents() {
		if (loggedInUser != null)
			loggedInUser.setChallengeListener(null);
	}

	/**
	 * Sends with no challenge lag and no game-start lag.
	 */
	public void sendChallenge(final Challenge challenge, final ChallengeListener listener) {
		sendChallenge(challenge, null, null, listener);
	}

	/**
	 * The given listener replaces whatever challenge listener the user had, including one set by
	 * subscribeToChallengeEvents, before the challenge is sent.
	 */
	public void sendChallenge(final Challenge challenge, final Period challengeLag, final Period gameStartLag, final ChallengeListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Challenge>("Send-Challenge/Seek-Task", challenge) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.setChallengeListener(listener);
					loggedInUser.sendChallenge(challenge, challengeLag, gameStartLag);
				}
			}
		});
	}

	public void cancelChallenge(final Challenge challenge) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Challenge>("Cancel-Challenge/Seek-Task", challenge) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.cancelChallenge(challenge);
				}
			}
		});
	}

	/**
	 * Accepts with no lag value.
	 */
	public void acceptChallenge(final Challenge challenge, final ChallengeListener listener) {
		acceptChallenge(challenge, null, listener);
	}

	/**
	 * As with sending, the listener is installed on the user just before the accept request in the
	 * same task.
	 */
	public void acceptChallenge(final Challenge challenge, final Period challengeLag, final ChallengeListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Challenge>("Accept-Challenge/Seek-Task", challenge) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.setChallengeListener(listener);
					loggedInUser.acceptChallenge(challenge, challengeLag);
				}
			}
		});
	}

	/**
	 * Rejecting also replaces the user's challenge listener with the one given here.
	 */
	public void rejectChallenge(final Challenge challenge, final ChallengeListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Challenge>("Reject-Challenge/Seek-Task", challenge) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.setChallengeListener(listener);
					loggedInUser.rejectChallenge(challenge);
				}
			}
		});
	}

	/**
	 * Game events use the same direct, not-queued rule as the other listener setters;
	 * unsubscribing sets the listener to null.
	 */
	public void subscribeToGameEvents(GameListener listener) {
		if (loggedInUser != null)
			loggedInUser.setGameListener(listener);
	}

	public void unsubscribeFromGameEvents() {
		if (loggedInUser != null)
			loggedInUser.setGameListener(null);
	}

	public void subscribeToDebugGameEvents(DebugGameListener listener) {
		if (loggedInUser != null)
			loggedInUser.setDebugGameListener(listener);
	}

	public void unsubscribeFromDebugGameEvents() {
		if (loggedInUser != null)
			loggedInUser.setDebugGameListener(null);
	}

	public void subscribeToChatEvents(ChatListener listener) {
		if (loggedInUser != null)
			loggedInUser.setChatListener(listener);
	}

	public void unsubscribeFromChatEvents() {
		if (loggedInUser != null)
			loggedInUser.setChatListener(null);
	}

	/**
	 * The makeMove overloads fill in null for whichever of period and toggled they do not take.
	 */
	public void makeMove(Game game, String move) throws RuntimeException {
		makeMove(game, move, null, null);
	}

	public void makeMove(Game game, String move, Period period) throws RuntimeException {
		makeMove(game, move, period, null);
	}

	public void makeMove(Game game, String move, Boolean toggled) throws RuntimeException {
		makeMove(game, move, null, toggled);
	}

	/**
	 * Validation happens in prepare and sending in execute. isMoveValid returning false and
	 * isMoveValid throwing both lead to IllegalArgumentException, with the thrown exception
	 * attached as the cause when there is one.
	 */
	public void makeMove(final Game game, final String move, final Period period, final Boolean toggled) throws IllegalArgumentException {
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("Make Move", game) {
			@Override
			public void prepare() {
				super.prepare();
				boolean moveValid = false;
				Exception exception = null;
				try {
					moveValid = game.isMoveValid(move);
				} catch (Exception x) {
					exception = x;
				}
				if (!moveValid) {
					// The message is built from the logged-in user's name and the game's players,
					// move count and move list, so reporting an invalid move relies on a user
					// being logged in.
					String msg = "Illegal move: " +
							"user=" + loggedInUser.getUsername() +
							", gameId=" + game.getId() +
							", whitePlayer=" + game.getWhitePlayer().getUsername() +
							", blackPlayer=" + game.getBlackPlayer().getUsername() +
							", moveCount=" + game.getMoveCount() +
							", move=" + move +
							", moves=" + game.getMoves();
					if (exception != null) {
						throw new IllegalArgumentException(msg, exception);
					} else {
						throw new IllegalArgumentException(msg);
					}
				}
			}

			// Rethrows IllegalArgumentException unchanged and wraps any other exception in one, so
			// failures of this task come out as IllegalArgumentException instead of going to the
			// base handling.
			@Override
			public void handleException(Exception x) {
				if (x instanceof IllegalArgumentException) {
					throw (IllegalArgumentException) x;
				}
				throw new IllegalArgumentException(x);
			}

			public void execute() {
				if (loggedInUser != null) {
					// The cast requires the Game to be a GameImpl; any other implementation fails
					// with ClassCastException when execute runs.
					loggedInUser.makeMove((GameImpl) game, move, period, toggled);
				}
			}
		});
	}

	/**
	 * Draw, decline, resign and abort follow the same pattern: cast to GameImpl and forward with
	 * the reason text unchanged.
	 */
	public void makeDraw(final Game game, final String reasonMessage) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("Make Draw", game) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.makeDraw((GameImpl) game, reasonMessage);
				}
			}
		});
	}

	public void rejectDraw(final Game game, final String reasonMessage) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("Decline Draw", game) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.rejectDraw((GameImpl) game, reasonMessage);
				}
			}
		});
	}

	public void makeResign(final Game game, final String reasonMessage) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("Make Resign", game) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.makeResign((GameImpl) game, reasonMessage);
				}
			}
		});
	}

	public void abortGame(final Game game, final String reasonMessage) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("Abort Game", game) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.abortGame((GameImpl) game, reasonMessage);
				}
			}
		});
	}

	/**
	 * Game queries and clock adjustments take the id and values as given; execute skips them when
	 * no user is logged in.
	 */
	public void queryGameState(final Long gameId) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("Query Game State", gameId) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.queryGameState(gameId);
				}
			}
		});
	}

	public void queryGameArchive(final String username) {
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("Query Game Archive", username) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.queryGameArchive(username);
				}
			}
		});
	}

	/**
	 * newClockValue and clockAdjustment are forwarded as nullable Integers without any check on
	 * their range.
	 */
	public void adjustClocks(final Long gameId, final String playerName, final Integer newClockValue, final Integer clockAdjustment) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("Adjust Clocks", gameId) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.adjustClocks(gameId, playerName, newClockValue, clockAdjustment);
				}
			}
		});
	}

	/**
	 * The game listener is installed in prepare, and only when a user is logged in; it replaces
	 * the user's previous game listener.
	 */
	public void observeGame(final Long gameId, final GameListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("ObserveGameTask", gameId) {
			@Override
			public void prepare() {
				if (loggedInUser != null) {
					super.prepare();
					loggedInUser.setGameListener(listener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.observeGame(gameId);
				}
			}
		});
	}

	/**
	 * Unobserving leaves the game listener in place; only observeGame and the other observe calls
	 * replace it.
	 */
	public void unobserveGame(final Long gameId) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("UnobserveGameTask", gameId) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.unobserveGame(gameId);
				}
			}
		});
	}

	public void exitGame(final Game game) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Game>("ExitGameTask", game) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.exitGame(game);
				}
			}
		});
	}

	/**
	 * Both the game listener and the examine-board listener are installed before the request, each
	 * replacing the user's earlier one.
	 */
	public void observe(final String username, final GameListener gameListener, final ExamineBoardListener boardListener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("ObserveTask", username) {
			@Override
			public void prepare() {
				if (loggedInUser != null) {
					super.prepare();
					loggedInUser.setGameListener(gameListener);
					loggedInUser.setExamineBoardListener(boardListener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.observe(username);
				}
			}
		});
	}

	/**
	 * Installs three listeners, follow, game and examine-board, before the follow request,
	 * replacing any set earlier.
	 */
	public void follow(final String username, final FollowListener followListener, final GameListener gameListener, final ExamineBoardListener boardListener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("FollowTask", username) {
			@Override
			public void prepare() {
				if (loggedInUser != null) {
					super.prepare();
					loggedInUser.setFollowListener(followListener);
					loggedInUser.setGameListener(gameListener);
					loggedInUser.setExamineBoardListener(boardListener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.follow(username);
				}
			}
		});
	}

	/**
	 * The follow listener passed here replaces the current one, so follow events go to it from now
	 * on.
	 */
	public void unfollow(final String username, final FollowListener followListener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("UnfollowTask", username) {
			@Override
			public void prepare() {
				if (loggedInUser != null) {
					super.prepare();
					loggedInUser.setFollowListener(followListener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.unfollow(username);
				}
			}
		});
	}

	public void subscribeToFollowEvents(FollowListener listener) {
		if (loggedInUser != null)
			loggedInUser.setFollowListener(listener);
	}

	public void unsubscribeFromFollowEvents() {
		if (loggedInUser != null)
			loggedInUser.setFollowListener(null);
	}

	/**
	 * The string entity only labels the task; execute asks the user for a top game with a null
	 * rating class.
	 */
	public void observeTopGame(final GameListener gameListener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("ObserveTopGameTask", "friend") {
			@Override
			public void prepare() {
				if (loggedInUser != null) {
					super.prepare();
					loggedInUser.setGameListener(gameListener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.observeTopGame(null);
				}
			}
		});
	}

	/**
	 * Same as the no-class form but forwards the given rating class; the game listener is replaced
	 * in prepare.
	 */
	public void observeTopGame(final GameRatingClass gameRatingClass, final GameListener gameListener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<GameRatingClass>("ObserveTopGameTask", gameRatingClass) {
			@Override
			public void prepare() {
				if (loggedInUser != null) {
					super.prepare();
					loggedInUser.setGameListener(gameListener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.observeTopGame(gameRatingClass);
				}
			}
		});
	}

	public void subscribeToBughouseEvents(BughouseListener listener) {
		if (loggedInUser != null)
			loggedInUser.setBughouseListener(listener);
	}

	public void unsubscribeFromBughouseEvents() {
		if (loggedInUser != null)
			loggedInUser.setBughouseListener(null);
	}

	/**
	 * The four bughouse pair methods differ only in the action string that doBughouseAction
	 * forwards to the user.
	 */
	public void requestBughousePair(String targetedUsername, BughouseListener listener) {
		doBughouseAction("RequestBughousePair", targetedUsername, listener);
	}

	public void cancelBughousePairRequest(String targetedUsername, BughouseListener listener) {
		doBughouseAction("CancelBughousePairRequest", targetedUsername, listener);
	}

	public void acceptBughousePairRequest(String targetedUsername, BughouseListener listener) {
		doBughouseAction("AcceptBughousePairRequest", targetedUsername, listener);
	}

	public void declineBughousePairRequest(String targetedUsername, BughouseListener listener) {
		doBughouseAction("DeclineBughousePairRequest", targetedUsername, listener);
	}

	/**
	 * Forwards the game id for analysis; nothing is validated here.
	 */
	public void requestGameComputerAnalysis(final Long gameId) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("RequestGameComputerAnalysis", gameId) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.requestGameComputerAnalysis(gameId);
				}
			}
		});
	}

	/**
	 * Returns null when no user is logged in. Otherwise the chat object is created on the calling
	 * thread and returned, while entering it is queued as a separate task through enterChat.
	 */
	public Chat enterChat(Game game, UserRoleEnum userRole, ChatListener listener) {
		ChatImpl rv = null;
		if (loggedInUser != null) {
			rv = ChatImpl.createChatForGame(game, userRole, loggedInUser);
			enterChat(rv, listener);
		}
		return rv;
	}

	/**
	 * The chat listener replaces the user's previous one in prepare, only when a user is logged
	 * in.
	 */
	public void enterChat(final Chat chat, final ChatListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("EnterChatTask", chat) {
			@Override
			public void prepare() {
				if (loggedInUser != null) {
					super.prepare();
					loggedInUser.setChatListener(listener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.enterChat(chat);
				}
			}
		});
	}

	public void exitChat(final Chat chat) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("ExitChatTask", chat) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.exitChat(chat);
				}
			}
		});
	}

	public void disableChat(final Chat chat) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("DisableChatTask", chat) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.disableChat(chat);
				}
			}
		});
	}

	public void sendChatMessage(final Chat chat, final String message) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("SendChatMessage", chat) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.sendChatMessage(chat, message);
				}
			}
		});
	}

	public void removeChatMessage(final Chat chat, final Long messageId) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("RemoveChatMessage", chat) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.removeChatMessage(chat, messageId);
				}
			}
		});
	}

	/**
	 * Passes a null chat to the two-argument form; what a null chat means is left to
	 * SystemUserImpl.
	 */
	public void removeUserChatMessages(User messageAuthor) {
		removeUserChatMessages(null, messageAuthor);
	}

	/**
	 * The chat may be null here, and it is stored as the task's entity as it is.
	 */
	public void removeUserChatMessages(final Chat chat, final User messageAuthor) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("RemoveChatMessagesForUser", chat) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.removeUserChatMessages(chat, messageAuthor);
				}
			}
		});
	}

	/**
	 * The four private-chat invitation calls share this shape: the chat and the other user's name
	 * are forwarded unchanged.
	 */
	public void inviteToPrivateChat(final Chat chat, final String whom) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Invite To Private Chat", chat) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.inviteToPrivateChat(chat, whom);
				}
			}
		});
	}

	public void cancelPrivateChatInvitation(final Chat chat, final String whom) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Cancel Private Chat Invitation", chat) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.cancelPrivateChatInvitation(chat, whom);
				}
			}
		});
	}

	public void acceptPrivateChatInvitation(final Chat chat, final String whom) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Accept Private Chat Invitation", chat) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.acceptPrivateChatInvitation(chat, whom);
				}
			}
		});
	}

	public void rejectPrivateChatInvitation(final Chat chat, final String whom) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Reject Private Chat Invitation", chat) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.rejectPrivateChatInvitation(chat, whom);
				}
			}
		});
	}

	public void removeFromPrivateChat(final Chat chat, final String whom) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Remove From Private Chat", chat) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.removeFromPrivateChat(chat, whom);
				}
			}
		});
	}

	/**
	 * Forwards the chat and requested voice role; the resulting key is not returned by this
	 * method.
	 */
	public void requestVoiceKey(final Chat chat, final VoiceRole role) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Chat>("Request Voice Key", chat) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.requestVoiceKey(chat, role);
				}
			}
		});
	}

	/**
	 * The task carries a null entity because the request has no target object.
	 */
	public void requestPublicChatInfo() {
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("Request Public Chat Info", null) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.requestPublicChatInfo();
				}
			}
		});
	}

	/**
	 * Admin events use the direct listener rule: ignored when nobody is logged in.
	 */
	public void subscribeToAdminEvents(AdminEventListener listener) {
		if (loggedInUser != null)
			loggedInUser.setAdminEventListener(listener);
	}

	public void unsubscribeFromAdminEvents() {
		if (loggedInUser != null)
			loggedInUser.setAdminEventListener(null);
	}

	/**
	 * The message type, target, text and period are forwarded unchanged, with the target name
	 * stored as the task's entity.
	 */
	public void sendAdminMessage(final AdminMessageType messageType, final String targetedUsername, final String message, final Long period) {
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("SendAdminMessage", targetedUsername) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.sendAdminMessage(messageType, targetedUsername, message, period);
				}
			}
		});
	}

	public void subscribeToAnnounces(AnnounceListener listener) {
		if (loggedInUser != null)
			loggedInUser.setAnnounceListener(listener);
	}

	public void unsubscribeFromAnnounces() {
		if (loggedInUser != null)
			loggedInUser.setAnnounceListener(null);
	}

	public void sendAnnounceMessage(final String message) {
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("SendAnnounceMessage", message) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.sendAnnounceMessage(message);
				}
			}
		});
	}

	/**
	 * The minute count is boxed into the task's entity and forwarded unchanged.
	 */
	public void sendServerShutdownAlert(final int minutes) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Integer>("SendShutdown", minutes) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.sendServerShutdownAlert(minutes);
				}
			}
		});
	}

	/**
	 * Forwards the flag as given; both true and false go through the same call.
	 */
	public void enableMaintenance(final boolean enabled) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Boolean>("EnableMaintenance", enabled) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.enableMaintenance(enabled);
				}
			}
		});
	}

	/**
	 * Defaults the type to ErrorType.Error.
	 */
	public void sendErrorMessage(final String message) {
		sendErrorMessage(ErrorType.Error, message);
	}

	/**
	 * The type reaches the user as the lower-cased toString of the enum; for a constant whose
	 * toString is its name, such as Error, the text sent is error.
	 */
	public void sendErrorMessage(final ErrorType errorType, final String message) {
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("SendErrorMessage", message) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.sendErrorMessage(errorType.toString().toLowerCase(), message);
				}
			}
		});
	}

	/**
	 * The idle time is forwarded as given; no unit conversion happens here.
	 */
	public void notifyOnIdle(final long idleTime) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("NotifyOnIdle", idleTime) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.notifyOnIdle(idleTime);
				}
			}
		});
	}

	public void queryLagInfo(final String targetUser) {
		concurrentTaskExecutor.execute(new GenericEntityTask<String>("QueryLagInfo", targetUser) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.queryLagInfo(targetUser);
				}
			}
		});
	}

	/**
	 * The settings object is forwarded as is, so changes made to it before the task runs are
	 * included.
	 */
	public void saveSettings(final UserSettings settings) {
		concurrentTaskExecutor.execute(new GenericEntityTask<UserSettings>("SaveSettings", settings) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.saveSettings(settings);
				}
			}
		});
	}

	/**
	 * Friend-status events follow the direct listener rule.
	 */
	public void subscribeToFriendStatusEvents(FriendStatusListener listener) {
		if (loggedInUser != null)
			loggedInUser.setFriendStatusListener(listener);
	}

	public void unsubscribeFromFriendStatusEvents() {
		if (loggedInUser != null)
			loggedInUser.setFriendStatusListener(null);
	}

	/**
	 * Friend actions share doUserAction, differing only in the action string; the listener is
	 * installed only when it is non-null.
	 */
	public void requestFriend(User friend, FriendStatusListener listener) {
		doUserAction("RequestFriend", friend, listener);
	}

	public void deleteFriend(User friend, FriendStatusListener listener) {
		doUserAction("DeleteFriend", friend, listener);
	}

	public void acceptFriendRequest(User friend, FriendStatusListener listener) {
		doUserAction("AcceptFriendRequest", friend, listener);
	}

	public void declineFriendRequest(User friend, FriendStatusListener listener) {
		doUserAction("DeclineFriendRequest", friend, listener);
	}

	/**
	 * Block and unblock pass no listener, so the user's friend-status listener is left as it was.
	 */
	public void blockUser(User user) {
		doUserAction("Block", user, null);
	}

	public void unblockUser(User user) {
		doUserAction("Unblock", user, null);
	}

	/**
	 * The board object is created on the calling thread with a null id, and its owner is
	 * loggedInUser as read at call time, which is null if nobody is logged in.
	 */
	public void startExamineBoard(final String title, final Boolean isPrivate,
								  final Boolean presented, final Integer requiredMembershipLevel, final ExamineBoardListener listener) {
		startExamineBoard(new ExamineBoardImpl(null, title, loggedInUser, isPrivate, presented, requiredMembershipLevel), listener);
	}

	/**
	 * prepare here does not call super.prepare; it only installs the examine-board listener when a
	 * user exists.
	 */
	public void startExamineBoard(final ExamineBoard board, final ExamineBoardListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("StartExamineBoard", board) {
			public void prepare() {
				if (loggedInUser != null) {
					loggedInUser.setExamineBoardListener(listener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.startExamineBoard(board);
				}
			}
		});
	}

	/**
	 * Starts a board from an existing game id; the archive flag is forwarded unchanged.
	 */
	public void startExamineBoard(final Long gameId, final boolean archive, final ExamineBoardListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("StartExamineBoard", gameId) {
			public void prepare() {
				if (loggedInUser != null) {
					loggedInUser.setExamineBoardListener(listener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.startExamineBoard(gameId, archive);
				}
			}
		});
	}

	/**
	 * Observing replaces the user's examine-board listener in prepare before the request is sent.
	 */
	public void observeExamineBoard(final Long examineBoardId, final ExamineBoardListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("ObserveExamineBoard", examineBoardId) {
			public void prepare() {
				if (loggedInUser != null) {
					loggedInUser.setExamineBoardListener(listener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.observeExamineBoard(examineBoardId);
				}
			}
		});
	}

	public void exitExamineBoard(final Long examineBoardId) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("ExitExamineBoard", examineBoardId) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.exitExamineBoard(examineBoardId);
				}
			}
		});
	}

	/**
	 * All setup values go out in a single request; how null fields are treated is left to the user
	 * object.
	 */
	public void setupExamineBoard(final ExamineBoard board, final String title, final Boolean presented,
								  final Integer requiredMembershipLevel, final Boolean rulesEnabled, final Boolean resetAllowedForStudents,
								  final Boolean flipped, final String initPos, final String pgn, final List<String> results) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("SetupExamineBoard", board) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.setupExamineBoard(board, title, presented, requiredMembershipLevel, rulesEnabled,
							resetAllowedForStudents, flipped, initPos, pgn, results);
				}
			}
		});
	}

	/**
	 * The move string and current ply are forwarded unchanged.
	 */
	public void makeMovesOnExamineBoard(final ExamineBoard board, final String moves, final Integer currentPly) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("MakeMovesOnExamineBoard", board) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.makeMovesOnExamineBoard(board, moves, currentPly);
				}
			}
		});
	}

	public void setupExamineBoardSquares(final ExamineBoard board, final String squaresToBeAdded, final String squaresToBeRemoved) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("SetupExamineBoardSquares", board) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.setupExamineBoardSquares(board, squaresToBeAdded, squaresToBeRemoved);
				}
			}
		});
	}

	public void setupExamineBoardArrows(final ExamineBoard board, final String arrowsToBeAdded, final String arrowsToBeRemoved) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("SetupExamineBoardArrows", board) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.setupExamineBoardArrows(board, arrowsToBeAdded, arrowsToBeRemoved);
				}
			}
		});
	}

	/**
	 * The granted role is forwarded as given; kickExamineBoardMember reuses this call with a null
	 * role.
	 */
	public void grantExamineBoardRole(final ExamineBoard board, final String username, final ExamineRole newUserRole) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("GrantExamineBoardRole", board) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.grantExamineBoardRole(board, username, newUserRole);
				}
			}
		});
	}

	/**
	 * Kicking is expressed as granting a null role on the board.
	 */
	public void kickExamineBoardMember(final ExamineBoard board, final String username) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("KickExamineBoardUser", board) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.grantExamineBoardRole(board, username, null);
				}
			}
		});
	}

	/**
	 * Single-member mute: the username is set and every group flag is null.
	 */
	public void muteExamineBoardMember(ExamineBoard board, String username) {
		doSendExamineMuteMessage("MuteExamineBoardMember", board, true, username, null, null, null, null);
	}

	public void unmuteExamineBoardMember(ExamineBoard board, String username) {
		doSendExamineMuteMessage("UnmuteExamineBoardMember", board, false, username, null, null, null, null);
	}

	/**
	 * all is true only when allStudents and allObservers are both non-null and true;
	 * allBasicMembers does not affect it. For example (TRUE, TRUE, null) gives all=true, while
	 * (TRUE, null, TRUE) gives false.
	 */
	public void muteExamineBoardMembers(ExamineBoard board, Boolean allStudents, Boolean allObservers, Boolean allBasicMembers) {
		doSendExamineMuteMessage("MuteExamineBoardMembers", board, true, null,
				allStudents != null && allStudents && allObservers != null && allObservers, allStudents, allObservers, allBasicMembers);
	}

	/**
	 * Unmuting uses the same all rule as muting, with mute set to false.
	 */
	public void unmuteExamineBoardMembers(ExamineBoard board, Boolean allStudents, Boolean allObservers, Boolean allBasicMembers) {
		doSendExamineMuteMessage("UnmuteExamineBoardMembers", board, false, null,
				allStudents != null && allStudents && allObservers != null && allObservers, allStudents, allObservers, allBasicMembers);
	}

	/**
	 * Invite and cancel-invite forward the board and username unchanged.
	 */
	public void inviteUserToExamineBoard(final ExamineBoard board, final String username) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("InviteUserToExamineBoard", board) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.inviteUserToExamineBoard(board, username);
				}
			}
		});
	}

	public void cancelUserInvitationToExamineBoard(final ExamineBoard board, final String username) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("CancelUserInvitationToExamineBoard", board) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.cancelUserInvitationToExamineBoard(board, username);
				}
			}
		});
	}

	/**
	 * Accept and reject share acceptOrRejectInvitationToExamineBoard, passing true and false
	 * respectively.
	 */
	public void acceptInvitationToExamineBoard(final ExamineBoard board) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("AcceptInvitationToExamineBoard", board) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.acceptOrRejectInvitationToExamineBoard(board, true);
				}
			}
		});
	}

	public void rejectInvitationToExamineBoard(final ExamineBoard board) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>("RejectInvitationToExamineBoard", board) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.acceptOrRejectInvitationToExamineBoard(board, false);
				}
			}
		});
	}

	/**
	 * Sets the examine-board listener directly; there is no matching unsubscribe in this class.
	 */
	public void subscribeToExamineBoardEvents(ExamineBoardListener listener) {
		if (loggedInUser != null)
			loggedInUser.setExamineBoardListener(listener);
	}

	/**
	 * EXAMINE_BOARD_LIST_ORDER_BY holds a single mapping, so only the Default order can produce a
	 * non-null sub-channel.
	 */
	public SubscriptionId subscribeToExamineBoardList(final ExamineBoardListOrderBy orderBy, final int page, final ExamineBoardListListener listener) {
		return doGenericSubscribe(new GenericSubscribeTask("SubscribeToExamineBoardList") {
			public void prepare() {
				if (loggedInUser != null) {
					subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.ExamineBoards, EXAMINE_BOARD_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					loggedInUser.setExamineBoardListListener(listener);
				}
			}
		});
	}

	public void unsubscribeFromExamineBoardList(SubscriptionId subscription) {
		doGenericUnsubscribe("UnsubscribeExamineBoardList", subscription);
	}

	/**
	 * Builds a TournamentImpl on the calling thread; playerCount becomes the maximum player count
	 * and gameCount the total number of rounds. The result is queued through the Tournament-based
	 * overload.
	 */
	public void scheduleTournament(String name, Date startDate, GameTimeConfig timeConfig, Boolean rated,
								   Integer minRating, Integer maxRating, Integer playerCount, Integer gameCount, Integer minMembershipLevel,
								   TournamentListener tournamentListener) {
		TournamentImpl tournament = new TournamentImpl();
		tournament.setTitle(name);
		tournament.setStartTime(startDate);
		tournament.setTimeConfig(timeConfig);
		tournament.setRated(rated);
		tournament.setMinRating(minRating);
		tournament.setMaxRating(maxRating);
		tournament.setMaxPlayers(playerCount);
		tournament.setTotalRounds(gameCount);
		tournament.setRequiredMembershipLevel(minMembershipLevel);
		scheduleTournament(tournament, tournamentListener);
	}

	/**
	 * The tournament listener is installed in prepare, replacing the user's earlier one, before
	 * the tournament is scheduled.
	 */
	public void scheduleTournament(final Tournament tournament, final TournamentListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Tournament>("ScheduleTournament", tournament) {
			public void prepare() {
				if (loggedInUser != null) {
					loggedInUser.setTournamentListener(listener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.scheduleTournament(tournament);
				}
			}
		});
	}

	/**
	 * Cancel, join, withdraw, exit and state query all forward the tournament id unchanged.
	 */
	public void cancelTournament(final Long tournamentId) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("CancelTournament", tournamentId) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.cancelTournament(tournamentId);
				}
			}
		});
	}

	public void joinTournament(final Long tournamentId) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("JoinTournament", tournamentId) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.joinTournament(tournamentId);
				}
			}
		});
	}

	public void withdrawFromTournament(final Long tournamentId) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("WithdrawFromTournament", tournamentId) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.withdrawFromTournament(tournamentId);
				}
			}
		});
	}

	/**
	 * Entering a tournament replaces the tournament listener first, like scheduling does.
	 */
	public void enterTournament(final Long tournamentId, final TournamentListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("EnterTournament", tournamentId) {
			public void prepare() {
				if (loggedInUser != null) {
					loggedInUser.setTournamentListener(listener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.enterTournament(tournamentId);
				}
			}
		});
	}

	public void exitTournament(final Long tournamentId) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("ExitTournament", tournamentId) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.exitTournament(tournamentId);
				}
			}
		});
	}

	public void queryTournamentState(final Long tournamentId) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("QueryTournamentState", tournamentId) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.queryTournamentState(tournamentId);
				}
			}
		});
	}

	/**
	 * Tournament events use the direct listener rule: ignored when nobody is logged in.
	 */
	public void subscribeToTournamentEvents(TournamentListener listener) {
		if (loggedInUser != null)
			loggedInUser.setTournamentListener(listener);
	}

	/**
	 * Unlike enterTournament, prepare here also calls super.prepare before installing the
	 * listener.
	 */
	public void observeTournament(final Long tournamentId, final TournamentListener listener) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("ObserveTournament", tournamentId) {
			@Override
			public void prepare() {
				if (loggedInUser != null) {
					super.prepare();
					loggedInUser.setTournamentListener(listener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.observeTournament(tournamentId);
				}
			}
		});
	}

	public void unobserveTournament(final Long tournamentId) {
		concurrentTaskExecutor.execute(new GenericEntityTask<Long>("UnobserveTournament", tournamentId) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.unobserveTournament(tournamentId);
				}
			}
		});
	}

	/**
	 * The public event list uses the same subscribe flow as the other lists, with a single Default
	 * order mapping.
	 */
	public SubscriptionId subscribeToPublicEventList(final PublicEventListOrderBy orderBy, final int page, final PublicEventListListener listener) {
		return doGenericSubscribe(new GenericSubscribeTask("SubscribeToPublicEventList") {
			public void prepare() {
				if (loggedInUser != null) {
					subscriptionId = loggedInUser.createSubscriptionId(ChannelDefinition.Events, SERVER_EVENT_LIST_ORDER_BY.getSubchannelIdForOriginal(orderBy), page);
					loggedInUser.setPublicEventListListener(listener);
				}
			}
		});
	}

	public void unsubscribeFromPublicEventList(SubscriptionId subscription) {
		doGenericUnsubscribe("UnsubscribeFromPublicEventList", subscription);
	}

	/**
	 * Ping calls go straight to the user without the executor and are ignored when nobody is
	 * logged in.
	 */
	public void pingHttp(String host, int port, String uri, String url, PingListener listener) {
		if (loggedInUser != null)
			loggedInUser.pingHttp(host, port, uri, url, listener);
	}

	/**
	 * Pings without a lag value.
	 */
	public void pingCometd(final PingListener listener) {
		pingCometd(null, listener);
	}

	public void pingCometd(final Period pingLag, final PingListener listener) {
		if (loggedInUser != null)
			loggedInUser.pingCometd(pingLag, listener);
	}

	/**
	 * Base for both connect forms: subclasses fill candidate in prepare, and execute logs it in
	 * with this client's connection settings.
	 */
	protected abstract class GenericConnectTask extends AbstractTask {
		protected Period connectionLag;
		protected ConnectionListener listener;
		/**
		 * The user being connected; it becomes loggedInUser only if login returns normally.
		 */
		protected SystemUserImpl candidate;

		public GenericConnectTask(Period connectionLag, ConnectionListener listener) {
			this("Connect", connectionLag, listener);
		}

		public GenericConnectTask(String taskName, Period connectionLag, ConnectionListener listener) {
			super(taskName);
			this.connectionLag = connectionLag;
			this.listener = listener;
		}

		@Override
		public void execute() {
			// host and port are combined into a Jetty Address; httpClient, authUrl and uri are
			// read from the fields when execute runs, not when connect was called.
			candidate.login(httpClient, connectionLag, listener, authUrl, new Address(host, port), uri);
			// Assigned only after login returns, so a failed login never exposes a half-connected
			// user.
			loggedInUser = candidate;
		}

		/**
		 * Reports the failure to the listener, adding failure details only for
		 * LiveChessClientException and null otherwise, then clears loggedInUser, which also drops
		 * a user that was logged in before this attempt.
		 */
		@Override
		public void handleException(Exception x) {
			super.handleException(x);
			listener.onConnectionFailure(candidate, x.getMessage(),
					x instanceof LiveChessClientException ? ((LiveChessClientException) x).getFailureDetails() : null,
					x);
			loggedInUser = null;
		}
	}

	/**
	 * Subclasses compute subscriptionId in prepare; execute subscribes with it and a null second
	 * argument when a user is logged in.
	 */
	protected abstract class GenericSubscribeTask extends AbstractTask {
		protected GenericSubscribeTask(String name) {
			super(name);
		}

		public void execute() {
			if (loggedInUser != null) {
				loggedInUser.subscribe(subscriptionId, null);
			}
		}

		protected SubscriptionIdImpl subscriptionId = null;
	}

	/**
	 * Returns the id held by the task once execute has handed it off; the id is set by the task's
	 * prepare and is null when no user was logged in.
	 */
	private SubscriptionId doGenericSubscribe(GenericSubscribeTask task) {
		concurrentTaskExecutor.execute(task);
		return task.subscriptionId;
	}

	/**
	 * Carries the id to unsubscribe; execute skips the call when nobody is logged in.
	 */
	protected abstract class GenericUnsubscribeTask extends AbstractTask {
		protected GenericUnsubscribeTask(String name, SubscriptionIdImpl subscriptionId) {
			super(name);
			this.subscriptionId = subscriptionId;
		}

		public void execute() {
			if (loggedInUser != null) {
				loggedInUser.unsubscribe(subscriptionId);
			}
		}

		protected SubscriptionIdImpl subscriptionId = null;
	}

	/**
	 * The cast to SubscriptionIdImpl happens here on the calling thread, so another SubscriptionId
	 * implementation fails with ClassCastException before anything is queued; a null id passes the
	 * cast.
	 */
	private void doGenericUnsubscribe(String unsubscribeTaskName, final SubscriptionId subscriptionId) {
		// An empty anonymous subclass is needed because GenericUnsubscribeTask is abstract.
		concurrentTaskExecutor.execute(new GenericUnsubscribeTask(unsubscribeTaskName, (SubscriptionIdImpl) subscriptionId) {
		});
	}

	/**
	 * Adds a stored entity to AbstractTask; the task bodies in this class use their captured
	 * parameters rather than this field.
	 */
	protected abstract class GenericEntityTask<Entity> extends AbstractTask {
		protected Entity entity;

		protected GenericEntityTask(String name, Entity entity) {
			super(name);
			this.entity = entity;
		}
	}

	/**
	 * The listener is installed only when it is non-null, so actions called with null keep the
	 * user's current friend-status listener.
	 */
	protected void doUserAction(final String action, final User user, final FriendStatusListener listener) {
		concurrentTaskExecutor.execute(new AbstractTask("DoUserAction") {
			public void prepare() {
				if (loggedInUser != null && listener != null) {
					loggedInUser.setFriendStatusListener(listener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.doUserAction(user, action);
				}
			}
		});
	}

	/**
	 * Same pattern as doUserAction: a null listener leaves the user's bughouse listener untouched.
	 */
	protected void doBughouseAction(final String action, final String targetedUsername, final BughouseListener listener) {
		concurrentTaskExecutor.execute(new AbstractTask("DoBughouseAction") {
			public void prepare() {
				if (loggedInUser != null && listener != null) {
					loggedInUser.setBughouseListener(listener);
				}
			}

			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.doBughouseAction(action, targetedUsername);
				}
			}
		});
	}

	/**
	 * Shared by the four mute and unmute methods; all arguments are forwarded unchanged, and the
	 * board is stored as the task entity.
	 */
	protected void doSendExamineMuteMessage(final String taskName, final ExamineBoard board, final boolean mute, final String username,
											final Boolean all, final Boolean allStudents, final Boolean allObservers, final Boolean allBasicMembers) {
		concurrentTaskExecutor.execute(new GenericEntityTask<ExamineBoard>(taskName, board) {
			public void execute() {
				if (loggedInUser != null) {
					loggedInUser.sendExamineMuteMessage(board, mute, username, all, allStudents, allObservers, allBasicMembers);
				}
			}
		});
	}

	/**
	 * Pairs one enum constant with the sub-channel string used for it when building subscription
	 * ids.
	 */
	protected static class OrderByAssociation<E extends Enum> {
		private E original;
		private String subchannelId;

		public OrderByAssociation(E original, String subchannelId) {
			this.original = original;
			this.subchannelId = subchannelId;
		}

		public E getOriginal() {
			return original;
		}

		public String getSubchannelId() {
			return subchannelId;
		}
	}

	/**
	 * Lookup table from order-by constants to sub-channel strings, filled once in the constructor.
	 */
	protected static class OrderByExt<E extends Enum> {
		private Map<E, String> map;

		/**
		 * Requires one association per constant: the count must equal the number of constants in
		 * the first association's enum, else IllegalArgumentException. For example
		 * SEEK_LIST_ORDER_BY passes three associations, so SeekListOrderBy must declare exactly
		 * three constants; because the tables are static fields, a mismatch fails class
		 * initialisation.
		 */
		protected OrderByExt(OrderByAssociation<E>... associations) throws IllegalArgumentException {
			if (associations.length > 0) {
				if (associations[0].getOriginal().getClass().getEnumConstants().length != associations.length) {
					throw new IllegalArgumentException("Number of associations for the class " + getClass().getName() + " must be the same as the number of constants in the enum " + associations[0].getOriginal().getClass().getName());
				}
				// Sized so every entry fits under the 0.75 load factor without a rehash: for 4
				// associations, 4 / 0.75 = 5.33, truncated to 5, plus 1 gives capacity 6.
				map = new LinkedHashMap<E, String>((int) (associations.length / 0.75f) + 1);
				for (OrderByAssociation<E> a : associations) {
					map.put(a.getOriginal(), a.getSubchannelId());
				}
			} else {
				throw new IllegalArgumentException("Number of associations must be > 0");
			}
		}

		/**
		 * Returns null for a constant with no entry, and for a null argument.
		 */
		protected String getSubchannelIdForOriginal(E original) {
			return map.get(original);
		}
	}

	/**
	 * Each table must list every constant of its enum; adding a constant to one of these enums
	 * without an association here makes the constructor throw.
	 */
	protected static final OrderByExt<UserListOrderBy> USER_LIST_ORDER_BY = new OrderByExt<UserListOrderBy>(
			new OrderByAssociation<UserListOrderBy>(UserListOrderBy.Username, ""),
			new OrderByAssociation<UserListOrderBy>(UserListOrderBy.BlitzRating, "-b"),
			new OrderByAssociation<UserListOrderBy>(UserListOrderBy.QuickRating, "-q"),
			new OrderByAssociation<UserListOrderBy>(UserListOrderBy.StandardRating, "-l")
	);

	protected static final OrderByExt<SeekListOrderBy> SEEK_LIST_ORDER_BY = new OrderByExt<SeekListOrderBy>(
			new OrderByAssociation<SeekListOrderBy>(SeekListOrderBy.Default, ""),
			new OrderByAssociation<SeekListOrderBy>(SeekListOrderBy.Time, "-t"),
			new OrderByAssociation<SeekListOrderBy>(SeekListOrderBy.Rating, "-r")
	);

	protected static final OrderByExt<GameListOrderBy> GAME_LIST_ORDER_BY = new OrderByExt<GameListOrderBy>(
			new OrderByAssociation<GameListOrderBy>(GameListOrderBy.Default, ""),
			new OrderByAssociation<GameListOrderBy>(GameListOrderBy.Time, "-t")
	);

	protected static final OrderByExt<ExamineBoardListOrderBy> EXAMINE_BOARD_LIST_ORDER_BY = new OrderByExt<ExamineBoardListOrderBy>(
			new OrderByAssociation<ExamineBoardListOrderBy>(ExamineBoardListOrderBy.Default, "")
	);

	protected static final OrderByExt<PublicEventListOrderBy> SERVER_EVENT_LIST_ORDER_BY = new OrderByExt<PublicEventListOrderBy>(
			new OrderByAssociation<PublicEventListOrderBy>(PublicEventListOrderBy.Default, "")
	);

	/**
	 * Shared by all instances; non-null means setup got at least as far as obtaining the trust
	 * managers, so it is not repeated.
	 */
	private static TrustManager[] trustManagers = null;
	// Installs an SSL socket factory backed by the platform's default trust managers for HTTPS connections
	private static void initTrustManager() {
		if (trustManagers == null) {
			try {
				// init with a null KeyStore makes the factory use the JDK's default trust store.
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				trustManagers = tmf.getTrustManagers();

				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, trustManagers, new SecureRandom());
				// This sets the default for every HttpsURLConnection in the JVM, not just the ones
				// this client opens.
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception x) {
				LOG.warn("initTrustManager: " + x.getClass().getName() + ": " + x.getMessage());
			}
		}
	}

	/**
	 * Passed to login on each connect; stays null until setHttpClient or
	 * setHttpClientConfiguration is called.
	 */
	private HttpClient httpClient;
	private String authUrl;
	private String host;
	private int port;
	private String uri;
	/**
	 * The session every task acts on; set only by a successful connect task, and cleared by
	 * disconnect, leave and failed connects.
	 */
	private SystemUserImpl loggedInUser;
	/**
	 * The user recorded for reconnectAbnormally; non-null is what isAbnormallyDisconnected
	 * reports.
	 */
	private SystemUserImpl abnormallyDisconnectedUser;
	private String clientName;
	private String clientVersion;
	private String clientId;
	/**
	 * Defaults to 0 when never set; copied into each candidate user.
	 */
	private int maxBackoffInterval;
	/**
	 * Insertion-ordered, so features keep the order they were first added in; returned directly by
	 * getSupportedClientFeatures.
	 */
	private final Set<ClientFeature> supportedClientFeatures = new LinkedHashSet<ClientFeature>();
	private Long chatGroupId;

	/**
	 * Starts in Synchronous mode until setExecuteMethod replaces it; as a field initializer it
	 * exists before the constructor body runs.
	 */
	private ConcurrentTaskExecutor concurrentTaskExecutor =
			new ConcurrentTaskExecutor(LiveChessClientImpl.class.getSimpleName(), ConcurrentTaskExecutor.ExecuteMethod.Synchronous);
}
