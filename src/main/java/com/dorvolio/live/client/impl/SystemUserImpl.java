/*
 * Acts as one logged-in user's client session against a CometD server over long polling. Login
 * either uses an auth key directly or first fetches one with username and password, then builds
 * the Bayeux client and subscribes to service channels chosen by the locally supported features.
 * Almost every request is a map with "sid" and "tid" keys, published on the UserServices channel
 * through publishMessage, which silently drops it when no client exists or publishing is disabled.
 * The notifyOn… methods receive connection events, move the session through the State values and
 * forward them to the ConnectionListener. Lazily created concurrent maps hold the games, chats,
 * examine boards, tournaments and hidden seeks this session knows of, while subscribedChannels
 * records each subscribed channel once.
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
import com.dorvolio.live.client.FailureDetails;
import com.dorvolio.live.client.FollowListener;
import com.dorvolio.live.client.FriendStatusListener;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.GameListListener;
import com.dorvolio.live.client.GameListener;
import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.LiveChessClientException;
import com.dorvolio.live.client.PingListener;
import com.dorvolio.live.client.PublicEventListListener;
import com.dorvolio.live.client.SeekListListener;
import com.dorvolio.live.client.Tournament;
import com.dorvolio.live.client.TournamentListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.UserListListener;
import com.dorvolio.live.client.UserRoleEnum;
import com.dorvolio.live.client.UserSettings;
import com.dorvolio.live.client.VoiceRole;
import com.dorvolio.live.client.impl.lags.ChallengeLag;
import com.dorvolio.live.client.impl.lags.ChallengeRsvpLag;
import com.dorvolio.live.client.impl.lags.ConnectionLag;
import com.dorvolio.live.client.impl.lags.GameStartLag;
import com.dorvolio.live.client.impl.lags.MoveLag;
import com.dorvolio.live.client.impl.lags.PingLag;
import com.dorvolio.live.client.impl.util.DateTimeUtils;
import com.dorvolio.live.tools.Assert;
import com.dorvolio.live.util.GameRatingClass;
import com.dorvolio.live.util.LogDebug;
import com.dorvolio.live.util.LogInfo;
import com.dorvolio.live.util.Notation;
import com.dorvolio.live.util.Period;
import com.dorvolio.live.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.cometd.client.ext.AckExtension;
import org.cometd.client.ext.TimesyncClientExtension;
import org.cometd.client.transport.LongPollingTransport;
import org.cometd.common.AbstractClientSession;
import org.eclipse.jetty.client.Address;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.io.EofException;

/**
 * Role checks such as isModerator, isStaff and isMonitor, and the username, come from UserImpl;
 * this subclass adds the connection, the subscriptions and every outgoing request.
 */
public class SystemUserImpl extends UserImpl {

	/*-------------------------------------------------------------------------------------
	 * Extended types
	 *-----------------------------------------------------------------------------------*/
	protected static enum BughousePairAction {
		RequestBughousePair,
		CancelBughousePairRequest,
		AcceptBughousePairRequest,
		DeclineBughousePairRequest
	}

	/**
	 * The declaration order matters: notifyOnConnect and notifyOnRehandshake compare ordinals, so
	 * Created < LoggingIn < LoggedIn < Disconnected < Disabled, and reordering these constants
	 * changes which transitions fire.
	 */
	public static enum State {
		Created,
		LoggingIn,
		LoggedIn,
		Disconnected,
		Disabled
	}

	/**
	 * Chooses the seek channel that updateGameSeekSubscriptions keeps. Seek always moves FastSeeks
	 * subscriptions to Seeks, and Fastseek always moves Seeks to FastSeeks. Auto uses Seeks while
	 * a played game is tracked and FastSeeks otherwise.
	 */
	public static enum SeekChannelSubscriptionType {
		Seek, Fastseek, Auto
	}

	public static final State DEFAULT_STATE = State.Created;

	/*-------------------------------------------------------------------------------------
	 * Defaults
	 *-----------------------------------------------------------------------------------*/
	public static final Integer DEFAULT_BLITZ_RATING = null;
	public static final Integer DEFAULT_QUICK_RATING = null;
	public static final Integer DEFAULT_STANDARD_RATING = null;

	/**
	 * Shared by all instances and published after each service-channel subscription as the body
	 * {join=true}; every session sends this same map, so it must not be changed.
	 */
	public static final Map<String, Object> SUBSCRIBE_MESSAGE = new HashMap<String, Object>();
	static {
		SUBSCRIBE_MESSAGE.put("join", true);
	}

	/*-------------------------------------------------------------------------------------
	 * Fields
	 *-----------------------------------------------------------------------------------*/
	private String password;
	/**
	 * Set by the auth-key constructor or fetched during password login; it is sent as the
	 * PHPSESSID cookie and shown by toString.
	 */
	private String authKey;

	private UserSettingsImpl settings;

	/**
	 * Stored by doLogin and read by initBayeuxClient to build the connection URL.
	 */
	private Address hostAddress;
	private String uri;

	// Playing
	private ConnectionListener connectionListener;
	/**
	 * These listeners are only stored here and exposed by getters. Code in this class invokes the
	 * connection, debug-game and ping listeners itself, each after a null check.
	 */
	private UserListListener userListListener;
	private SeekListListener seekListListener;
	private GameListListener gameListListener;
	private ChallengeListener challengeListener;
	private GameListener gameListener;
	private DebugGameListener debugGameListener;
	private BughouseListener bughouseListener;

	// Chatting
	private ChatListener chatListener;
	private AdminEventListener adminEventListener;
	private AnnounceListener announceListener;

	private FriendStatusListener friendStatusListener;

	private ExamineBoardListener examineBoardListener;
	private ExamineBoardListListener examineBoardListListener;

	private TournamentListener tournamentListener;
	private PublicEventListListener publicEventListListener;
	private FollowListener followListener;
	private PingListener pingListener;

	private State state = DEFAULT_STATE;
	/**
	 * Volatile so that reads outside synchronized blocks, such as in isConnected and
	 * publishMessage, see the latest value set by login or logout.
	 */
	private volatile HttpClient httpClient;

	/** CometD-level log-in */
	private volatile BayeuxClientImpl bayeuxClient;

	/**
	 * Static and daemon, so a single timer thread can serve every session and never keeps the JVM
	 * running.
	 */
	private static final Timer SHARED_BAYEUX_CLIENT_TIMER = new Timer("SharedBayeuxClientTimer", true);

	/**
	 * Keyed by full channel id. doSubscribe adds entries with putIfAbsent, so a channel is
	 * subscribed at the server once. updateGameSeekSubscriptions re-keys an entry when its channel
	 * definition changes.
	 */
	private final ConcurrentMap<String, SubscriptionIdImpl> subscribedChannels =
			new ConcurrentHashMap<String, SubscriptionIdImpl>();

	/**
	 * Null until the first hidden-seek notification creates it; a full list replaces its contents,
	 * and single adds keep the first seek per id.
	 */
	private ConcurrentMap<Long, Challenge> hiddenSeeks;

	/**
	 * Games this user plays, keyed by game id and created lazily by notifyPlayedGameStarted.
	 * Whether it is empty decides which seek channel subscribe and updateGameSeekSubscriptions
	 * pick.
	 */
	private ConcurrentMap<Long, GameImpl> playedGames;

	/**
	 * Games being watched, filled by notifyObservedGameStarted; after a reconnect from
	 * Disconnected, notifyOnConnect requests the full state of each entry.
	 */
	private ConcurrentMap<Long, GameImpl> observedGames;

	/**
	 * Chats keyed by chat id. exitGame, unobserveGame and unobserveTournament also remove game and
	 * tournament chats from here.
	 */
	private ConcurrentMap<String, Chat> enteredChats;

	/**
	 * Created with the first entered board; logout and clearData empty it without dropping it.
	 */
	private ConcurrentMap<Long, ExamineBoardImpl> examineBoards;

	private ConcurrentMap<Long, TournamentImpl> tournaments;

	/**
	 * Defaults to Auto, and the setter ignores null, so this is never null and
	 * updateGameSeekSubscriptions always finds a channel pair.
	 */
	private SeekChannelSubscriptionType seekChannelSubscriptionType = SeekChannelSubscriptionType.Auto;

	/**
	 * Time in ms of the last pingCometd call. Zero means no ping is outstanding, and
	 * notifyCometdPinged resets it to 0 after reporting.
	 */
	private long cometdPingedAt;

	private boolean gameTimeoutDetectionEnabled = true;

	/**
	 * Controls whether makeMove and sendTimeout schedule their resend tasks; when false, those
	 * messages are published once.
	 */
	private boolean criticalActionsResendingEnabled = true;

	/**
	 * Passed to BayeuxClientImpl only when initBayeuxClient builds a client, so a change takes
	 * effect only with the next client, after logout.
	 */
	private int maxBackoffInterval;

	/**
	 * Features this client handles locally; they decide which channels doLogin, resubscribeAll and
	 * notifyOnConnectionEstablished subscribe to.
	 */
	private final Set<ClientFeature> localClientFeatures = new LinkedHashSet<ClientFeature>();

	/**
	 * Handshake payload attached by ClientFeaturesExtension. Each instance starts from a copy of
	 * DEFAULT_CLIENT_FEATURES. setClientInfo and setSupportedClientFeatures must run before login
	 * for their values to reach the handshake.
	 */
	private final Map<String, Object> clientFeatures = new HashMap<String, Object>(DEFAULT_CLIENT_FEATURES);

	/**
	 * When set, it is sent on handshake as chatRoomId with a "g" prefix.
	 */
	private Long chatGroupId;

	/**
	 * When false, both publishMessage overloads drop every outgoing message without error;
	 * subscriptions still go through the Bayeux client.
	 */
	private boolean messagePublishingEnabled = true;

	private static final Random RANDOM = new Random();

	// monitoring
	private static final long MONITORING_POLLING_INTERVAL = 1 * 60 * 1000;
	/**
	 * Static daemon timers shared by every instance. The monitoring interval is 60000 ms, and the
	 * resending timer repeats move and timeout messages every 3000 ms.
	 */
	private static final Timer MONITORING_TIMER = new Timer(SystemUserImpl.class.getSimpleName() + ".MONITORING_TIMER", true);
	private static final Timer RECONNECTION_TIMER = new Timer(SystemUserImpl.class.getSimpleName() + ".RECONNECTION_TIMER", true);
	private static final Timer MESSAGE_RESENDING_TIMER = new Timer(SystemUserImpl.class.getSimpleName() + ".MESSAGE_RESENDING_TIMER", true);
	private static final long MESSAGE_RESENDING_INTERVAL = 3000;

	/**
	 * Filled by the static block below. Instance fields copy it at construction, which runs after
	 * class initialization, so every copy sees all four entries.
	 */
	protected static final Map<String, Object> DEFAULT_CLIENT_FEATURES = new HashMap<String, Object>();
	protected static final String CLIENT_FEATURE_CLIENT_NAME = "clientname";
	protected static final String CLIENT_FEATURE_CLIENT_ID = "clientid";
	protected static final String CLIENT_FEATURE_MULTIPLE_GAMES = "multiplegames";
	protected static final String CLIENT_FEATURE_EXAMINE_BOARD = "examineboard";

	/**
	 * Key of the protocol version supported by the client, sent with the client features on handshake.
	 */
	protected static final String CLIENT_FEATURE_PROTOCOL_VERSION = "protocolversion";


	/**
	 * Built once at class load from the class's compile time stamp; it stays in effect until
	 * setClientInfo replaces the clientname entry.
	 */
	protected static final String DEFAULT_CLIENT_NAME =
			"Unknown Java Client - " + DateTimeUtils.fromDateTime(Utils.getClassCompileTimeStamp(SystemUserImpl.class), "yyyyMMddhhmm");
	protected static final String DEFAULT_CLIENT_ID = "0";
	protected static final Boolean DEFAULT_MULTIPLE_GAMES_SUPPORTED = false;
	protected static final Boolean DEFAULT_EXAMINE_BOARD_SUPPORTED = false;

	static {
		DEFAULT_CLIENT_FEATURES.put(CLIENT_FEATURE_CLIENT_NAME, DEFAULT_CLIENT_NAME);
		DEFAULT_CLIENT_FEATURES.put(CLIENT_FEATURE_MULTIPLE_GAMES, DEFAULT_MULTIPLE_GAMES_SUPPORTED);
		DEFAULT_CLIENT_FEATURES.put(CLIENT_FEATURE_EXAMINE_BOARD, DEFAULT_EXAMINE_BOARD_SUPPORTED);
		DEFAULT_CLIENT_FEATURES.put(CLIENT_FEATURE_PROTOCOL_VERSION, VERSION_INFO_PROTOCOL_VERSION);
	}

