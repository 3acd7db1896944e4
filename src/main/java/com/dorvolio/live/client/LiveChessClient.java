/*
 * Defines a client session with a live chess server, from HTTP setup and login through lists,
 * challenges, games, chats, moderation, friends, analysis boards, tournaments and pings. A session
 * starts with one of two connect methods, taking either credentials or a session id together with
 * a ConnectionListener. Paged lists return a SubscriptionId that the matching unsubscribe takes
 * back. Most event families are dropped by unsubscribe methods that take no argument.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.client.impl.util.ConcurrentTaskExecutor;
import com.dorvolio.live.util.GameRatingClass;
import com.dorvolio.live.util.GameTimeConfig;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.client.HttpClient;

public interface LiveChessClient {

    /**
     * Sort keys for the paged user list of subscribeToUserList: by name or by one of three
     * ratings.
     */
    public static enum UserListOrderBy {
        Username,
        BlitzRating,
        QuickRating,
        StandardRating;
    }

    public static enum SeekListOrderBy {
        Default,
        Time,
        Rating
    }

    public static enum GameListOrderBy {
        Default,
        Time
    }

    /**
     * Moderation actions chosen in sendAdminMessage; AdminEventListener receives the same type
     * with each admin message.
     */
    public static enum AdminMessageType {
        Warn,
        Mute,
        Kick,
        Ban;
    }

    /**
     * Kind of report sent by the two-argument sendErrorMessage.
     */
    public static enum ErrorType {
        Error,
        Disconnect;
    }

    /**
     * This enum and PublicEventListOrderBy each hold only Default, so their list subscriptions
     * have a single non-null order.
     */
    public static enum ExamineBoardListOrderBy {
        Default,
    }

    public static enum PublicEventListOrderBy {
        Default,
    }

    /**
     * Builds a Jetty HttpClient from a configuration and returns it, whereas setHttpClient takes
     * one that already exists.
     */
    HttpClient setHttpClientConfiguration(HttpClientConfiguration configuration);

    void setHttpClient(HttpClient httpClient);

    void setAuthUrl(String authUrl);

    /**
     * Host, port and URI locate the server; they are the same values that the
     * LiveChessClientFacade.createClient overloads accept.
     */
    void setHost(final String host);

    void setPort(final int port);

    void setUri(final String uri);

    /**
     * Picks one of ConcurrentTaskExecutor's ExecuteMethod values for how client tasks are run.
     */
    void setExecuteMethod(final ConcurrentTaskExecutor.ExecuteMethod value);

    void setGameTimeoutDetectionEnabled(final boolean value);

    void setCriticalActionsResendingEnabled(final boolean value);

    /**
     * Identifies this client to the server by its name, version and id.
     */
    void setClientInfo(String clientName, String clientVersion, String clientId);

    /**
     * Returns the declared feature set, which setSupportedClientFeature changes one ClientFeature
     * at a time.
     */
    Set<ClientFeature> getSupportedClientFeatures();

    void setSupportedClientFeature(ClientFeature feature, boolean supported);

    void setChatGroupId(Long chatGroupId);

    /* Connection */
    void connect(final String username, final String password, final ConnectionListener connectionListener);

    /**
     * Logs in with an existing session id instead of a username and password, and takes the same
     * kind of ConnectionListener.
     */
    void connect(final String sessionId, final ConnectionListener connectionListener);

    void disconnect();

    /* users */
    SubscriptionId subscribeToUserList(final UserListOrderBy orderBy,
                                       final int page,
                                       final UserListListener userListListener);

    /**
     * Takes back the SubscriptionId returned by subscribeToUserList; the seek, game, examine board
     * and public event lists use the same pairing.
     */
    void unsubscribeFromUserList(final SubscriptionId subscription);

    /**
     * Asks for the pages of users whose names start with the given text.
     */
    void requestPaginationInfo(final String usernameStartsWith);

    /* Seeks */
    SubscriptionId subscribeToSeekList(final SeekListOrderBy orderBy,
                                       final int page,
                                       final SeekListListener seekListListener);

    void unsubscribeFromSeekList(final SubscriptionId subscription);


    /* games (top or another) */
    SubscriptionId subscribeToGameList(final GameListOrderBy orderBy,
                                       final int page,
                                       final GameListListener gameListListener);

    void unsubscribeFromGameList(final SubscriptionId subscription);

    /* challenges / seeks */
    void subscribeToChallengeEvents(final ChallengeListener challengeListener);

    void unsubscribeFromChallengeEvents();

    /**
     * The sender sends or cancels a challenge, and the recipient accepts or rejects it. Cancel is
     * the only one of the four that takes no ChallengeListener.
     */
    void sendChallenge(final Challenge challenge, final ChallengeListener challengeListener);

    void cancelChallenge(final Challenge challenge);

    void acceptChallenge(final Challenge challenge, final ChallengeListener challengeListener);

    void rejectChallenge(final Challenge challenge, final ChallengeListener challengeListener);

    /* games */
    void subscribeToGameEvents(final GameListener gameListener);

    void unsubscribeFromGameEvents();

    void subscribeToDebugGameEvents(final DebugGameListener debugGameListener);

    void unsubscribeFromDebugGameEvents();

    /**
     * The throws clause names an unchecked exception, so the compiler does not force callers to
     * catch it.
     */
    void makeMove(final Game game, String move) throws RuntimeException;

    /**
     * Draw, draw rejection, resignation and abort each pass the game and a message string.
     */
    void makeDraw(final Game game, final String message);

    void rejectDraw(final Game game, final String message);

    void makeResign(final Game game, final String message);

    void abortGame(final Game game, final String message);

    void queryGameState(final Long gameId);

    void queryGameArchive(final String username);

    /**
     * Sets the player's clock to a new value or adjusts it by an amount; exactly one of the two is
     * given.
     */
    void adjustClocks(final Long gameId,
                      final String playerName,
                      final Integer newClockValue,
                      final Integer clockAdjustment);

    void observeGame(final Long gameId, final GameListener gameListener);

    void unobserveGame(final Long gameId);

    void exitGame(final Game game);

    /**
     * Takes both a game listener and an examine board listener, since the named user may be
     * playing or examining.
     */
    void observe(final String username,
                 final GameListener gameListener,
                 final ExamineBoardListener examineBoardListener);

    /**
     * Works like observe with an added FollowListener; unfollow names the same user and follow
     * listener.
     */
    void follow(final String username,
                final FollowListener followListener,
                final GameListener gameListener,
                final ExamineBoardListener examineBoardListener);

    void unfollow(final String username,
                  final FollowListener followListener);

    void subscribeToFollowEvents(final FollowListener followListener);

    void unsubscribeFromFollowEvents();

    void observeTopGame(final GameListener gameListener);

    void observeTopGame(final GameRatingClass gameRatingClass,
                        final GameListener gameListener);

    /**
     * Bughouse pairing follows the challenge pattern: a request that can be cancelled, accepted or
     * declined, with each call naming the partner and a BughouseListener.
     */
    void subscribeToBughouseEvents(final BughouseListener bughouseListener);

    void unsubscribeFromBughouseEvents();

    void requestBughousePair(final String username,
                             final BughouseListener bughouseListener);

    void cancelBughousePairRequest(final String username,
                                   final BughouseListener bughouseListener);

    void acceptBughousePairRequest(final String username,
                                   final BughouseListener bughouseListener);

    void declineBughousePairRequest(final String username,
                                    final BughouseListener bughouseListener);

    /**
     * GameListener has the matching callback, which carries a success flag and an error text.
     */
    void requestGameComputerAnalysis(final Long gameId);

    void subscribeToChatEvents(final ChatListener chatListener);

    void unsubscribeFromChatEvents();

    /* chats */
    Chat enterChat(final Game game, final UserRoleEnum role, final ChatListener chatListener);

    /**
     * Unlike the game overload above, which returns the Chat for a game and role, this overload
     * enters a Chat the caller already holds and returns nothing.
     */
    void enterChat(final Chat chat, final ChatListener chatListener);

    void exitChat(final Chat chat);

    void disableChat(final Chat chat);

    void sendChatMessage(final Chat chat, String message);

    void removeChatMessage(final Chat chat, final Long msgId);

    void removeUserChatMessages(final User user);

    void removeUserChatMessages(final Chat chat, final User user);

    /**
     * Private chat membership is managed by username: invite, cancel, accept, reject and remove
     * each take the chat plus a name.
     */
    void inviteToPrivateChat(final Chat chat, final String username);

    void cancelPrivateChatInvitation(final Chat chat, final String username);

    void acceptPrivateChatInvitation(final Chat chat, final String username);

    void rejectPrivateChatInvitation(final Chat chat, final String username);

    void removeFromPrivateChat(final Chat chat, final String username);

    void requestVoiceKey(final Chat chat, final VoiceRole role);

    void requestPublicChatInfo();

    /* admin messages */
    void subscribeToAdminEvents(final AdminEventListener adminEventListener);

    void unsubscribeFromAdminEvents();

    /**
     * One method carries all four moderation actions, chosen by type, along with the target user,
     * a text and a duration.
     */
    void sendAdminMessage(final AdminMessageType adminMessageType,
                          final String targetUsername,
                          final String msg,
                          final Long duration);

    /* announces */
    void subscribeToAnnounces(final AnnounceListener announceListener);

    void unsubscribeFromAnnounces();

    void sendAnnounceMessage(final String msg);

    /**
     * Minutes are an int here, whereas AdminEventListener's shutdown and maintenance callbacks
     * give minutes as a String.
     */
    void sendServerShutdownAlert(int minutes);

    void enableMaintenance(final boolean enable);

    void sendErrorMessage(final String errorMessage);

    void sendErrorMessage(final ErrorType errorType, final String errorMessage);

    void notifyOnIdle(final long timeMs);

    /**
     * ConnectionListener has the matching onLagInfoReceived callback.
     */
    void queryLagInfo(final String username);

    /* settings */
    void saveSettings(final UserSettings userSettings);

    /* friend statuses */
    void subscribeToFriendStatusEvents(final FriendStatusListener friendStatusListener);

    void unsubscribeFromFriendStatusEvents();

    /**
     * The friend actions take the User and a FriendStatusListener, whereas blockUser and
     * unblockUser take only the user.
     */
    void requestFriend(final User user, FriendStatusListener listener);

    void deleteFriend(final User user, FriendStatusListener listener);

    void acceptFriendRequest(final User user, FriendStatusListener listener);

    void declineFriendRequest(final User user, FriendStatusListener listener);

    void blockUser(final User blockedUser);

    void unblockUser(final User unblockedUser);

    /* examine boards */
    void startExamineBoard(String title,
                           Boolean isPrivate,
                           Boolean presented,
                           Integer requiredMembershipLevel,
                           ExamineBoardListener listener);

    /**
     * Three overloads start a board: from separate settings, from a prepared ExamineBoard such as
     * the one LiveChessClientFacade.createExamineBoard builds, or from a game id with an archive
     * flag.
     */
    void startExamineBoard(ExamineBoard examineBoard,
                           ExamineBoardListener listener);

    void startExamineBoard(Long gameId,
                           boolean archive,
                           ExamineBoardListener listener);

    void observeExamineBoard(Long boardId, ExamineBoardListener listener);

    void exitExamineBoard(Long boardId);

    /**
     * Board may be set up from either a PGN or an initial position.
     */
    void setupExamineBoard(ExamineBoard board,
                           String title,
                           Boolean presented,
                           Integer requiredMembershipLevel,
                           Boolean rulesEnabled,
                           Boolean resetAllowedForStudents,
                           Boolean flipped,
                           String initPos,
                           String pgn,
                           List<String> results);

    /**
     * Moves are passed as one string together with the index of the selected move.
     */
    void makeMovesOnExamineBoard(ExamineBoard board, String moves, Integer selectedMoveIndex);

    /**
     * Squares here and arrows below each take one string to add and one to remove, so a single
     * call can both add and clear marks.
     */
    void setupExamineBoardSquares(ExamineBoard board,
                                  String squaresToBeAdded,
                                  String squaresToBeRemoved);

    void setupExamineBoardArrows(ExamineBoard board,
                                 String arrowsToBeAdded,
                                 String arrowsToBeRemoved);

    /**
     * Grants a role to one member; kick, mute and unmute below also name a single user.
     */
    void grantExamineBoardRole(ExamineBoard board, String username, ExamineRole role);

    void kickExamineBoardMember(ExamineBoard board, String username);

    void muteExamineBoardMember(ExamineBoard board, String username);

    void unmuteExamineBoardMember(ExamineBoard board, String username);

    /**
     * The bulk forms select members through three Boolean groups (students, observers and basic
     * members) instead of a username.
     */
    void muteExamineBoardMembers(ExamineBoard board, Boolean allStudents, Boolean allObservers, Boolean allBasicMembers);

    void unmuteExamineBoardMembers(ExamineBoard board, Boolean allStudents, Boolean allObservers, Boolean allBasicMembers);

    /**
     * Invite and cancel name a user, while accept and reject take only the board.
     */
    void inviteUserToExamineBoard(ExamineBoard board, String username);

    void cancelUserInvitationToExamineBoard(ExamineBoard board, String username);

    void acceptInvitationToExamineBoard(ExamineBoard board);

    void rejectInvitationToExamineBoard(ExamineBoard board);

    /**
     * Has no unsubscribe counterpart in this interface, the same as subscribeToTournamentEvents.
     */
    void subscribeToExamineBoardEvents(ExamineBoardListener examineBoardListener);

    @Deprecated
    SubscriptionId subscribeToExamineBoardList(final ExamineBoardListOrderBy orderBy,
                                               final int page,
                                               final ExamineBoardListListener examineBoardListListener);

    @Deprecated
    void unsubscribeFromExamineBoardList(final SubscriptionId subscription);

    /* tournaments */
    void scheduleTournament(final String name,
                            final Date startDate,
                            final GameTimeConfig timeConfig,
                            final Boolean rated,
                            final Integer minRating,
                            final Integer maxRating,
                            final Integer playerCount,
                            final Integer gameCount,
                            final Integer minMembershipLevel,
                            final TournamentListener tournamentListener);

    /**
     * Takes a prepared Tournament in place of the nine separate settings of the overload above.
     */
    void scheduleTournament(final Tournament tournament,
                            final TournamentListener tournamentListener);

    /**
     * Cancel, join and withdraw identify the tournament only by id. TournamentListener has a
     * callback for each outcome, carrying a success flag, a code message and a text.
     */
    void cancelTournament(final Long tournamentId);

    void joinTournament(final Long tournamentId);

    void withdrawFromTournament(final Long tournamentId);

    void enterTournament(final Long tournamentId, final TournamentListener tournamentListener);

    void exitTournament(final Long tournamentId);

    void queryTournamentState(final Long tournamentId);

    void subscribeToTournamentEvents(final TournamentListener tournamentListener);

    /**
     * Observation takes a TournamentListener for one tournament id, and unobserve releases it by
     * the same id.
     */
    void observeTournament(final Long tournamentId, final TournamentListener tournamentListener);

    void unobserveTournament(final Long tournamentId);

    /* event dates */
    SubscriptionId subscribeToPublicEventList(final PublicEventListOrderBy orderBy,
                                              final int page,
                                              final PublicEventListListener publicEventListListener);

    void unsubscribeFromPublicEventList(final SubscriptionId subscription);

    /**
     * Pings an HTTP endpoint given by host, port, uri and url, whereas pingCometd takes only the
     * listener.
     */
    void pingHttp(final String host,
                  final int port,
                  final String uri,
                  final String url,
                  final PingListener pingListener);

    void pingCometd(final PingListener pingListener);
}