	/**
	 * Each of these references holds the lag settings of the most recent matching request, or null
	 * when that request came without a Period. A newer request replaces the old value atomically.
	 */
	private final AtomicReference<ConnectionLag> connectionLag = new AtomicReference<ConnectionLag>();

	private final AtomicReference<ChallengeLag> lastChallengeLag = new AtomicReference<ChallengeLag>();

	private final AtomicReference<ChallengeRsvpLag> lastChallengeRsvpLag = new AtomicReference<ChallengeRsvpLag>();

	private final AtomicReference<GameStartLag> lastGameStartLag = new AtomicReference<GameStartLag>();

	private final AtomicReference<MoveLag> lastMoveLag = new AtomicReference<MoveLag>();

	private final AtomicReference<PingLag> lastCometdPingLag = new AtomicReference<PingLag>();

	/*-------------------------------------------------------------------------------------
	 * Constructors
	 *-----------------------------------------------------------------------------------*/
	public SystemUserImpl(String username, String password) throws NullPointerException, IllegalArgumentException {
		// Password login: the password is kept for doLogin, which exchanges it for an auth key.
		// Only null is rejected, so an empty password is accepted.
		super(username);

		// parameters check
		if (password == null) {
			throw new NullPointerException("Password must not be null");
		}
		this.password = password;
	}

	/**
	 * Auth-key login: the key is also passed to the superclass constructor, and login uses it
	 * directly with no password step. Null and empty keys are rejected.
	 */
	public SystemUserImpl(String authKey) throws NullPointerException, IllegalArgumentException {
		super(authKey);

		if (authKey == null) {
			throw new NullPointerException("Authentication Key must not be null");
		}
		if (authKey.length() == 0) {
			throw new IllegalArgumentException("Authentication Key must not be empty");
		}
		this.authKey = authKey;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	/*-------------------------------------------------------------------------------------
	 * Main
	 *-----------------------------------------------------------------------------------*/
	public boolean isConnected() {
		// True only when a client exists and is connected, the HTTP client exists and is running,
		// and the state is LoggedIn; any single failing condition gives false.
		return bayeuxClient != null && bayeuxClient.isConnected() && httpClient != null
				&& httpClient.isRunning() && getState() == State.LoggedIn;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/*-------------------------------------------------------------------------------------
	 * Event handling
	 *-----------------------------------------------------------------------------------*/

	public void notifyOnConnectionEstablished(UserSettingsImpl settings, ServerStatsImpl serverStats) {
		// The body runs only on the first establishment. Later calls while already LoggedIn do
		// nothing, so the extra role-gated subscriptions and the listener call happen once per
		// login.
		if (getState() != State.LoggedIn) {

			// do additional subscriptions
			bayeuxClient.startBatch();

			// doLogin subscribes the feature channels. The announce, admin and ping channels are
			// added here in their own batch, under the same conditions resubscribeAll uses.
			if (localClientFeatures.contains(ClientFeature.AnnounceService)) {
				subscribe(ChannelDefinition.Announces, null, (Integer) null, null);
			}

			if ((isModerator() || isStaff()) && localClientFeatures.contains(ClientFeature.AdminService)) {
				subscribe(ChannelDefinition.AdminServices, null, (Integer) null, SUBSCRIBE_MESSAGE);
				subscribe(ChannelDefinition.Admins, null, (Integer) null, null);
			}

			if (isMonitor() && localClientFeatures.contains(ClientFeature.PingService)) {
				subscribe(ChannelDefinition.Pings, null, (Integer) null, SUBSCRIBE_MESSAGE);
			}

			bayeuxClient.endBatch();

			// State is set before the listener runs, so a listener calling getState already sees
			// LoggedIn.
			setState(State.LoggedIn);
			if (connectionListener != null) {
				connectionListener.onConnectionEstablished(this, settings, serverStats);
			}
		}
	}

	public void notifyOnHandshakeFailed(FailureDetails details, Throwable throwable) {
		// Any handshake failure moves the session to Disabled. For the five listed failure kinds
		// the Bayeux client is also aborted; other kinds leave it running.
		setState(State.Disabled);
		if (details !=null) {
			switch (details) {
				case ACCOUNT_FAILED:
				case AUTH_URL_FAILED:
				case PASSWORD_FAILED:
				case SERVER_STOPPED:
				case USER_KICKED:
					try {
						bayeuxClient.abort();
					} catch (Exception e) {
						// Abort errors are only logged, so the listener below is still told of the
						// failure.
						LOG.warn("BayeuxClient stopping error: username=" + getUsername() + ", failureDetails=" + details);
					}
					break;
				default:
					break;
			}
		}
		if (connectionListener != null) {
			connectionListener.onConnectionFailure(this, "Connection/login error for the user: username=" + getUsername() + ", authKey=" + getAuthKey(), details, throwable);
		}
	}

	public void notifyOnConnectFailed(FailureDetails details, Throwable throwable) {
		// A failed connect only marks the session Disconnected. Maps and subscriptions are kept,
		// so the later notifyOnConnect from Disconnected can query the tracked games again.
		setState(State.Disconnected);
		if (connectionListener != null) {
			connectionListener.onConnectionLost(this, "Connection/login error for the user: username=" + getUsername() + ", authKey=" + getAuthKey(), details, throwable);
		}
	}

	public void notifyOnPublishFailed(Throwable th) {
		// Only an end-of-file failure counts as a lost connection: the client is aborted, the
		// state becomes Disconnected, and games, chats and boards are cleared. Every other failure
		// is only reported to the listener.
		if (th != null && th instanceof EofException) {
			try {
				bayeuxClient.abort();
			} catch (Exception e) {
				LOG.warn("BayeuxClient stopping error: username=" + getUsername() + ", th=" + th);
			}
			setState(State.Disconnected);
			clearData();
		}
		if (connectionListener != null) {
			connectionListener.onPublishFailed(this, th);
		}
	}

	public void notifyOnRehandshake() {
		// Given the State order, this accepts only Disconnected and Disabled; for example, a
		// rehandshake while LoggedIn does nothing.
		if (getState().ordinal() >= State.Disconnected.ordinal()) {
			// Local data is cleared and the service channels are resubscribed from scratch. State
			// is left at Disconnected, so the following notifyOnConnect call takes its restore
			// branch and reports onConnectionRestored.
			clearData();
			setState(State.Disconnected);
			resubscribeAll();
			if (connectionListener != null) {
				connectionListener.onConnectionReestablished(this);
			}
		}
	}

	public void notifyOnConnect() {
		State state = getState();

		// Null or Created moves to LoggingIn. Disconnected moves to LoggedIn, with a full state
		// query for each played and observed game. LoggingIn, LoggedIn and Disabled are left
		// unchanged.
		if (state == null || state.ordinal() < State.LoggingIn.ordinal()) {
			setState(State.LoggingIn);
		}  else if (state == State.Disconnected) {
			setState(State.LoggedIn);
			if (playedGames != null && !playedGames.isEmpty()) {
				// The values are copied into a list, so the loop is not affected by games added or
				// removed meanwhile.
				queryFullGameStates(new ArrayList<GameImpl>(playedGames.values()));
			}
			if (observedGames != null && !observedGames.isEmpty()) {
				queryFullGameStates(new ArrayList<GameImpl>(observedGames.values()));
			}
			if (connectionListener != null) {
				connectionListener.onConnectionRestored(this);
			}
		}
	}

	public void notifyOnSettingsChanged() {
	}

	public void notifyOnOtherClientEntered() {
		if (connectionListener != null) {
			connectionListener.onOtherClientEntered(this);
		}
	}

	public void notifyOnObsoleteProtocolVersion(String serverProtocolVersion) {
		// Logout runs before the listener is told, so the session is already disconnected and its
		// maps emptied when onObsoleteProtocolVersion runs.
		logout();
		if (connectionListener != null) {
			connectionListener.onObsoleteProtocolVersion(this, serverProtocolVersion, VERSION_INFO_PROTOCOL_VERSION);
		}
	}

	/*-------------------------------------------------------------------------------------
	 * Bean getters/setters
	 *-----------------------------------------------------------------------------------*/
	@Override
	public String getAuthKey() {
		return authKey;
	}

	public UserSettingsImpl getSettings() {
		return settings;
	}

	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public UserListListener getUserListListener() {
		return userListListener;
	}

	public void setUserListListener(UserListListener userListListener) {
		this.userListListener = userListListener;
	}

	public SeekListListener getSeekListListener() {
		return seekListListener;
	}

	public void setSeekListListener(SeekListListener seekListListener) {
		this.seekListListener = seekListListener;
	}

	public GameListListener getGameListListener() {
		return gameListListener;
	}

	public void setGameListListener(GameListListener gameListListener) {
		this.gameListListener = gameListListener;
	}

	public ChallengeListener getChallengeListener() {
		return challengeListener;
	}

	public void setChallengeListener(ChallengeListener challengeListener) {
		this.challengeListener = challengeListener;
	}

	public GameListener getGameListener() {
		return gameListener;
	}

	public void setGameListener(GameListener gameListener) {
		this.gameListener = gameListener;
	}

	public DebugGameListener getDebugGameListener() {
		return debugGameListener;
	}

	public void setDebugGameListener(DebugGameListener debugGameListener) {
		this.debugGameListener = debugGameListener;
	}

	public BughouseListener getBughouseListener() {
		return bughouseListener;
	}

	public void setBughouseListener(BughouseListener bughouseListener) {
		this.bughouseListener = bughouseListener;
	}

	public ChatListener getChatListener() {
		return chatListener;
	}

	public void setChatListener(ChatListener chatListener) {
		this.chatListener = chatListener;
	}

	public AdminEventListener getAdminEventListener() {
		return adminEventListener;
	}

	public void setAdminEventListener(AdminEventListener listener) {
		this.adminEventListener = listener;
	}

	public AnnounceListener getAnnounceListener() {
		return announceListener;
	}

	public void setAnnounceListener(AnnounceListener announceListener) {
		this.announceListener = announceListener;
	}

	public FriendStatusListener getFriendStatusListener() {
		return friendStatusListener;
	}

	public void setFriendStatusListener(FriendStatusListener friendStatusListener) {
		this.friendStatusListener = friendStatusListener;
	}

	public ExamineBoardListener getExamineBoardListener() {
		return examineBoardListener;
	}

	public void setExamineBoardListener(ExamineBoardListener examineBoardListener) {
		this.examineBoardListener = examineBoardListener;
	}
	public ExamineBoardListListener getExamineBoardListListener() {
		return examineBoardListListener;
	}

	public void setExamineBoardListListener(
			ExamineBoardListListener examineBoardListListener) {
		this.examineBoardListListener = examineBoardListListener;
	}

	public TournamentListener getTournamentListener() {
		return tournamentListener;
	}

	public void setTournamentListener(TournamentListener tournamentListener) {
		this.tournamentListener = tournamentListener;
	}

	public PublicEventListListener getPublicEventListListener() {
		return publicEventListListener;
	}

	public void setPublicEventListListener(
			PublicEventListListener publicEventListListener) {
		this.publicEventListListener = publicEventListListener;
	}

	public FollowListener getFollowListener() {
		return followListener;
	}

	public void setFollowListener(FollowListener followListener) {
		this.followListener = followListener;
	}

	public void notifyHiddenSeekListReceived(Map<Long, Challenge> seeks) {
		// Monitor users ignore full lists. Otherwise the map is created or emptied and refilled,
		// so it mirrors exactly the latest list received.
		if (!isMonitor()) {
			if (hiddenSeeks == null) {
				hiddenSeeks = new ConcurrentHashMap<Long, Challenge>();
			}
			else {
				hiddenSeeks.clear();
			}
			hiddenSeeks.putAll(seeks);
		}
	}

	public void notifyHiddenSeekAdded(Challenge seek) {
		if (hiddenSeeks == null) {
			hiddenSeeks = new ConcurrentHashMap<Long, Challenge>();
		}
		// putIfAbsent keeps the first seek stored under an id, and a later object with the same id
		// is dropped.
		hiddenSeeks.putIfAbsent(seek.getId(), seek);
	}

	public Challenge notifyHiddenSeekRemoved(Long seekId) {
		// Returns the removed seek, or null when none was stored or the map does not exist yet.
		return hiddenSeeks != null ? hiddenSeeks.remove(seekId) : null;
	}

	public boolean isTherePlayedGame() {
		return playedGames != null && !playedGames.isEmpty();
	}

	public GameImpl getPlayedGameById(Long gameId) {
		return gameId != null && playedGames != null ? playedGames.get(gameId) : null;
	}

	public void notifyPlayedGameStarted(GameImpl game) {
		if (playedGames == null) {
			playedGames = new ConcurrentHashMap<Long, GameImpl>();
		}
		// put returns null only for a new game id, so seek and game-channel subscriptions are
		// updated once per game. Replacing an existing game object does not trigger the update.
		if (playedGames.put(game.getId(), game) == null) {
			updateGameSeekSubscriptions();
		}
	}

	public GameImpl getObservedGameById(Long gameId) {
		return gameId != null && observedGames != null ? observedGames.get(gameId) : null;
	}

	public void notifyObservedGameStarted(GameImpl game) {
		if (observedGames == null) {
			observedGames = new ConcurrentHashMap<Long, GameImpl>();
		}
		observedGames.put(game.getId(), game);
	}

	/**
	 * Played games are checked first, so an id present in both maps returns the played one; a null
	 * id gives null.
	 */
	public GameImpl findGameById(Long gameId) {
		GameImpl game = getPlayedGameById(gameId);
		if (game == null) {
			game = getObservedGameById(gameId);
		}
		return game;
	}

	public Chat getChatById(String id) {
		return enteredChats != null ? enteredChats.get(id) : null;
	}

	public void notifyChatEntered(Chat chat) {
		if (enteredChats == null) {
			enteredChats = new ConcurrentHashMap<String, Chat>();
		}
		enteredChats.put(chat.getId(), chat);
	}

	public void notifyChatExited(String chatId) {
		if (enteredChats != null) {
			enteredChats.remove(chatId);
		}
	}

	public SeekChannelSubscriptionType getSeekChannelSubscriptionType() {
		return seekChannelSubscriptionType;
	}

	public void setSeekChannelSubscriptionType(SeekChannelSubscriptionType seekChannelSubscriptionType) {
		// Null is ignored, and the previous type is kept.
		if (seekChannelSubscriptionType != null) {
			this.seekChannelSubscriptionType = seekChannelSubscriptionType;
		}
	}

	public void notifyCometdPinged() {
		// Reports only when a listener is set and a ping is outstanding. For example, a ping at
		// 1000 ms and a call at 1250 ms give a lag of 250. The timestamp is then reset, so a
		// second call is ignored.
		if (pingListener != null && cometdPingedAt != 0) {
			long lag = System.currentTimeMillis() - cometdPingedAt;
			pingListener.onCometdPinged(lag);
			cometdPingedAt = 0;
		}
	}

	public boolean isGameTimeoutDetectionEnabled() {
		return gameTimeoutDetectionEnabled;
	}

	public void setGameTimeoutDetectionEnabled(boolean gameTimeoutDetectionEnabled) {
		this.gameTimeoutDetectionEnabled = gameTimeoutDetectionEnabled;
	}

	public void setCriticalActionsResendingEnabled(boolean enabled) {
		criticalActionsResendingEnabled = enabled;
	}

	public void setClientInfo(String clientName, String clientVersion, String clientId) {
		// For ("Board", "1.2", "7"), the handshake carries clientname "Board - 1.2" and clientid
		// "7".
		clientFeatures.put(CLIENT_FEATURE_CLIENT_NAME, clientName + " - " + clientVersion); // put in the format [clientname] - [clientversion]
		clientFeatures.put(CLIENT_FEATURE_CLIENT_ID, clientId);
	}

	public Set<ClientFeature> getSupportedClientFeatures() {
		return localClientFeatures;
	}

	public boolean isClientFeatureSupported(ClientFeature feature) {
		return localClientFeatures.contains(feature);
	}

	public void setSupportedClientFeatures(Set<ClientFeature> supportedClientFeatures) {
		// Replaces the local set wholesale and copies the MultiGames and ExamineBoards flags into
		// the handshake payload as booleans. Channels change only at the next subscription pass.
		localClientFeatures.clear();
		localClientFeatures.addAll(supportedClientFeatures);
		clientFeatures.put(CLIENT_FEATURE_MULTIPLE_GAMES, supportedClientFeatures.contains(ClientFeature.MultiGames));
		clientFeatures.put(CLIENT_FEATURE_EXAMINE_BOARD, supportedClientFeatures.contains(ClientFeature.ExamineBoards));
	}

	public Long getChatGroupId() {
		return chatGroupId;
	}

	public void setChatGroupId(Long chatGroupId) {
		this.chatGroupId = chatGroupId;
	}

	/*-------------------------------------------------------------------------------------
	 * Service
	 *-----------------------------------------------------------------------------------*/

	public void notifyExamineBoardReceived(ExamineBoard board) {
		// subscribe to listen for this examine board
		doSubscribeExamineBoard(board.getId());
	}

	/**
	 * notifyExamineBoardReceived only subscribes to a board's channel; this method records the
	 * board by id.
	 */
	public void notifyExamineBoardEntered(ExamineBoardImpl board) {
		if (examineBoards == null) {
			examineBoards = new ConcurrentHashMap<Long, ExamineBoardImpl>();
		}
		examineBoards.put(board.getId(), board);
	}
	/**
	 * Removes the board locally, then exitExamineBoard unsubscribes its board and chat channels
	 * and removes it again, which changes nothing once the key is gone.
	 */
	public void notifyExamineBoardExited(ExamineBoardImpl board) {
		if (examineBoards != null) {
			examineBoards.remove(board.getId());
		}
		exitExamineBoard(board.getId());
	}
	public ExamineBoardImpl getExamineBoardById(Long boardId) {
		return examineBoards != null ? examineBoards.get(boardId) : null;
	}


	public void notifyTournamentReceived(Tournament tournament) {
		// Only subscribes to the tournament channel; the tournament itself is recorded separately
		// through notifyTournamentEntered.
		doSubscribeTournament(tournament.getId());
	}

	public void notifyTournamentEntered(TournamentImpl tournament) {
		if (tournaments == null) {
			tournaments = new ConcurrentHashMap<Long, TournamentImpl>();
		}
		tournaments.put(tournament.getId(), tournament);
	}
	public void notifyTournamentExited(TournamentImpl tournament) {
		if (tournaments != null) {
			tournaments.remove(tournament.getId());
		}
	}
	public TournamentImpl getTournamentById(Long tournamentId) {
		return tournaments != null ? tournaments.get(tournamentId) : null;
	}



	public int getMaxBackoffInterval() {
		return maxBackoffInterval;
	}

	public void setMaxBackoffInterval(int maxBackoffInterval) {
		this.maxBackoffInterval = maxBackoffInterval;
	}

	public boolean isMessagePublishingEnabled() {
		return messagePublishingEnabled;
	}

	public void setMessagePublishingEnabled(boolean messagePublishingEnabled) {
		// Logged at warn level on every call, even when the value does not change.
		LOG.warn("MESSAGE PUBLISHING " + (messagePublishingEnabled ? "ENABLED" : "DISABLED") + ": user=" + getUsername());
		this.messagePublishingEnabled = messagePublishingEnabled;
	}

	public void login(HttpClient httpClient, Period connectionLag, ConnectionListener connectionListener, String authUrl, Address hostAddress, String uri) throws LiveChessClientException {
		// A null httpClient keeps the current one; if none exists, initBayeuxClient takes one from
		// HttpClientProvider.
		if (httpClient != null) {
			this.httpClient = httpClient;
		}
		// A null Period clears any lag left from an earlier login.
		if (connectionLag != null) {
			this.connectionLag.set(new ConnectionLag(authKey, connectionLag));
		}
		else {
			this.connectionLag.set(null);
		}
		this.connectionListener = connectionListener;

		// When there is no auth key and not both a username and a password, the method returns
		// without connecting or throwing.
		if (authKey != null) { // if authKey, use it directly, if not complete - use parameters
			doLogin(hostAddress, uri);
		}
		else if (getUsername() != null && password != null) {
			doLogin(authUrl, hostAddress, uri);
		}
	}

	public void logout() {
		try {
			// The client is disconnected and dropped, so the next login builds a fresh one in
			// initBayeuxClient. Logging out twice only logs a warning.
			if (bayeuxClient != null) {
				bayeuxClient.disconnect();
				bayeuxClient = null;
			}
			else {
				LOG.warn("User is already disconnected, cannot log-out: " + getUsername());
			}
			// Local subscriptions, hidden seeks, games, chats and boards are emptied, and any
			// exception here is wrapped as a LiveChessClientException.
			subscribedChannels.clear();
			if (hiddenSeeks != null) {
				hiddenSeeks.clear();
			}
			if (playedGames != null) {
				playedGames.clear();
			}
			if (observedGames != null) {
				observedGames.clear();
			}
			if (enteredChats != null) {
				enteredChats.clear();
			}
			if (examineBoards != null) {
				examineBoards.clear();
			}
		}
		catch (Exception x) {
			throw new LiveChessClientException("User logout error: " + this, x);
		}
	}

	/**
	 * Aborts the Bayeux connection at once, without logging out.
	 */
	public void leave() {
		LOG.warn("Leaving: user=" + getUsername());
		// Needs an existing Bayeux client. Unlike logout, it leaves the state and the local maps
		// untouched.
		bayeuxClient.abort();
	}

	/**
	 * Simulates a network outage for debugging.
	 */
	public void disconnectAbnormally(long reconnectIn) throws IllegalArgumentException {
		// Zero or negative delays are rejected before the Bayeux client is asked to simulate the
		// outage.
		if (reconnectIn <= 0) {
			throw new IllegalArgumentException("ReconnectIn can must be greater than 0");
		}
		LOG.warn("Abnormal disconnection: user=" + getUsername() + ", reconnectIn=" + reconnectIn);
		bayeuxClient.setNetworkDown(reconnectIn);
	}

	/**
	 * @deprecated does nothing
	 */
	@Deprecated
	public void reconnectAbnormally() {
		LOG.warn("Abnormal reconnection forced explicitly does nothing: user=" + getUsername());
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// Subscriptions
	////////////////////////////////////////////////////////////////////////////////////////
	public SubscriptionIdImpl createSubscriptionId(ChannelDefinition channel, String subchannelId, Integer page) {
		// Requires a Bayeux client, whose id goes into the subscription id; the string-id overload
		// below accepts a missing client and stores null instead.
		return new SubscriptionIdImpl(channel, subchannelId, page, null, bayeuxClient.getId());
	}

	public SubscriptionIdImpl createSubscriptionId(ChannelDefinition channel, String subchannelId, String id) {
		return new SubscriptionIdImpl(channel, subchannelId, null, id, bayeuxClient != null ? bayeuxClient.getId() : null);
	}

	public void subscribe(ChannelDefinition channel, String subchannelId, Integer page, Map<String, Object> messageData) {
		subscribe(createSubscriptionId(channel, subchannelId, page), messageData);
	}

	public void subscribe(ChannelDefinition channel, String subchannelId, String id, Map<String, Object> messageData) {
		subscribe(createSubscriptionId(channel, subchannelId, id), messageData);
	}

	public void subscribe(SubscriptionIdImpl subscriptionId, Map<String, Object> messageData) {
		// Subscribing to Users also ensures the four root user channels, and each root channel is
		// subscribed only if it is absent from subscribedChannels.
		ChannelDefinition channelDefinition = subscriptionId.getChannelDefinition();
		if (channelDefinition == ChannelDefinition.Users) {
			// auto-subscribe to the root user channels
			subscribeToRootChannel(ChannelDefinition.Users, "");
			subscribeToRootChannel(ChannelDefinition.Users, "-b");
			subscribeToRootChannel(ChannelDefinition.Users, "-q");
			subscribeToRootChannel(ChannelDefinition.Users, "-l");
		}

		// pick the seeks channel type depending on whether a game is being played
		if (channelDefinition == ChannelDefinition.FastSeeks && isTherePlayedGame()) {
			// The swap depends only on whether a game is being played; for example, subscribing to
			// Seeks with no played game actually subscribes to FastSeeks.
			subscriptionId.setChannelDefinition(ChannelDefinition.Seeks);
		}
		else if (channelDefinition == ChannelDefinition.Seeks && !isTherePlayedGame()) {
			subscriptionId.setChannelDefinition(ChannelDefinition.FastSeeks);
		}

		doSubscribe(subscriptionId, messageData);
	}

	public void unsubscribe(SubscriptionIdImpl subscriptionId) {
		// The local entry is removed after the Bayeux unsubscribe; removing an id that was never
		// recorded leaves the map unchanged.
		String channelId = subscriptionId.getFullChannelId();

		bayeuxClient.unsubscribe(channelId);

		subscribedChannels.remove(channelId);
	}

	public void resubscribeAll() {
		// Synchronizes on this, like doLogin, so a login and a resubscription cannot interleave
		// their subscriptions.
		synchronized (this) {
			try {
				// Clearing first makes doSubscribe's putIfAbsent succeed for every channel below,
				// so each one is subscribed again at the server. Game, chat, tournament and board
				// channels are not among those restored.
				subscribedChannels.clear();

				// resubscribe to all
				bayeuxClient.startBatch();

				subscribe(ChannelDefinition.UserServices, null, (Integer)null, SUBSCRIBE_MESSAGE);

				if (localClientFeatures.contains(ClientFeature.Tournaments)) {
					subscribe(ChannelDefinition.TournamentServices, null, (Integer)null, SUBSCRIBE_MESSAGE);
				}

				if (localClientFeatures.contains(ClientFeature.GenericGameSupport)
						|| localClientFeatures.contains(ClientFeature.MultiGames)
						|| localClientFeatures.contains(ClientFeature.GameObserve)
						|| localClientFeatures.contains(ClientFeature.MultiGameObserve)) {
					subscribe(ChannelDefinition.GameServices, null, (Integer)null, SUBSCRIBE_MESSAGE);
				}
				if (localClientFeatures.contains(ClientFeature.GenericChatSupport)
						|| localClientFeatures.contains(ClientFeature.PublicChats)
						|| localClientFeatures.contains(ClientFeature.PrivateChats)) {
					subscribe(ChannelDefinition.ChatServices, null, (Integer)null, SUBSCRIBE_MESSAGE);
					subscribe(ChannelDefinition.Chats, null, (Integer)null, SUBSCRIBE_MESSAGE);
				}
				if (localClientFeatures.contains(ClientFeature.ExamineBoards)) {
					subscribe(ChannelDefinition.ExamineServices, null, (Integer)null, SUBSCRIBE_MESSAGE);
				}

				if (localClientFeatures.contains(ClientFeature.AnnounceService)) {
					subscribe(ChannelDefinition.Announces, null, (Integer)null, null);
				}

				if ((isModerator() || isStaff()) && localClientFeatures.contains(ClientFeature.AdminService)) {
					subscribe(ChannelDefinition.AdminServices, null, (Integer)null, SUBSCRIBE_MESSAGE);
					subscribe(ChannelDefinition.Admins, null, (Integer)null, null);
				}

				if (isMonitor() && localClientFeatures.contains(ClientFeature.PingService)) {
					subscribe(ChannelDefinition.Pings, null, (Integer)null, SUBSCRIBE_MESSAGE);
				}
			}
			finally {
				// endBatch sits in finally, so the batch is closed even when a subscribe throws
				// and the queued messages are still sent.
				bayeuxClient.endBatch();
			}
		}
	}

	public void subscribeToRootChannel(ChannelDefinition channelDefinition, String subChannelId) {
		// Root channels carry no page or id; the containsKey check here and putIfAbsent in
		// doSubscribe both keep them to one subscription.
		SubscriptionIdImpl channelSubscription = new SubscriptionIdImpl(channelDefinition, subChannelId, null, null, bayeuxClient.getId());
		if (!subscribedChannels.containsKey(channelSubscription.getFullChannelId())) {
			doSubscribe(channelSubscription, null);
		}
	}

	public boolean isSubscribedTo(String fullChannelId) {
		return subscribedChannels.containsKey(fullChannelId);
	}

	public SubscriptionIdImpl getSubscriptionIdFor(String fullChannelId) {
		return subscribedChannels.get(fullChannelId);
	}

	public Set<SubscriptionIdImpl> getSubscriptionIdsFor(ChannelDefinition channelDefinition) {
		// Iterates a snapshot of the values, so concurrent changes do not disturb the loop. The
		// caller gets a new set it can walk while the map changes, as updateGameSeekSubscriptions
		// does.
		Set<SubscriptionIdImpl> rv = new LinkedHashSet<SubscriptionIdImpl>(subscribedChannels.size());
		for (SubscriptionIdImpl subscriptionId : new ArrayList<SubscriptionIdImpl>(subscribedChannels.values())) {
			if (subscriptionId.getChannelDefinition() == channelDefinition) {
				rv.add(subscriptionId);
			}
		}
		return rv;
	}

	protected void doSubscribe(SubscriptionIdImpl subscriptionId, Map<String, Object> messageData) {
		String channelId = subscriptionId.getFullChannelId();
		// a channel already followed keeps its one subscription, so each event arrives once
		if (subscribedChannels.putIfAbsent(channelId, subscriptionId) == null) {
			bayeuxClient.subscribe(channelId);
		}

		// if any msg supplied, publish after successful subscription
		if (messageData != null) {
			// The message is published even when the channel was already subscribed, so each call
			// that passes SUBSCRIBE_MESSAGE sends a new join.
			publishMessage(subscriptionId, messageData);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// Services
	/////////////////////////////////////////////////////////////////////////
	public void requestPaginationInfo(String usernameStartsWith) {
		// Asks the user service for pagination data on users whose names start with the prefix; a
		// null prefix is sent as null.
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "userv");
		msgData.put("tid", "RequestPaginationInfo");
		msgData.put("startswith", usernameStartsWith);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void sendChallenge(Challenge c, Period challengeLag, Period gameStartLag) {
		// Throws IllegalArgumentException unless the challenge comes from this user, before
		// anything is recorded or published.
		checkChallengerUsernameConflict(c);
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", "Challenge");
		msgData.put("from", c.getFrom().getUsername());
		// Without a recipient, no "to" key is sent at all.
		if (c.getTo() != null) {
		  msgData.put("to", c.getTo());
		}
		msgData.put("gametype", c.getGameType().getCode());
		msgData.put("basetime", c.getGameTimeConfig().getBaseTime());
		msgData.put("timeinc", c.getGameTimeConfig().getTimeIncrement());
		msgData.put("type", c.getGameTimeConfig().getGameTimeClass());
		msgData.put("minml", c.getMinMembershipLevel());
		msgData.put("minrating", c.getMinRating());
		msgData.put("maxrating", c.getMaxRating());
		// A missing colour is sent as null. Other optional values, such as the rating bounds and
		// the rematch id, are sent even when null.
		msgData.put("color", c.getColor() != null ? c.getColor().toInteger() : null);
		msgData.put("rated", c.isRated());
		msgData.put("rematchgid", c.getRematchGameId());

		// The challenge lag is replaced on every call and set to null when no Period is given, so
		// it always describes the latest challenge.
		if (challengeLag != null) {
			lastChallengeLag.set(new ChallengeLag(c.getFrom().getUsername(), c.getGameTimeConfig().getBaseTime(), c.getGameTimeConfig().getTimeIncrement(), challengeLag));
		}
		else {
			lastChallengeLag.set(null);
		}

		if (gameStartLag != null) {
			// Collects every username involved into a set, so duplicates collapse; for example,
			// this user "a" challenging "b" gives {a, b}.
			HashSet<String> playerUsernames = new HashSet<String>();
			playerUsernames.add(getUsername());
			if (c.getFrom() != null) {
				playerUsernames.add(c.getFrom().getUsername());
			}
			if (c.getBy() != null) {
				playerUsernames.add(c.getBy());
			}
			if (c.getTo() != null) {
				playerUsernames.add(c.getTo());
			}
			lastGameStartLag.set(new GameStartLag(playerUsernames, gameStartLag));
		}
		else {
			lastGameStartLag.set(null);
		}

		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void cancelChallenge(Challenge c) {
		if (c.getId() == null) {
			throw new NullPointerException("Cannot cancel an unidentified challenge");
		}
		// Only the offerer may cancel, while rejectChallenge requires this user to be the
		// recipient; both send rsvp false.
		if (!getUsername().equals(c.getFrom().getUsername())) {
			throw new IllegalArgumentException("Cannot cancel an alien challenge: thisUser=" + getUsername() + ", challengeOfferer=" + c.getFrom().getUsername());
		}
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", "ChallengeRSVP");
		msgData.put("id", c.getId());
		msgData.put("from", getUsername());
		msgData.put("rsvp", false);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/**
	 * Any challenge with an id can be accepted, with no ownership check. The RSVP lag records the
	 * challenge id and the offerer.
	 */
	public void acceptChallenge(Challenge c, Period challengeRsvpLag) {
		if (c.getId() == null) {
			throw new NullPointerException("Cannot accept an unidentified challenge");
		}
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", "ChallengeRSVP");
		msgData.put("id", c.getId());
		msgData.put("from", getUsername());
		msgData.put("rsvp", true);

		if (challengeRsvpLag != null) {
			lastChallengeRsvpLag.set(new ChallengeRsvpLag(c.getId(), c.getFrom().getUsername(), true, challengeRsvpLag));
		}
		else {
			lastChallengeRsvpLag.set(null);
		}

		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void rejectChallenge(Challenge c) {
		if (c.getId() == null) {
			throw new NullPointerException("Cannot reject an unidentified challenge");
		}
		if (!getUsername().equals(c.getTo())) {
			throw new IllegalArgumentException("Cannot reject an alien challenge or seek: thisUser=" + getUsername() + ", challengeOfferedTo=" + c.getTo());
		}
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", "ChallengeRSVP");
		msgData.put("id", c.getId());
		msgData.put("from", getUsername());
		msgData.put("rsvp", false);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void makeMove(GameImpl game, String move, Period period, Boolean toggled) {
		// Moving out of turn throws before anything is cancelled or sent. After that, timeout
		// detection for the game is cancelled, because this user is now acting.
		if (!game.isMoveOf(getUsername())) {
			throw new IllegalStateException("Not our turn: username=" + getUsername() + ", gameId=" + game.getId() +
					", moveCount=" + game.getMoveCount() + ", move=" + move + ", toggled=" + toggled);
		}
		TimeoutDetector.cancelDetection(this, game);

		// Both clock values are read before the increment is applied. A positive clock sends the
		// move; zero or less sends a timeout instead.
		long actualClockForPlayer = game.getActualClockForPlayer(getUsername());
		long actualClockForPlayerMs = game.getActualClockForPlayerMs(getUsername());
		if (actualClockForPlayer > 0) {
			if (game.getGameStatus() == Game.GameStatus.InProgress) {
				// The increment is added as is to the plain clock and times 100 to the ms clock,
				// only while the game is InProgress. For example, an increment of 5 adds 5 and
				// 500.
				actualClockForPlayer += game.getGameTimeConfig().getTimeIncrement();
				actualClockForPlayerMs += (game.getGameTimeConfig().getTimeIncrement() * 100l);
			}
			// Moves longer than two characters are converted with Notation.coord2live;
			// two-character moves are sent unchanged.
			if (move.length() > 2) {
				move = Notation.coord2live(move);
			}

			// Each encoded move takes two characters, so the move count should equal half the
			// encoded length. For example, 10 moves with 20 characters pass, while 10 with 24
			// characters only logs a warning and the move is still sent.
			if (game.getMoveCount() != game.getEncodedMoves().length() / 2) {
				LOG.warn(getClass().getSimpleName() + ": Sequence error: seq=" + game.getMoveCount() +
						", encodedMovesLength=" + game.getEncodedMoves().length() + ", gameId=" + game.getId() +
						", user=" + getUsername());
			}

			HashMap<String, Object> msgData = new HashMap<String, Object>();
			msgData.put("sid", "gserv");
			msgData.put("tid", "Move");

			HashMap<String, Object> moveData = new HashMap<String, Object>();
			moveData.put("gid", game.getId());
			moveData.put("uid", getUsername());
			moveData.put("seq", game.getMoveCount());
			moveData.put("clock", actualClockForPlayer);
			moveData.put("clockms", actualClockForPlayerMs);
			moveData.put("move", move);
			if (toggled != null) {
				moveData.put("squared", toggled);
			}
			msgData.put("move", moveData);

			// The resend task is handed to the game along with the move before it is scheduled. It
			// first runs after 3000 ms and then every 3000 ms on the shared timer.
			MoveMessageResendingTask moveResendingTask = criticalActionsResendingEnabled ?
					new MoveMessageResendingTask(this, game, move, game.getMoveCount(), msgData) : null;
			game.notifyLastMoveSent(move, moveResendingTask);

			if (moveResendingTask != null) {
				MESSAGE_RESENDING_TIMER.schedule(moveResendingTask, MESSAGE_RESENDING_INTERVAL, MESSAGE_RESENDING_INTERVAL);
			}
			if (debugGameListener != null) {
				// The debug listener receives the move back in coordinate notation.
				debugGameListener.onMovePublished(game, game.getMoveCount(), Notation.live2coord(move));
			}
			if (period != null) {
				// The move lag records the converted move and the move count at the time of
				// sending.
				lastMoveLag.set(new MoveLag(getUsername(), game.getId(), move, game.getMoveCount(), period));
			}
			else {
				lastMoveLag.set(null);
			}

			publishMessage(ChannelDefinition.UserServices, msgData);
		}
		else {
			// no time left on the clock: send a timeout instead of the move
			game.notifyLastMoveSent(move, null);
			// The game still records the move, with no resend task, and sendTimeout schedules its
			// own task when resending is enabled.
			sendTimeout(game);
		}
	}

	public void sendTimeout(GameImpl game) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", "Timeout");
		msgData.put("gid", game.getId());

		// The resend task is scheduled before the first publish and repeats every 3000 ms after an
		// initial 3000 ms delay.
		if (criticalActionsResendingEnabled) {
			MESSAGE_RESENDING_TIMER.schedule(new TimeoutMessageResendingTask(this, game, msgData), MESSAGE_RESENDING_INTERVAL, MESSAGE_RESENDING_INTERVAL);
		}
		publishMessage(ChannelDefinition.UserServices, msgData);
		if (debugGameListener != null) {
			debugGameListener.onTimeoutPublished(game);
		}
	}

	public void makeDraw(GameImpl game, String reasonMessage) {
		// Draw offer and draw rejection share the tid "Draw"; only the rejection adds
		// decline=true.
		sendGameEndMessage(game, reasonMessage, GameEndType.Draw, null);
	}

	public void rejectDraw(GameImpl game, String reasonMessage) {
		sendGameEndMessage(game, reasonMessage, GameEndType.Draw, true);
	}

	public void makeResign(GameImpl game, String reasonMessage) {
		sendGameEndMessage(game, reasonMessage, GameEndType.Resign, null);
	}

	public void abortGame(GameImpl game, String reasonMessage) {
		sendGameEndMessage(game, reasonMessage, GameEndType.Abort, null);
	}

	public void queryGameState(Long gameId) {
		Assert.assertNotNull(gameId);
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", "QueryGameState");
		msgData.put("gid", gameId);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void queryGameArchive(String username) {
		Assert.assertNotNull(username);
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", "QueryGameArchive");
		msgData.put("uid", username);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void adjustClocks(Long gameId, String playerName, Integer newClockValue, Integer clockAdjustment) {
		Assert.assertNotNull(gameId);
		Assert.assertNotNull(playerName);
		// Exactly one of the two clock values must be given: (120, null) or (null, 5) pass, while
		// both or neither fail. The absent value is still sent as a null entry.
		Assert.assertTrue((newClockValue != null) != (clockAdjustment != null));

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", "AdjustClocks");
		msgData.put("gid", gameId);
		msgData.put("uid", playerName);
		msgData.put("clock", newClockValue);
		msgData.put("adjustclock", clockAdjustment);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void exitGame(Game game) {
		// Leaves the game channel, forgets the game, then leaves both game chats. playedGames must
		// already exist here.
		SubscriptionIdImpl gsid = createSubscriptionId(ChannelDefinition.Games, null, game.getId().toString());
		unsubscribe(gsid);
		playedGames.remove(game.getId());

		// Chat objects are built only to derive the player and observer chat ids.
		ChatImpl playerChat = ChatImpl.createChatForGame(game, UserRoleEnum.Player, this);
		ChatImpl observerChat = ChatImpl.createChatForGame(game, UserRoleEnum.Observer, this);
		String playerChatId = playerChat.getId();
		String observerChatId = observerChat.getId();
		unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, playerChatId));
		unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, observerChatId));
		notifyChatExited(playerChatId);
		notifyChatExited(observerChatId);

		// A game left before it is over is marked Inactivated, but only when it is a GameImpl.
		if (!game.isGameOver()) {
			if (game instanceof GameImpl) {
				((GameImpl) game).setGameStatus(Game.GameStatus.Inactivated);
			}
		}
	}

	public void observeGame(Long gameId) {
		// Only subscribes to the game channel; observedGames is filled later through
		// notifyObservedGameStarted.
		SubscriptionIdImpl gsid = createSubscriptionId(ChannelDefinition.Games, null, gameId.toString());
		subscribe(gsid, null);
	}

	public void observe(String username) {
		 // Observe, Follow and Unfollow are each sent as a user-service request from this user to
		 // the given username.
		 doGameObserveAction(username, "Observe");
	}

	public void unobserveGame(Long gameId) {
		SubscriptionIdImpl gsid = createSubscriptionId(ChannelDefinition.Games, null, gameId.toString());
		unsubscribe(gsid);
		if (observedGames != null) {
			observedGames.remove(gameId);
		}

		// Chat ids come straight from the game id here, without building chat objects as exitGame
		// does.
		String playerChatId = ChatImpl.gameIdToChatId(gameId, UserRoleEnum.Player);
		String observerChatId = ChatImpl.gameIdToChatId(gameId, UserRoleEnum.Observer);
		unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, playerChatId));
		unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, observerChatId));
		notifyChatExited(playerChatId);
		notifyChatExited(observerChatId);
	}

	public void follow(String username) {
		doGameObserveAction(username, "Follow");
	}

	public void unfollow(String username) {
		doGameObserveAction(username, "Unfollow");
	}

	public void observeTopGame(GameRatingClass gameRatingClass) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "userv");
		msgData.put("tid", "Top");
		msgData.put("from", getUsername());
		// A null rating class is sent as "friend".
		msgData.put("type", gameRatingClass == null ? "friend" : gameRatingClass.getCode());
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void requestGameComputerAnalysis(Long gameId) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", "RequestComputerAnalysis");
		msgData.put("gid", gameId);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/*-------------------------------------------------------------------------------------
	 * Chat services
	 *-----------------------------------------------------------------------------------*/
	public void enterChat(Chat chat) {
		// Subscribes first, then records the chat locally; exitChat reverses both steps in the
		// same order.
		SubscriptionIdImpl sid = createSubscriptionId(ChannelDefinition.Chats, null, chat.getId());
		subscribe(sid, null);
		notifyChatEntered(chat);
	}

	public void exitChat(Chat chat) {
		SubscriptionIdImpl sid = createSubscriptionId(ChannelDefinition.Chats, null, chat.getId());
		unsubscribe(sid);
		notifyChatExited(chat.getId());
	}

	public void disableChat(Chat chat) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "cserv");
		msgData.put("tid", "DisableChat");
		msgData.put("id", chat.getId());
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void sendChatMessage(Chat chat, String message) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "cserv");
		msgData.put("tid", "Chat");
		msgData.put("id", chat.getId());
		msgData.put("txt", message);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void removeChatMessage(Chat chat, Long messageId) {
	HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "cserv");
		msgData.put("tid", "RemoveText");
		msgData.put("id", chat.getId());
		msgData.put("txtid", messageId);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void removeUserChatMessages(Chat chat, User messageAuthor) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "cserv");
		msgData.put("tid", "RemoveTextArchive");
		msgData.put("to", messageAuthor.getUsername());
		if (chat != null) {
			// Without a chat, no "id" key is sent.
			msgData.put("id", chat.getId());
		}
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void inviteToPrivateChat(Chat chat, String whom) {
		// Invitation is the only private chat action that does not require a chat id. Accept and
		// reject both use tid "ChatRsvp", with rsvp true or false.
		doPrivateChatAction(chat, whom, "invite", "ChatRequest", false, null);
	}

	public void cancelPrivateChatInvitation(Chat chat, String whom) {
		doPrivateChatAction(chat, whom, "cancel", "CancelChatRequest", true, null);
	}

	public void acceptPrivateChatInvitation(Chat chat, String whom) {
	doPrivateChatAction(chat, whom, "accept", "ChatRsvp", true, true);
	}

	public void rejectPrivateChatInvitation(Chat chat, String whom) {
		doPrivateChatAction(chat, whom, "reject", "ChatRsvp", true, false);
	}

	public void removeFromPrivateChat(Chat chat, String whom) {
		doPrivateChatAction(chat, whom, "remove", "ChatRemove", true, null);
	}

	public void requestVoiceKey(Chat chat, VoiceRole role) {
		// Both arguments are checked before anything is sent.
		if (chat == null) {
			throw new NullPointerException("Chat is null");
		}
		if (role == null) {
			throw new NullPointerException("VoiceRole is null");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "cserv");
		msgData.put("tid", "RequestVoiceKey");
		msgData.put("id", chat.getId());
		msgData.put("role", role.getCode());
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void requestPublicChatInfo() {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "cserv");
		msgData.put("tid", "QueryPublicRoomInfo");
		publishMessage(ChannelDefinition.UserServices, msgData);
	}


	/*-------------------------------------------------------------------------------------
	 * Admin services
	 *-----------------------------------------------------------------------------------*/

	public void sendAdminMessage(LiveChessClient.AdminMessageType messageType, String targetedUsername, String message, Long period) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "mserv");
		// The enum constant's name becomes the tid. A null target, text or period is sent as a
		// null entry.
		msgData.put("tid", messageType.toString());
		msgData.put("to", targetedUsername);
		msgData.put("txt", message);
		msgData.put("period", period);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/*-------------------------------------------------------------------------------------
	 * Announce services
	 *-----------------------------------------------------------------------------------*/

	public void sendAnnounceMessage(String message) {
		// Role checks use the superclass flags locally and throw before anything is published.
		if (!isModerator()) {
			throw new UnsupportedOperationException("The Announce operation is supported for moderators only. User " + getUsername() + " is not a moderator");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "aserv");
		msgData.put("tid", "Announce");
		msgData.put("txt", message);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/**
	 * The minutes value is sent as given, with no range check.
	 */
	public void sendServerShutdownAlert(int minutes) {
		if (!isStaff()) {
			throw new UnsupportedOperationException("The Shutdown operation is supported for staff users only. User " + getUsername() + " is not a staff member");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "mserv");
		msgData.put("tid", "Shutdown");
		msgData.put("minutes", minutes);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void enableMaintenance(boolean enabled) {
		if (!isStaff()) {
			throw new UnsupportedOperationException("The Maintenance operation is supported for staff users only. User " + getUsername() + " is not a staff member");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "mserv");
		msgData.put("tid", "Maintenance");
		msgData.put("on", enabled);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/*-------------------------------------------------------------------------------------
	 * Troubleshooting
	 *-----------------------------------------------------------------------------------*/
	public void sendErrorMessage(String errorType, String message) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "userv");
		msgData.put("tid", "ClientError");
		msgData.put("errortype", errorType);
		msgData.put("error", message);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/*-------------------------------------------------------------------------------------
	 * Examine boards
	 *-----------------------------------------------------------------------------------*/
	public void startExamineBoard(ExamineBoard board) {
		// A null or empty title is rejected, and each other property is sent only when it is set.
		if (board.getTitle() == null || board.getTitle().length() == 0) {
			throw new IllegalArgumentException("Cannot create untitled Examine Board");
		}
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "eserv");
		msgData.put("tid", "Examine");
		msgData.put("title", board.getTitle());
		if (board.isPrivate() != null) {
			msgData.put("private", board.isPrivate());
		}
		if (board.isPresented() != null) {
			msgData.put("presented", board.isPresented());
		}
		if (board.getRequiredMembershipLevel() != null) {
			msgData.put("minml", board.getRequiredMembershipLevel());
		}
		if (board.getInitPos() != null) {
			msgData.put("initpos", board.getInitPos());
		}
		if (board.getMoves() != null) {
			msgData.put("moves", board.getMoves());
		}
		if (board.getCurrentPly() != null) {
			msgData.put("ply", board.getCurrentPly());
		}
		if (board.getSquares() != null) {
			msgData.put("squaresadd", board.getSquares());
		}
		if (board.getArrows() != null) {
			msgData.put("arrowsadd", board.getArrows());
		}
		if (board.isRulesEnabled() != null) {
			msgData.put("rules", board.isRulesEnabled());
		}
		if (board.isResetAllowedForStudents() != null) {
			msgData.put("resetallowed", board.isResetAllowedForStudents());
		}
		if (board.isFlipped() != null) {
			msgData.put("flip", board.isFlipped());
		}

		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void startExamineBoard(Long gameId, boolean archive) {
		if (gameId == null) {
			throw new NullPointerException("gameId must not be null");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "eserv");
		// The flag picks ExamineArchiveGame or ExamineGame as the tid for the same game id.
		msgData.put("tid", archive ? "ExamineArchiveGame" : "ExamineGame");
		msgData.put("gid", gameId);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void observeExamineBoard(Long examineBoardId) {
		if (examineBoardId == null) {
			throw new NullPointerException("Cannot observe unidentified Examine Board");
		}
		doSubscribeExamineBoard(examineBoardId);
	}

	public void exitExamineBoard(Long examineBoardId) {
		if (examineBoardId == null) {
			throw new NullPointerException("Cannot exit unidentified Examine Board");
		}
		// Unsubscribes the board channel and its chat channel before forgetting the board locally.
		doUnsubscribeExamineBoard(examineBoardId);
		if (examineBoards != null) {
			examineBoards.remove(examineBoardId);
		}
	}

	/**
	 * Sends only the non-null fields with tid ExamineAction, so one call can change any subset.
	 * makeMovesOnExamineBoard and the squares and arrows methods send the same tid with other
	 * keys.
	 */
	public void setupExamineBoard(ExamineBoard board, String title, Boolean presented, Integer requiredMembershipLevel, Boolean rulesEnabled,
			Boolean resetAllowedForStudents, Boolean flipped, String initPos, String pgn, List<String> results) {
		if (board == null) {
			throw new NullPointerException("Examine Board is null");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "eserv");
		msgData.put("tid", "ExamineAction");
		msgData.put("id", board.getId());
		if (title != null) {
			msgData.put("title", title);
		}
		if (presented != null) {
			msgData.put("presented", presented);
		}
		if (requiredMembershipLevel != null) {
			msgData.put("minml", requiredMembershipLevel);
		}
		if (rulesEnabled != null) {
			msgData.put("rules", rulesEnabled);
		}
		if (resetAllowedForStudents != null) {
			msgData.put("resetallowed", resetAllowedForStudents);
		}
		if (flipped != null) {
			msgData.put("flip", flipped);
		}
		if (initPos != null) {
			msgData.put("initpos", initPos);
		}
		if (pgn != null) {
			msgData.put("pgn", pgn);
		}
		if (results != null) {
			// Results are copied into a new list, so the message holds its own list rather than
			// the caller's.
			List<String> jsonResults = new ArrayList<String>();
			for (String result : results) {
				jsonResults.add(result);
			}
			msgData.put("results", jsonResults);
		}
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void makeMovesOnExamineBoard(ExamineBoard board, String moves, Integer currentPly) {
		if (board == null) {
			throw new NullPointerException("Examine Board is null");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "eserv");
		msgData.put("tid", "ExamineAction");
		msgData.put("id", board.getId());
		if (moves != null) {
			msgData.put("moves", moves);
		}
		if (currentPly != null) {
			msgData.put("ply", currentPly);
		}
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void setupExamineBoardSquares(ExamineBoard board, String squaresToBeAdded, String squaresToBeRemoved) {
		if (board == null) {
			throw new NullPointerException("Examine Board is null");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "eserv");
		msgData.put("tid", "ExamineAction");
		msgData.put("id", board.getId());
		if (squaresToBeAdded != null) {
			msgData.put("squaresadd", squaresToBeAdded);
		}
		if (squaresToBeRemoved != null) {
			msgData.put("squaresremove", squaresToBeRemoved);
		}
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void setupExamineBoardArrows(ExamineBoard board, String arrowsToBeAdded, String arrowsToBeRemoved) {
		if (board == null) {
			throw new NullPointerException("Examine Board is null");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "eserv");
		msgData.put("tid", "ExamineAction");
		msgData.put("id", board.getId());
		if (arrowsToBeAdded != null) {
			msgData.put("arrowsadd", arrowsToBeAdded);
		}
		if (arrowsToBeRemoved != null) {
			msgData.put("arrowsremove", arrowsToBeRemoved);
		}
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void grantExamineBoardRole(ExamineBoard board, String username, ExamineRole newUserRole) {
		if (board == null) {
			throw new NullPointerException("Examine Board is null");
		}
		if (username == null) {
			throw new NullPointerException("Username is null");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "eserv");
		msgData.put("tid", "ExamineRole");
		msgData.put("id", board.getId());
		msgData.put("uid", username);
		if (newUserRole != null) {
			// The role is sent as its lower-cased constant name, and a null role sends no role
			// key.
			msgData.put("role", newUserRole.toString().toLowerCase());
		}
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/**
	 * mute is always sent, while each target flag is sent only when given.
	 */
	public void sendExamineMuteMessage(ExamineBoard board, boolean mute, String username, Boolean all, Boolean allStudents, Boolean allObservers, Boolean allBasicMembers) {
		if (board == null) {
			throw new NullPointerException("Examine Board is null");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "eserv");
		msgData.put("tid", "ExamineMute");
		msgData.put("id", board.getId());
		msgData.put("mute", mute);
		if (username != null) {
			msgData.put("uid", username);
		}
		if (all != null) {
			msgData.put("all", all);
		}
		if (allStudents != null) {
			msgData.put("allstudents", allStudents);
		}
		if (allObservers != null) {
			msgData.put("allobservers", allObservers);
		}
		if (allBasicMembers != null) {
			msgData.put("allbasics", allBasicMembers);
		}
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void inviteUserToExamineBoard(ExamineBoard board, String username) {
		if (board == null) {
			throw new NullPointerException("Examine Board is null");
		}
		if (username == null) {
			throw new NullPointerException("Username is null");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "eserv");
		msgData.put("tid", "ExamineInvite");
		msgData.put("id", board.getId());
		msgData.put("uid", username);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void cancelUserInvitationToExamineBoard(ExamineBoard board, String username) {
		if (board == null) {
			throw new NullPointerException("Examine Board is null");
		}
		if (username == null) {
			throw new NullPointerException("Username is null");
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "eserv");
		msgData.put("tid", "CancelExamineInvite");
		msgData.put("id", board.getId());
		msgData.put("uid", username);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void acceptOrRejectInvitationToExamineBoard(ExamineBoard board, boolean accept) {
		if (board == null) {
			throw new NullPointerException("Examine Board is null");
		}
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "eserv");
		msgData.put("tid", "ExamineRsvp");
		msgData.put("id", board.getId());
		msgData.put("rsvp", accept);
		publishMessage(ChannelDefinition.UserServices, msgData);
		// After accepting, the board channel is subscribed so board updates arrive; rejecting
		// sends only the answer.
		if (accept) {
			observeExamineBoard(board.getId());
		}
	}


	/*-------------------------------------------------------------------------------------
	 * Tournaments
	 *-----------------------------------------------------------------------------------*/
	public void scheduleTournament(Tournament tournament) {
		// All required fields are asserted before the request is built, and the optional ones
		// below are added only when set.
		Assert.assertNotNull(tournament.getTitle());
		Assert.assertFalse(tournament.getTitle().length() == 0);
		Assert.assertNotNull(tournament.getStartTime());
		Assert.assertNotNull(tournament.getTimeConfig());
		Assert.assertNotNull(tournament.getTimeConfig().getBaseTime());
		Assert.assertNotNull(tournament.getTimeConfig().getTimeIncrement());
		Assert.assertNotNull(tournament.getRequiredMembershipLevel());
		Assert.assertNotNull(tournament.getMaxPlayers());
		Assert.assertNotNull(tournament.getTotalRounds());
		Assert.assertNotNull(tournament.getRated());

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "tserv");
		msgData.put("tid", "ScheduleTournament");
		msgData.put("name", tournament.getTitle());
		// The start time is formatted with the pattern "yyyy.MM.dd HH:mm:ss".
		msgData.put("starttime", DateTimeUtils.fromDateTime(tournament.getStartTime(), "yyyy.MM.dd HH:mm:ss"));
		msgData.put("basetime", tournament.getTimeConfig().getBaseTime());
		msgData.put("timeinc", tournament.getTimeConfig().getTimeIncrement());
		msgData.put("minml", tournament.getRequiredMembershipLevel());
		msgData.put("maxplayers", tournament.getMaxPlayers());
		msgData.put("rounds", tournament.getTotalRounds());
		msgData.put("rated", tournament.getRated());

		if (tournament.getTitled() != null) {
			msgData.put("titled", tournament.getTitled());
		}
		if (tournament.getMinPlayers() != null) {
			msgData.put("minplayers", tournament.getMinPlayers());
		}
		if (tournament.getMinRating() != null) {
			msgData.put("minrating", tournament.getMinRating());
		}
		if (tournament.getMaxRating() != null) {
			msgData.put("maxrating", tournament.getMaxRating());
		}

		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void cancelTournament(Long tournamentId) {
		Assert.assertNotNull(tournamentId);
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "tserv");
		msgData.put("tid", "CancelTournament");
		msgData.put("id", tournamentId);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void joinTournament(Long tournamentId) {
		Assert.assertNotNull(tournamentId);
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "tserv");
		msgData.put("tid", "JoinTournament");
		msgData.put("id", tournamentId);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void withdrawFromTournament(Long tournamentId) {
		Assert.assertNotNull(tournamentId);
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "tserv");
		msgData.put("tid", "WithdrawFromTournament");
		msgData.put("id", tournamentId);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/**
	 * Entering only subscribes to the tournament channel, and exitTournament leaves only that
	 * channel. unobserveTournament also leaves the tournament chat.
	 */
	public void enterTournament(Long tournamentId) {
		Assert.assertNotNull(tournamentId);
		doSubscribeTournament(tournamentId);
	}

	public void exitTournament(Long tournamentId) {
		Assert.assertNotNull(tournamentId);
		doUnsubscribeTournament(tournamentId);
	}

	public void queryTournamentState(Long tournamentId) {
		Assert.assertNotNull(tournamentId);
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "tserv");
		msgData.put("tid", "QueryTournamentState");
		msgData.put("id", tournamentId);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void observeTournament(Long tournamentId) {
		Assert.assertNotNull(tournamentId);
		SubscriptionIdImpl tsid = createSubscriptionId(ChannelDefinition.Tournaments, null, tournamentId.toString());
		subscribe(tsid, null);
	}

	public void unobserveTournament(Long tournamentId) {
		Assert.assertNotNull(tournamentId);
		SubscriptionIdImpl tsid = createSubscriptionId(ChannelDefinition.Tournaments, null, tournamentId.toString());
		unsubscribe(tsid);

		String tournamentChatId = ChatImpl.tournamentIdToChatId(tournamentId);
		unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, tournamentChatId));
		notifyChatExited(tournamentChatId);
	}


	/*-------------------------------------------------------------------------------------
	 * Ping
	 *-----------------------------------------------------------------------------------*/
	public void pingHttp(final String host, final int port, final String uri, PingListener listener) {
		// The full URL is built from the host, port and path and passed to the overload below.
		pingHttp(host, port, uri, "http://" + host + ":" + port + uri, listener);
	}

	public void pingHttp(final String host, final int port, final String uri, final String url, final PingListener listener) {
		// The listener is also kept in pingListener, where notifyCometdPinged later finds it.
		pingListener = listener;
		final long startedAt = System.currentTimeMillis();
		try {
			// Create a new exchange object.
			org.eclipse.jetty.client.ContentExchange exchange = new org.eclipse.jetty.client.ContentExchange(true) {
				@Override
				protected void onResponseComplete() throws IOException {
					int status = getResponseStatus();

					// Only status 200 counts as a successful ping. Any other status is reported as
					// an error, to the listener if there is one, otherwise to the log.
					if (status == 200) {
						long endedAt = System.currentTimeMillis();
						long lag = endedAt - startedAt;
						if (listener != null) {
							listener.onHttpPinged(lag);
						}
						else {
							LogInfo.info("HTTP-Ping: Server pinged: " + endedAt + ", lag=" + lag + "ms");
						}
					}
					else {
						if (listener != null) {
							listener.onHttpPingError("HTTP-Ping Error: status=" + status);
						}
						else {
							Constants.LOG.error("HTTP-Ping Error: status=" + status);
						}
					}
				}
			};

			// Setup the exchange
			exchange.setMethod("GET");
			exchange.setAddress(new Address(host, port));
			exchange.setURI(uri);
			exchange.setURL(url);

			// Jetty's send queues the exchange and returns. Errors raised while building or
			// queuing it go to the catch below; response outcomes go to onResponseComplete.
			httpClient.send(exchange);
		}
		catch (Exception x) {
			if (listener != null) {
				listener.onHttpPingError("HTTP-Ping Error: exception=" + x.getClass().getSimpleName() + ", message=" + x.getMessage());
				LOG.error("HTTP-Ping Error: ", x);
			}
			else {
				LOG.error("HTTP-Ping Error: ", x);
			}
		}
	}

	public void pingCometd(Period pingLag, PingListener listener) {
		pingListener = listener;
		// The send time is stored before publishing. The empty message goes to the Pings channel,
		// and notifyCometdPinged turns its own call time into a lag.
		cometdPingedAt = System.currentTimeMillis();
		HashMap<String, Object> msgData = new HashMap<String, Object>();

		if (pingLag != null) {
			lastCometdPingLag.set(new PingLag(pingLag));
		}
		else {
			lastCometdPingLag.set(null);
		}

		publishMessage(ChannelDefinition.Pings, msgData);
	}


	/*-------------------------------------------------------------------------------------
	 * Generics
	 *-----------------------------------------------------------------------------------*/
	@Override
	protected String doToString() {
		// Shows the counts of played games and entered chats, or placeholder text when a map was
		// never created.
		StringBuilder rv = new StringBuilder();
		rv.append("authKey=").append(authKey);
		rv.append(", ").append(super.doToString());
		rv.append(", playedGames.count=");
		if (playedGames != null) {
			rv.append(playedGames.size());
		}
		else {
			rv.append("no playedGames");
		}
		rv.append(", enteredChats.count=");
		if (enteredChats != null) {
			rv.append(enteredChats.size());
		}
		else {
			rv.append("no chats");
		}
		return rv.toString();
	}

	@Override
	public String toShortString() {
		StringBuilder rv = new StringBuilder(getClass().getSimpleName());
		rv.append("{authKey=").append(authKey);
		rv.append(", username=").append(getUsername());
		rv.append(", ratings=").append(getRatings());
		rv.append("}");
		return rv.toString();
	}


	/*-------------------------------------------------------------------------------------
	 * Protected interface
	 *-----------------------------------------------------------------------------------*/
	protected class ClientFeaturesExtension implements ClientSession.Extension {
		@Override
		public boolean rcv(ClientSession session, Message.Mutable message) {
			return true;
		}

		@Override
		public boolean rcvMeta(ClientSession session, Message.Mutable message) {
			return true;
		}

		@Override
		public boolean send(ClientSession from, Message.Mutable message) {
			return true;
		}

		@Override
		public boolean sendMeta(ClientSession from, Message.Mutable message) {
			// attach the client features to the handshake request
			if ("/meta/handshake".equals(message.getChannel())) {
				message.put("clientFeatures", clientFeatures);
				if (chatGroupId != null) {
					// For example, chat group id 42 is sent as chatRoomId "g42".
					message.put("chatRoomId", "g" + chatGroupId);
				}
			}
			return true;
		}
	}

	/**
	 * Synchronized on this, like resubscribeAll. The handshake is started before the batch of
	 * service subscriptions, and each subscription is followed by a join message.
	 */
	protected void doLogin(Address hostAddress, String uri) throws LiveChessClientException {
		try {
			synchronized (this) {
				state = State.LoggingIn;
				this.hostAddress = hostAddress;
				this.uri = uri;

				// Builds the client only if none exists, so a second login reuses the existing
				// client.
				initBayeuxClient();

				// connect to server first
				bayeuxClient.handshake();

				// Batching holds the subscriptions and join messages below until endBatch sends
				// them together.
				bayeuxClient.startBatch();

				subscribe(ChannelDefinition.UserServices, null, (Integer)null, SUBSCRIBE_MESSAGE);

				if (localClientFeatures.contains(ClientFeature.Tournaments)) {
					subscribe(ChannelDefinition.TournamentServices, null, (Integer)null, SUBSCRIBE_MESSAGE);
				}
				if (localClientFeatures.contains(ClientFeature.GenericGameSupport)
						|| localClientFeatures.contains(ClientFeature.MultiGames)
						|| localClientFeatures.contains(ClientFeature.GameObserve)
						|| localClientFeatures.contains(ClientFeature.MultiGameObserve)) {
					subscribe(ChannelDefinition.GameServices, null, (Integer)null, SUBSCRIBE_MESSAGE);
				}
				if (localClientFeatures.contains(ClientFeature.GenericChatSupport)
						|| localClientFeatures.contains(ClientFeature.PublicChats)
						|| localClientFeatures.contains(ClientFeature.PrivateChats)) {
					subscribe(ChannelDefinition.ChatServices, null, (Integer)null, SUBSCRIBE_MESSAGE);
					subscribe(ChannelDefinition.Chats, null, (Integer)null, SUBSCRIBE_MESSAGE);
					LogDebug.debug("Chat channels subscribed: uid=" + getUsername());
				}
				if (localClientFeatures.contains(ClientFeature.ExamineBoards)) {
					subscribe(ChannelDefinition.ExamineServices, null, (Integer)null, SUBSCRIBE_MESSAGE);
				}

				bayeuxClient.endBatch();
			}
		}
		catch (LiveChessClientException x) {
			// Client exceptions pass through unchanged, and any other exception is wrapped with
			// its message.
			throw x;
		}
		catch (Exception x) {
			throw new LiveChessClientException("User login error: " + x.getMessage(), x);
		}
	}

	protected void doLogin(String authUrl, Address hostAddress, String uri) throws LiveChessClientException {
		try {
			StringBuilder result = new StringBuilder();

			// authUrl is a Formatter pattern that receives the username and then the UTF-8
			// URL-encoded password, for example through two %s slots in that order.
			String urlString = (new Formatter()).format(authUrl, getUsername(), URLEncoder.encode(password, "UTF-8")).toString();
			URL url = new URL(urlString);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String line;
			// Response lines are joined without separators before parsing.
			while ((line = in.readLine()) != null) {
				result.append(line);
			}
			in.close();

			// The fetched key replaces authKey, and the direct login then runs with it.
			authKey = parseLoginResult(result);
			doLogin(hostAddress, uri);
		}
		catch (IOException x) {
			// I/O failures are tagged AUTH_URL_FAILED, parse failures keep the details set in
			// parseLoginResult, and anything else becomes UNKNOWN.
			LiveChessClientException xx = new LiveChessClientException("User login error: " + x.getMessage(), x);
			xx.setFailureDetails(FailureDetails.AUTH_URL_FAILED);
			throw xx;
		}
		catch (LiveChessClientException x) {
			throw x;
		}
		catch (Exception x) {
			LiveChessClientException xx = new LiveChessClientException("User login error: " + x.getMessage(), x);
			xx.setFailureDetails(FailureDetails.UNKNOWN);
			throw xx;
		}
	}

	/**
	 * Public entry point for a String; the StringBuilder overload does the parsing.
	 */
	public static String parseLoginResult(String result) {
		return parseLoginResult(new StringBuilder(result));
	}

	/**
	 * Expects "Success+" at the very start and returns the text after the third colon, cut at the
	 * next colon; for example, "Success+a:b:c:KEY:d" gives "KEY". A response starting with
	 * "Error+" throws PASSWORD_FAILED with the text after that token. A response starting with
	 * neither token throws UNKNOWN.
	 */
	protected static String parseLoginResult(StringBuilder result) throws LiveChessClientException {
		String ERR_ID = "Error+";
		String SUCCESS_ID = "Success+";
		String DELIM = ":";
		int AUTH_KEY_TOKEN = 3;

		int index = result.indexOf(ERR_ID);
		if (index == 0) { // response starts with the error token
			LiveChessClientException x = new LiveChessClientException("Login error: " + result.substring(index + ERR_ID.length()));
			x.setFailureDetails(FailureDetails.PASSWORD_FAILED);
			throw x;
		}
		try {
			index = result.indexOf(SUCCESS_ID);
			if (index != 0) {
				// The ParseException is caught below and rewrapped, so callers see a
				// LiveChessClientException with UNKNOWN.
				throw new ParseException("Expected token not found", 0);
			}
			// the auth key follows the third delimiter
			int i;
			for (i = 0; i < AUTH_KEY_TOKEN; i++) {
				index = result.indexOf(DELIM, index + 1);
			}
			if (i != AUTH_KEY_TOKEN) {
				throw new ParseException("Expected token not found", index);
			}
			String authKey = result.substring(index + 1);
			// cut off the rest in case the token is not the last one
			index = authKey.indexOf(DELIM);
			if (index > 0) {
				authKey = authKey.substring(0, index);
			}
			return authKey;
		}
		catch (Exception x) {
			LiveChessClientException xx = new LiveChessClientException("Login error, unable to parse response: ", x);
			xx.setFailureDetails(FailureDetails.UNKNOWN);
			throw xx;
		}
	}

	protected void notifyOnIdle(long idleTime) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "userv");
		msgData.put("tid", "Idle");
		// The idle time is divided by 100 with integer division before sending; for example, 30000
		// becomes 300 and 99 becomes 0.
		msgData.put("idletimeout", idleTime / 100);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	public void queryLagInfo(String targetUser) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "userv");
		msgData.put("tid", "QueryLagInfo");
		msgData.put("uid", targetUser);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/**
	 * Every setting is sent each time, including null ones, so the server receives the full set on
	 * each call.
	 */
	public void saveSettings(UserSettings settings) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "userv");
		msgData.put("tid", "SaveSettings");

		Map<String, Object> settingsMap = new HashMap<String, Object>();
		// The nested map is attached before it is filled; it is published only at the end, so this
		// order does not matter.
		msgData.put("settings", settingsMap);

		settingsMap.put("pieces", settings.getPieceStyle());
		settingsMap.put("board", settings.getBoardColor());
		settingsMap.put("size", settings.getBoardSize());
		settingsMap.put("flip", settings.isFlipBoard());
		settingsMap.put("coord", settings.isShowCoords());
		settingsMap.put("outsidecoord", settings.isOutsideCoords());
		settingsMap.put("hl", settings.isHighlightLastMoves());
		settingsMap.put("pre", settings.isPremoveEnabled());
		settingsMap.put("multi", settings.isPlayMultipleGames());
		settingsMap.put("challenge", settings.getAllowChallengesFrom());
		settingsMap.put("chatrequest", settings.getAllowChatRequestFrom());
		settingsMap.put("autoqueen", settings.isAutoQueen());
		settingsMap.put("sounds", settings.isSoundsEnabled());
		settingsMap.put("config", settings.getWindowConfig());
		settingsMap.put("neverchat", settings.isNeverChat());
		settingsMap.put("seekpresetindex", settings.getSeekPresetIndex());
		settingsMap.put("seekbasetime", settings.getSeekBaseTime());
		settingsMap.put("seekincrement", settings.getSeekIncrement());
		settingsMap.put("seekminrating", settings.getSeekMinRating());
		settingsMap.put("seekmaxrating", settings.getSeekMaxRating());
		settingsMap.put("seekcolor", settings.getSeekColor());
		settingsMap.put("seekrated", settings.getSeekRated());
		settingsMap.put("seekfiltermintime", settings.getSeekFilterMinTime());
		settingsMap.put("seekfiltermaxtime", settings.getSeekFilterMaxTime());
		settingsMap.put("seekfilterminrating", settings.getSeekFilterMinRating());
		settingsMap.put("seekfiltermaxrating", settings.getSeekFilterMaxRating());
		settingsMap.put("seekfilterpremiumonly", settings.getSeekFilterPremiumOnly());
		settingsMap.put("seekfilterratedonly", settings.getSeekFilterRatedOnly());
		settingsMap.put("seekfiltergametype", settings.getSeekFilterGameType());
		settingsMap.put("seekfilterhidecomputers", settings.getSeekFilterHideComputers());
		settingsMap.put("seekgraph", settings.getSeekGraph());
		settingsMap.put("layout", settings.getLayout());
		settingsMap.put("challengeminrating", settings.getChallengeMinRating());
		settingsMap.put("challengemaxrating", settings.getChallengeMaxRating());
		settingsMap.put("challengealert", settings.getChallengeAlert());
		settingsMap.put("friendalert", settings.getFriendAlert());
		settingsMap.put("eventannouncement", settings.getEventAnnouncement());
		settingsMap.put("layoutconfig", settings.getLayoutConfig());
		settingsMap.put("tabsconfig", settings.getTabsConfig());
		settingsMap.put("autotop", settings.getAutoTop());
		
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	protected void publishMessage(ChannelDefinition channel, Map<String, Object> messageData) {
		// NOTE: do not throw exception here, support log out methods
		if (messageData != null) {
			BayeuxClientImpl bayeuxClient = this.bayeuxClient; // get the reference only once for the whole method
			boolean messagePublishingEnabled = this.messagePublishingEnabled;
			// Because the field is read once, a concurrent logout that nulls it cannot turn this
			// check into a NullPointerException. A null message, a missing client or disabled
			// publishing each drop the message silently.
			if (bayeuxClient != null && messagePublishingEnabled) {
				bayeuxClient.publish(channel.getChannelId(), messageData);
			}
		}
	}

	protected void publishMessage(SubscriptionIdImpl subscriptionId, Map<String, Object> messageData) {
		// NOTE: do not throw exception here, support log out methods
		if (messageData != null) {
			BayeuxClientImpl bayeuxClient = this.bayeuxClient;	// get the reference only once for the whole method
			boolean messagePublishingEnabled = this.messagePublishingEnabled;
			// Same rules as the channel overload, but the message goes to the subscription's full
			// channel id, including its subchannel.
			if (bayeuxClient != null && messagePublishingEnabled) {
				bayeuxClient.publish(subscriptionId.getFullChannelId(), messageData);
			}
		}
	}

	protected void initBayeuxClient() {
		// Builds a client only when none exists. Logout nulls the field, so the next login gets a
		// new client, while repeated logins reuse the old one.
		if (bayeuxClient == null) {
			if (httpClient == null) {
				httpClient = HttpClientProvider.getHttpClient();
			}

			// The connection URL is plain http, built from the host address and the path.
			String url = "http://" + hostAddress.toString() + uri;
			LogInfo.info("Connection URL: " + url);
			LongPollingTransport longPollingTransport = new LongPollingTransport(null, httpClient);
			BayeuxClientImpl bayeuxClient = new BayeuxClientImpl(longPollingTransport, url, this, maxBackoffInterval);
			// The auth key is sent as the PHPSESSID cookie.
			bayeuxClient.setCookie("PHPSESSID", authKey);
			MetaChannelListenerImpl metaListener = new MetaChannelListenerImpl(this);
			// One meta listener watches both handshake and connect replies, and data messages go
			// to the message listener.
			bayeuxClient.getChannel("/meta/handshake").addListener(metaListener);
			bayeuxClient.getChannel("/meta/connect").addListener(metaListener);
			MessageListenerImpl messageListener = new MessageListenerImpl(this);
			bayeuxClient.setMessageListener(messageListener);
			this.bayeuxClient = bayeuxClient;

			// The standard CometD timesync and acknowledgement extensions are added first;
			// ClientFeaturesExtension adds the handshake fields.
			bayeuxClient.addExtension(new TimesyncClientExtension());
			bayeuxClient.addExtension(new AckExtension());
			bayeuxClient.addExtension(new ClientFeaturesExtension());
		}
	}

	/**
	 * Rejects a challenge whose offerer is not this user.
	 */
	private void checkChallengerUsernameConflict(Challenge challenge) throws IllegalArgumentException {
		if (!challenge.getFrom().getUsername().equals(getUsername()))
			throw new IllegalArgumentException("Challenge username conflict: current logged-in user is: " +
					getUsername() + ", conflicted is: " + challenge.getFrom().getUsername());
	}

	/**
	 * Called once for each newly started played game. In one batch, it moves subscriptions between
	 * the Seeks and FastSeeks channels and makes sure each played game's channel is subscribed.
	 */
	private void updateGameSeekSubscriptions() {
		try {
			bayeuxClient.startBatch();

			ChannelDefinition toBeFound = null;
			ChannelDefinition toBeSet = null;

			// The pinned types fix the direction here, and Auto decides it below from whether a
			// game is played. For example, Auto with one played game moves FastSeeks subscriptions
			// to Seeks.
			if (seekChannelSubscriptionType == SeekChannelSubscriptionType.Seek) {
				toBeFound = ChannelDefinition.FastSeeks;
				toBeSet = ChannelDefinition.Seeks;
			}
			else if (seekChannelSubscriptionType == SeekChannelSubscriptionType.Fastseek) {
				toBeFound = ChannelDefinition.Seeks;
				toBeSet = ChannelDefinition.FastSeeks;
			}

			if (isTherePlayedGame()) {  // new game appeared in the list
				if (seekChannelSubscriptionType == SeekChannelSubscriptionType.Auto) {
					toBeFound = ChannelDefinition.FastSeeks;
					toBeSet = ChannelDefinition.Seeks;
				}
				// Game channels not yet in subscribedChannels are subscribed here, so a played
				// game gets its channel even without an earlier observeGame.
				for (Game game : new ArrayList<Game>(playedGames.values())) {
					SubscriptionIdImpl gsid = createSubscriptionId(ChannelDefinition.Games, null, game.getId().toString());
					if (!subscribedChannels.containsKey(gsid.getFullChannelId())) {
						subscribe(gsid, null);
					}
				}
			}
			else {
				// if channel seek - do nothing, else - just subscribe to fastseek (switch back)
				if (seekChannelSubscriptionType == SeekChannelSubscriptionType.Auto) {
					toBeFound = ChannelDefinition.Seeks;
					toBeSet = ChannelDefinition.FastSeeks;
				}
			}
			// Each match is unsubscribed under its old id, removed, retargeted, resubscribed and
			// stored under its new id. The old key must be removed before setChannelDefinition
			// changes the id.
			for (SubscriptionIdImpl sid : getSubscriptionIdsFor(toBeFound)) {
				bayeuxClient.unsubscribe(sid.getFullChannelId());
				subscribedChannels.remove(sid.getFullChannelId());
				sid.setChannelDefinition(toBeSet);
				bayeuxClient.subscribe(sid.getFullChannelId());
				subscribedChannels.put(sid.getFullChannelId(), sid);
			}
		}
		finally {
			// endBatch in finally closes the batch even when a step throws.
			bayeuxClient.endBatch();
		}
	}

	/**
	 * The constant names are sent as the tid, so renaming them changes the messages on the wire.
	 */
	protected static enum GameEndType {
		Abort, Resign, Draw
	}

	protected void sendGameEndMessage(GameImpl game, String reasonMessage, GameEndType gameEndType, Boolean declineDraw) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", gameEndType.toString());
		msgData.put("gid", game.getId());
		// An empty reason is treated like null and omitted.
		if (reasonMessage != null && reasonMessage.length() > 0) {
			msgData.put("message", reasonMessage);
		}
		if (declineDraw != null) { // only set when rejecting a draw
			msgData.put("decline", declineDraw);
		}
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/**
	 * Sends one QueryGameState per game; the message matches queryGameState's but skips its null
	 * assertion.
	 */
	protected void queryFullGameStates(Collection<? extends Game> games) {
		for (Game game : games) {
			doQueryFullGameState(game.getId());
		}
	}

	protected void doQueryFullGameState(Long gameId) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", "QueryGameState");
		msgData.put("gid", gameId);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	protected void doGameObserveAction(String username, String action) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "userv");
		msgData.put("tid", action);
		msgData.put("from", getUsername());
		msgData.put("to", username);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/**
	 * Takes a User and sends its username, whereas doGameObserveAction takes the username
	 * directly.
	 */
	protected void doUserAction(User friend, String action) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "userv");
		msgData.put("tid", action);
		msgData.put("from", getUsername());
		msgData.put("to", friend.getUsername());
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	protected void doBughouseAction(String action, String targetedUsername) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "gserv");
		msgData.put("tid", action);
		msgData.put("from", getUsername());
		msgData.put("to", targetedUsername);
		LogDebug.debug("doBughouseAction: msgData=" + msgData);
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	/**
	 * whom is always required, and the chat and its id only when idRequired. The id is still sent
	 * whenever present, so an invitation may name an existing chat.
	 */
	protected void doPrivateChatAction(Chat chat, String whom, String action, String message, boolean idRequired, Boolean rsvp) {
		if (whom == null) {
			throw new NullPointerException("whom is null");
		}
		if (idRequired) {
			if (chat == null) {
				throw new NullPointerException("chat is null");
			}
			if (chat.getId() == null) {
				throw new NullPointerException("chatId is null");
			}
		}

		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("sid", "cserv");
		msgData.put("tid", message);
		msgData.put("from", getUsername());
		msgData.put("to", whom);
		if (chat != null && chat.getId() != null) {
			msgData.put("id", chat.getId());
		}
		if (rsvp != null) {
			msgData.put("rsvp", rsvp);
		}
		publishMessage(ChannelDefinition.UserServices, msgData);
	}

	protected void doSubscribeExamineBoard(Long examineBoardId) {
		// The id becomes the subchannel id of an ExamineBoards subscription and goes through
		// subscribe, so duplicates are skipped.
		subscribe(ChannelDefinition.ExamineBoards, null, examineBoardId.toString(), null);
	}

	protected void doUnsubscribeExamineBoard(Long examineBoardId) {
		// Leaves both the board channel and the board's chat channel.
		unsubscribe(createSubscriptionId(ChannelDefinition.ExamineBoards, null, examineBoardId.toString()));
		String chatId = ChatImpl.examineBoardIdToChatId(examineBoardId);
		unsubscribe(createSubscriptionId(ChannelDefinition.Chats, null, chatId));
	}

	protected void doSubscribeTournament(Long tournamentId) {
		subscribe(ChannelDefinition.Tournaments, null, tournamentId.toString(), null);
	}

	protected void doUnsubscribeTournament(Long tournamentId) {
		unsubscribe(createSubscriptionId(ChannelDefinition.Tournaments, null, tournamentId.toString()));
	}

	protected static void debugSleep(long msecs) {
		// Sleeps only for positive durations, logging before and after.
		if (msecs > 0) {
			LogInfo.info("Debug sleep: " + msecs + " ms...");
			Utils.sleep(msecs);
			LogInfo.info("Debug sleep: " + msecs + " ms - done.");
		}
	}

	/**
	 * Empties games, chats and examine boards but keeps subscribedChannels, hidden seeks and
	 * tournaments. Logout, by contrast, also clears the subscriptions and hidden seeks.
	 */
	protected void clearData() {
		if (playedGames != null) {
			playedGames.clear();
		}
		if (observedGames != null) {
			observedGames.clear();
		}
		if (enteredChats != null) {
			enteredChats.clear();
		}
		if (examineBoards != null) {
			examineBoards.clear();
		}
	}

	public int getSubscribedChannelsCount() {
		return subscribedChannels != null ? subscribedChannels.size() : 0;
	}

	public int getHiddenSeeksCount() {
		return hiddenSeeks != null ? hiddenSeeks.size() : 0;
	}

	public int getPlayedGamesCount() {
		return playedGames != null ? playedGames.size() : 0;
	}

	public int getObservedGamesCount() {
		return observedGames != null ? observedGames.size() : 0;
	}

	public int getEnteredChatsCount() {
		return enteredChats != null ? enteredChats.size() : 0;
	}

	public int getExamineBoardsCount() {
		return examineBoards != null ? examineBoards.size() : 0;
	}

	public List<String> getMonitoredChannelsInfo() {
		List<String> rv = new LinkedList<String>();
		try {
			// Reads CometD's private _channels map of AbstractClientSession by reflection, so it
			// depends on that library's internal field name and type. Any failure is logged, and
			// the names gathered so far are returned, possibly none.
			Class<AbstractClientSession> bayeuxClientClass = AbstractClientSession.class;
			Field channels = bayeuxClientClass.getDeclaredField("_channels");
			channels.setAccessible(true);  // make private fields visible
			ConcurrentHashMap channelMap = (ConcurrentHashMap) channels.get(bayeuxClient);
			for (Object key : channelMap.keySet()) {
				rv.add(key != null ? key.toString() : null);
			}
		}
		catch (Exception x) {
			LOG.error("Unable to read monitored channels info", x);
		}
		return rv;
	}

	private String getMonitorInfo() {
		// Each map is read into a local once, so each map's size and listing below come from the
		// same map object even if the field is replaced meanwhile; a missing map prints null.
		ConcurrentMap<Long, GameImpl> playedGames = this.playedGames;
		ConcurrentMap<Long, GameImpl> observedGames = this.observedGames;
		ConcurrentMap<String, Chat> enteredChats = this.enteredChats;
		StringBuilder info = new StringBuilder("User Monitoring: ");
		info.append("username=").append(getUsername());
		info.append("\n  PlayedGames.size=").append(playedGames != null ? playedGames.size() : null);
		if (playedGames != null) {
			for (GameImpl game : playedGames.values()) {
				info.append("\n    gameId=").append(game.getId()).append(", isGameOver=").append(game.isGameOver());
			}
		}
		info.append("\n  observedGames.size=").append(observedGames != null ? observedGames.size() : null);
		if (observedGames != null) {
			for (GameImpl game : observedGames.values()) {
				info.append("\n    gameId=").append(game.getId()).append(", isGameOver=").append(game.isGameOver());
			}
		}
		info.append("\n  enteredChats.size=").append(enteredChats != null ? enteredChats.size() : null);
		if (enteredChats != null) {
			for (Chat chat : enteredChats.values()) {
				info.append("\n    chatId=").append(chat.getId()).append(", gameId=").append(chat.getGame() != null ? chat.getGame().getId() : null);
			}
		}
		return info.toString();
	}

	private void startMonitoring() {
		// periodically log the monitoring info
		MONITORING_TIMER.schedule(new TimerTask() {
			@Override
			public void run() {
				LogInfo.info(getMonitorInfo());
			}
		}, MONITORING_POLLING_INTERVAL, MONITORING_POLLING_INTERVAL);
	}

	/**
	 * Each of these getters returns the lag recorded by the latest matching request, or null.
	 */
	public ConnectionLag getConnectionLag() {
		return connectionLag.get();
	}

	public ChallengeLag getLastChallengeLag() {
		return lastChallengeLag.get();
	}

	public ChallengeRsvpLag getLastChallengeRsvpLag() {
		return lastChallengeRsvpLag.get();
	}

	public GameStartLag getLastGameStartLag() {
		return lastGameStartLag.get();
	}

	public MoveLag getLastMoveLag() {
		return lastMoveLag.get();
	}

	public PingLag getLastCometdPingLag() {
		return lastCometdPingLag.get();
	}

}
