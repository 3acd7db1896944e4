/*
 * Holds one two-player chess game's state on the client, built from server updates and from moves
 * this client sends. Players are stored in a fixed order, white at index 0 and black at index 1.
 * Every per-player value (abort flags, draw offers, results, ratings, scores) lives in a parallel
 * list indexed the same way, and each username lookup goes through getPlayerIndex. The move
 * history is one encoded string of two characters per move, plus a move counter. Legality checks
 * and SAN text come from a local chess position, built on first use and then advanced only by
 * moves not yet applied.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.User;
import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameResult;
import com.dorvolio.live.rules.GameRules;
import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.rules.MoveNotationGenerator;
import com.dorvolio.live.rules.chess.ChessRules;
import com.dorvolio.live.rules.chess.StandardAlgebraicNotationGenerator;
import com.dorvolio.live.rules.chess.StandardChessMoveEncoder;
import com.dorvolio.live.tools.Assert;
import com.dorvolio.live.util.GameRatingClass;
import com.dorvolio.live.util.GameTimeClass;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.GameType;
import com.dorvolio.live.util.Notation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>Chess game state holder. Receives and holds current chess game state updates sent by server
 * and delivers its values or calculated properties on request.</p><br/>
 */
public class GameImpl implements Game, Constants {
    /**
     * Sole identity of the game: equals and hashCode compare only this value, and update rejects
     * any state whose game id differs.
     */
    private final Long id;
    private Long tournamentId;

    private final GameType gameType;
    private final GameTimeConfig gameTimeConfig;
    private final boolean rated;
    private final boolean usclGame;
    /**
     * Atomic so status changes from update are seen by readers on other threads without locking
     * the whole game.
     */
    private final AtomicReference<GameStatus> gameStatus = new AtomicReference<GameStatus>(DEFAULT_GAME_STATUS);
    private String gameOverMessage;
    private String codeMessage;

    /**
     * Any non-null value makes isGameOver report true, whatever the status says.
     */
    private Long gameAge;
    private String aborterUsername;
    private final ClockManager clockManager;

    /**
     * Fixed at construction to exactly PLAYER_COUNT entries; position 0 is white and position 1 is
     * black, and every parallel list below follows the same order.
     */
    private final List<UserImpl> players = new ArrayList<UserImpl>(PLAYER_COUNT);
    /**
     * Each per-player list is guarded by its own monitor and is refilled to two entries by its
     * setter, so indexing by getPlayerIndex never runs past the end.
     */
    private final List<Boolean> abortables = new ArrayList<Boolean>(PLAYER_COUNT);
    private final List<Boolean> drawOffers = new ArrayList<Boolean>(PLAYER_COUNT);
    private final List<GameResult> results = new ArrayList<GameResult>(PLAYER_COUNT);
    private final List<Integer> ratings = new ArrayList<Integer>(PLAYER_COUNT);
    private final List<Integer> ratingChanges = new ArrayList<Integer>(PLAYER_COUNT);
    private final List<Integer> possibleRatingChanges = new ArrayList<Integer>(PLAYER_COUNT);
    private final List<Double> grudgeMatchScores = new ArrayList<Double>(PLAYER_COUNT);
    private final List<Double> tournamentScores = new ArrayList<Double>(PLAYER_COUNT);
    private final List<Integer> toggleRates = new ArrayList<Integer>(PLAYER_COUNT);
    /**
     * Number of half-moves played; its parity decides whose turn it is and who moved last.
     */
    private final AtomicInteger moveCount = new AtomicInteger();  
    /**
     * Concatenated moves, two characters per move, so the length is normally twice moveCount.
     */
    private final AtomicReference<String> encodedMoves = new AtomicReference<String>("");
    /**
     * Timer task that resends the last move sent by this client until the server's move count
     * shows it arrived.
     */
    private final AtomicReference<TimerTask> moveResendingTask = new AtomicReference<TimerTask>();

    /**
     * Monitor for the local validation state: gameRules, gameSetup, acceptedMoves, sanMoves and
     * moveNotationGenerator.
     */
    private final Object moveValidationSync = new Object();
    private boolean moveValidationEnabled = true;
    private GameRules gameRules;
    private GameSetup gameSetup;
    private MoveNotationGenerator moveNotationGenerator;
    /**
     * Prefix of encodedMoves already applied to gameSetup; its length tells playMoves where to
     * resume.
     */
    private StringBuilder acceptedMoves;
    /**
     * Space-separated SAN text for each move in acceptedMoves, built up in the same order.
     */
    private StringBuilder sanMoves;

    private User observer;
    private boolean topObserved;

    /**
     * Delegates with DEFAULT_GAME_STATUS as the starting status.
     */
    public GameImpl(Long id, String currentUsername, GameType gameType, GameTimeConfig gameTimeConfig, boolean rated, boolean usclGame, List<UserImpl> players) {
        this(id, currentUsername, gameType, gameTimeConfig, rated, usclGame, players, DEFAULT_GAME_STATUS);
    }

    public GameImpl(Long id, String currentUsername, GameType gameType, GameTimeConfig gameTimeConfig, boolean rated, boolean usclGame, List<UserImpl> players, GameStatus gameStatus) {
        // Rejects a missing id or a player list whose size is not PLAYER_COUNT, so the index-based
        // accessors below can rely on two players.
        Assert.assertNotNull(id);
        Assert.assertNotNull(players);
        Assert.assertTrue(players.size() == PLAYER_COUNT);

        this.id = id;
        // A null game type falls back to plain chess, which also feeds the rating class used by
        // setRatings.
        this.gameType = gameType != null ? gameType : GameType.Chess;
        this.gameTimeConfig = gameTimeConfig;
        this.rated = rated;
        this.usclGame = usclGame;
        this.setGameStatus(gameStatus);

        for (UserImpl player : players) {
            this.players.add(player);
        }

        // The clock manager receives this game and the current username.
        this.clockManager = new ClockManager(this, currentUsername);

        // Passing null makes each setter fill in its default for both players. This must run after
        // players and gameType are set, because setRatings(null) reads each player's rating for
        // this game's rating class.
        setAbortables(null);
        setDrawOffers(null);
        setResults(null);
        setRatings(null);
        setRatingChanges(null);
        setPossibleRatingChanges(null);
        setGrudgeMatchScores(null);
        setTournamentScores(null);
        setToggleRates(null);
    }

    /**
     * <p>Provides game unique identifier.</p><br/>
     *
     * @return game's unique identifier
     */
    public Long getId() {
        return id;
    }

    /**
     * <p>Provides tournament identifier if game is of tournament type.</p><br/>
     *
     * @return tournament id or null if game doesn't belong to tournament
     */
    public Long getTournamentId() {
        return tournamentId;
    }

    /**
     * <p>Sets current tournament identifier.</p><br/>
     *
     * @param tournamentId tournament id to set (null if no tournament)
     */
    public void setTournamentId(Long tournamentId) {
        this.tournamentId = tournamentId;
    }

    /**
     * <p>Provides type of chess game.</p><br/>
     *
     * @return chess game type
     */
    public GameType getGameType() {
        return gameType;
    }

    /**
     * <p>Provides game time parameters: time length of clocks and periodic time bonuses/penalties.</p><br/><br/>
     *
     * @return game time configuration
     */
    public GameTimeConfig getGameTimeConfig() {
        return gameTimeConfig;
    }

    public GameRatingClass getGameRatingClass() {
        // A missing time config passes a null time class into the lookup.
        GameTimeClass gameTimeClass = gameTimeConfig != null ? gameTimeConfig.getGameTimeClass() : null;
        return GameRatingClass.fromGameTypeAndTimeClass(gameType, gameTimeClass);
    }

    /**
     * <p>Returns whether this game is rated.</p><br/>
     *
     * @return true if this game is rated
     */
    public boolean isRated() {
        return rated;
    }

    /**
     * <p>Returns whether this game is played in USCL league.</p><br/>
     *
     * @return true if this game is played in USCL league
     */
    public boolean isUsclGame() {
        return usclGame;
    }

    /**
     * <p>Returns current game status: waiting for opponent to join/playing/finished etc.</p><br/><br/>
     *
     * @return game status
     */
    public GameStatus getGameStatus() {
        return gameStatus.get();
    }

    public void setGameStatus(GameStatus gameStatus) {
        this.gameStatus.set(gameStatus);
    }

    /**
     * <p>Provides game age value.</p><br/>
     *
     * @return game age or {@code null} (if game is still running)
     */
    public Long getGameAge() {
        return gameAge;
    }

    public void setGameAge(Long gameAge) {
        this.gameAge = gameAge;
    }

    /**
     * <p>Checks whether game is finished or not.</p><br/>
     *
     * @see GameStatus
     *
     * @return true if game is finished
     */
    public boolean isGameOver() {
        // Over when the status is Finished or Inactivated, or when a game age has been recorded by
        // any update.
        return gameStatus.get() == GameStatus.Finished || gameStatus.get() == GameStatus.Inactivated || gameAge != null;
    }

    /**
     * <p>Provides game over message.</p><br/>
     *
     * @return game over message
     */
    public String getGameOverMessage() {
        return gameOverMessage;
    }

    public void setGameOverMessage(String endGameMessage) {
        this.gameOverMessage = endGameMessage;
    }

    /**
     * <p>Provides code message.</p><br/>
     *
     * @see #getGameOverMessage()
     *
     * @return code message
     */
    public String getCodeMessage() {
        return codeMessage;
    }

    public void setCodeMessage(String codeMessage) {
        this.codeMessage = codeMessage;
    }

    /**
     * <p>Returns name of the player who aborted this game</p><br/><br/>
     *
     * @return aborter username
     */
    public String getAborterUsername() {
        return aborterUsername;
    }

    public void setAborterUsername(String aborterUsername) {
        this.aborterUsername = aborterUsername;
    }

    public List<UserImpl> getPlayers() {
        // Read-only view over the live list, so callers see later changes but cannot add or remove
        // players.
        return Collections.unmodifiableList(players);
    }

    /**
     * Linear search over the two players by exact username. It throws IllegalArgumentException for
     * anyone else rather than returning -1, so each caller that indexes a list with the result
     * also fails for non-players.
     */
    protected int getPlayerIndex(String username) {
        int rv = -1;
        for (int i=0; i<players.size(); i++) {
            if (players.get(i).getUsername().equals(username)) {
                rv = i;
                break;
            }
        }
        if (rv == -1) {
            throw new IllegalArgumentException("Not a player: gameId=" + id + ", checkedUsername=" + username);
        }
        return rv;
    }

    /**
     * Converts the not-a-player exception into false.
     */
    public boolean isPlayer(String username) {
        try {
            return getPlayerIndex(username) >= 0;
        } catch (Exception x) {
            return false;
        }
    }

    public UserImpl getWhitePlayer() {
        return players.get(0);
    }

    public UserImpl getBlackPlayer() {
        return players.get(1);
    }

    public User getOpponentForPlayer(String username) {
        // Index 0 (white) gets players[1] (black); any other index gets players[0]. A non-player
        // username throws before the choice is made.
        return getPlayerIndex(username) == 0 ? players.get(1) : players.get(0);
    }

    public String getClockInfo() {
        return clockManager.toString();
    }

    public List<Long> getClocks() {
        return clockManager.getServerClockValues();
    }

    public Long getClockForPlayer(String username) {
        // Clock values come from the clock manager as a list in player order, so the player's
        // index picks that player's clock.
        return getClocks().get(getPlayerIndex(username));
    }

    public List<Long> getActualClocks() {
        return clockManager.getActualClockValues();
    }

    public Long getActualClockForPlayer(String username) {
        return getActualClocks().get(getPlayerIndex(username));
    }

    public List<Long> getActualClocksMs() {
        return clockManager.getActualClockValuesMs();
    }

    public Long getActualClockForPlayerMs(String username) {
        return getActualClocksMs().get(getPlayerIndex(username));
    }

    public List<Boolean> getAbortables() {
        synchronized (abortables) {
            // The returned view is backed by the list, which a later setAbortables clears and
            // refills in place.
            return Collections.unmodifiableList(abortables);
        }
    }

    public boolean isAbortableByPlayer(String username) {
        synchronized (abortables) {
            return abortables.get(getPlayerIndex(username));
        }
    }

    /**
     * Replaces both flags at once. Input that is null or not exactly PLAYER_COUNT long is ignored
     * and both flags become false; for example a list of three values yields [false, false].
     */
    public void setAbortables(Collection<Boolean> abortables) {
        synchronized (this.abortables) {
            this.abortables.clear();
            if (abortables != null && abortables.size() == PLAYER_COUNT) {
                this.abortables.addAll(abortables);
            } else {
                Collections.addAll(this.abortables, false, false);
            }
        }
    }

    public List<Boolean> getDrawOffers() {
        synchronized (drawOffers) {
            return Collections.unmodifiableList(drawOffers);
        }
    }

    public boolean isDrawOfferedByPlayer(String username) {
        synchronized (drawOffers) {
            return drawOffers.get(getPlayerIndex(username));
        }
    }

    /**
     * Same replacement rule as setAbortables: a null or wrong-sized input resets both draw offers
     * to false.
     */
    public void setDrawOffers(Collection<Boolean> drawOffers) {
        synchronized (this.drawOffers) {
            this.drawOffers.clear();
            if (drawOffers != null && drawOffers.size() == PLAYER_COUNT) {
                this.drawOffers.addAll(drawOffers);
            } else {
                Collections.addAll(this.drawOffers, false, false);
            }
        }
    }

    public List<GameResult> getResults() {
        synchronized (results) {
            return Collections.unmodifiableList(results);
        }
    }

    public GameResult getResultForPlayer(String username) {
        synchronized (results) {
            return results.get(getPlayerIndex(username));
        }
    }

    /**
     * A null or wrong-sized input leaves both results as GameResult.NONE.
     */
    public void setResults(Collection<GameResult> results) {
        synchronized (this.results) {
            this.results.clear();
            if (results != null && results.size() == PLAYER_COUNT) {
                this.results.addAll(results);
            } else {
                Collections.addAll(this.results, GameResult.NONE, GameResult.NONE);
            }
        }
    }

    public List<Integer> getRatings() {
        synchronized (ratings) {
            return Collections.unmodifiableList(ratings);
        }
    }

    public Integer getRatingForPlayer(String username) {
        synchronized (ratings) {
            return ratings.get(getPlayerIndex(username));
        }
    }

    /**
     * With a full two-value input the server ratings are taken as given. Otherwise each player's
     * own rating for this game's rating class is used, white first, and those lookups may return
     * null.
     */
    public void setRatings(Collection<Integer> ratings) {
        synchronized (this.ratings) {
            this.ratings.clear();
            if (ratings != null && ratings.size() == PLAYER_COUNT) {
                this.ratings.addAll(ratings);
            } else {
                GameRatingClass grc = getGameRatingClass();
                UserImpl whitePlayer = getWhitePlayer();
                UserImpl blackPlayer = getBlackPlayer();
                Integer whiteRating = whitePlayer.getRatingFor(grc);
                Integer blackRating = blackPlayer.getRatingFor(grc);
                Collections.addAll(this.ratings, whiteRating, blackRating);
            }
        }
    }

    public List<Integer> getRatingChanges() {
        synchronized (ratingChanges) {
            return Collections.unmodifiableList(ratingChanges);
        }
    }

    public Integer getRatingChangeForPlayer(String username) {
        synchronized (ratingChanges) {
            return ratingChanges.get(getPlayerIndex(username));
        }
    }

    /**
     * A null or wrong-sized input resets both changes to 0; the same holds for possible rating
     * changes, toggle rates and both score lists below.
     */
    public void setRatingChanges(Collection<Integer> ratingChanges) {
        synchronized (this.ratingChanges) {
            this.ratingChanges.clear();
            if (ratingChanges != null && ratingChanges.size() == PLAYER_COUNT) {
                this.ratingChanges.addAll(ratingChanges);
            } else {
                Collections.addAll(this.ratingChanges, 0, 0);
            }
        }
    }

    public List<Integer> getPossibleRatingChanges() {
        synchronized (possibleRatingChanges) {
            return Collections.unmodifiableList(possibleRatingChanges);
        }
    }

    public Integer getPossibleRatingChangeForPlayer(String username) {
        synchronized (possibleRatingChanges) {
            return possibleRatingChanges.get(getPlayerIndex(username));
        }
    }

    public void setPossibleRatingChanges(Collection<Integer> possibleRatingChanges) {
        synchronized (this.possibleRatingChanges) {
            this.possibleRatingChanges.clear();
            if (possibleRatingChanges != null && possibleRatingChanges.size() == PLAYER_COUNT) {
                this.possibleRatingChanges.addAll(possibleRatingChanges);
            } else {
                Collections.addAll(this.possibleRatingChanges, 0, 0);
            }
        }
    }

    public List<Double> getGrudgeMatchScores() {
        synchronized (grudgeMatchScores) {
            return Collections.unmodifiableList(grudgeMatchScores);
        }
    }

    public Double getGrudgeMatchScoreForPlayer(String username) {
        synchronized (grudgeMatchScores) {
            return grudgeMatchScores.get(getPlayerIndex(username));
        }
    }

    public void setGrudgeMatchScores(Collection<Double> grudgeMatchScores) {
        synchronized (this.grudgeMatchScores) {
            this.grudgeMatchScores.clear();
            if (grudgeMatchScores != null && grudgeMatchScores.size() == PLAYER_COUNT) {
                this.grudgeMatchScores.addAll(grudgeMatchScores);
            } else {
                Collections.addAll(this.grudgeMatchScores, 0D, 0D);
            }
        }
    }

    public List<Double> getTournamentScores() {
        synchronized (tournamentScores) {
            return Collections.unmodifiableList(tournamentScores);
        }
    }

    public Double getTournamentScoreForPlayer(String username) {
        synchronized (tournamentScores) {
            return tournamentScores.get(getPlayerIndex(username));
        }
    }

    public void setTournamentScores(Collection<Double> tournamentScores) {
        synchronized (this.tournamentScores) {
            this.tournamentScores.clear();
            if (tournamentScores != null && tournamentScores.size() == PLAYER_COUNT) {
                this.tournamentScores.addAll(tournamentScores);
            } else {
                Collections.addAll(this.tournamentScores, 0D, 0D);
            }
        }
    }

    public List<Integer> getToggleRates() {
        synchronized (toggleRates) {
            return Collections.unmodifiableList(toggleRates);
        }
    }

    public Integer getToggleRateForPlayer(String username) {
        synchronized (toggleRates) {
            return toggleRates.get(getPlayerIndex(username));
        }
    }

    public void setToggleRates(Collection<Integer> toggleRates) {
        synchronized (this.toggleRates) {
            this.toggleRates.clear();
            if (toggleRates != null && toggleRates.size() == PLAYER_COUNT) {
                this.toggleRates.addAll(toggleRates);
            } else {
                Collections.addAll(this.toggleRates, 0, 0);
            }
        }
    }

    /**
     * Boxed from the atomic counter at the moment of the call.
     */
    public Integer getMoveCount() {
        return moveCount.get();
    }

    public String getEncodedMoves() {
        return encodedMoves.get();
    }

    /**
     * Both list and delimited forms are derived from the current encoded string on each call, so
     * they reflect the latest update.
     */
    public List<String> getMoves() {
        return Notation.movesToList(encodedMoves.get());
    }

    public String getMovesAsString(String delimiter) {
        return Notation.movesToString(encodedMoves.get(), delimiter);
    }

    /**
     * Builds or catches up the local position under the validation lock before reading the SAN
     * text. Any failure from replay is swallowed, so the text returned covers only the moves
     * applied before the failing one. Each move is followed by a space, so a non-empty result ends
     * with one.
     */
    public String getMovesInSanNotation() {
        try {
          synchronized (moveValidationSync) {
              if (!isMoveValidationInitialized()) {
                  initMoveValidation();
              } else {
                  playMoves();
              }
          }
        } catch (Exception x) {}
        return sanMoves.toString();
    }

    /**
     * Move index n starts at character 2n. For index 3 the slice is characters 6 to 8, which needs
     * an encoded length of at least 8, i.e. four moves. Negative indexes and indexes past the last
     * move throw.
     */
    public String getMoveAt(int index) {
        String encodedMoves = this.encodedMoves.get();
        int moveIndex = index*2;
        if (moveIndex < 0 || moveIndex > encodedMoves.length() - 2) {
            throw new IllegalArgumentException("Illegal index: " + index);
        }
        return Notation.live2coord(encodedMoves.substring(moveIndex, moveIndex + 2));
    }

    public String getLastMove() {
        String encodedMoves = this.encodedMoves.get();
        // Takes the final two characters and converts them to coordinate form; with fewer than two
        // characters there is no move and null is returned.
        return encodedMoves.length() >= 2 ? Notation.live2coord(encodedMoves.substring(encodedMoves.length() - 2, encodedMoves.length())) : null;
    }

    /**
     * White makes the odd-numbered moves, so an odd count means white moved last: a count of 3
     * gives 0, a count of 4 gives 1, and 0 moves gives -1.
     */
    protected int getLastMoveMakerIndex() {
        int moveCount = this.moveCount.get();
        if (moveCount > 0) {
            return moveCount % 2 != 0 ? 0 : 1;
        }
        return -1;
    }

    public UserImpl getLastMoveMaker() {
        int lastMoveMakerIndex = getLastMoveMakerIndex();
        if (lastMoveMakerIndex >= 0) {
            return players.get(lastMoveMakerIndex);
        }
        return null;
    }

    public boolean isLastMoveWhite() {
        return getLastMoveMakerIndex() == 0;
    }

    public boolean isLastMoveBlack() {
        return getLastMoveMakerIndex() == 1;
    }

    /**
     * The side to move is the count modulo 2: after 4 moves white (index 0) is to move, after 5
     * black. A non-player username throws instead of returning false.
     */
    public boolean isMoveOf(String username) {
        int playerIndex = getPlayerIndex(username);
        int currentMoveMakerIndex = moveCount.get() % 2;
        return playerIndex == currentMoveMakerIndex;
    }

    public boolean isMoveValidationEnabled() {
        return moveValidationEnabled;
    }

    public void setMoveValidationEnabled(boolean moveValidationEnabled) {
        this.moveValidationEnabled = moveValidationEnabled;
    }

    /**
     * Returns true without checking when validation is disabled. Moves longer than two characters
     * are taken as coordinate text and converted to the two-character form first. The local
     * position is built or brought up to the current move list before the move is checked against
     * it. Any decoding or rules exception counts as an illegal move instead of propagating.
     */
    public boolean isMoveValid(String move) {
        boolean rv = true;
        if (isMoveValidationEnabled()) {
            if (move.length() > 2) {
                move = Notation.coord2live(move);
            }
            synchronized (moveValidationSync) {
                if (!isMoveValidationInitialized()) {
                    initMoveValidation();
                } else {
                    playMoves();
                }
                try {
                    GameMove gameMove = StandardChessMoveEncoder.decodeMove(move, gameSetup);
                    rv = gameRules.isMoveLegal(gameMove, gameSetup);
                } catch (Exception x) {
                    rv = false;
                }
            }
        }
        return rv;
    }

    /**
     * Appends the sent move with a single compare-and-set. If another thread changed the move
     * string between the read and the swap, no retry is made; a ConcurrentModificationException is
     * thrown and the counter, clocks and resend task are left untouched. On success the counter is
     * advanced before the clocks are updated. The new resend task replaces the old one, and the
     * old one is cancelled so that only one task resends at a time.
     */
    public void notifyLastMoveSent(String newMove, TimerTask moveResendingTask) {
        String oldMoves = encodedMoves.get();
        if (encodedMoves.compareAndSet(oldMoves, oldMoves + newMove)) {
            moveCount.incrementAndGet();
            
            clockManager.updateOnMoveSent();
            TimerTask oldTask = this.moveResendingTask.getAndSet(moveResendingTask);
            if (oldTask != null) {
                oldTask.cancel();
            }
        } else {
            throw new ConcurrentModificationException("Game moves updated concurrently");
        }
    }

    public User getObserver() {
        return observer;
    }

    public void setObserver(User observer) {
        this.observer = observer;
    }

    public boolean isTopObserved() {
        return topObserved;
    }

    public void setTopObserved(boolean topObserved) {
        this.topObserved = topObserved;
    }

    /**
     * Applies a server snapshot field by field, where a null field means no change for that field.
     * Ratings, rating changes, possible rating changes and the game over and code messages are not
     * touched here and only change through their setters.
     */
    public void update(GameState gameState, boolean updateClockForcibly) {
        Assert.assertTrue(this.id.equals(gameState.gameId));
       
        if (gameState.tournamentId != null) {
            setTournamentId(gameState.tournamentId);
        }
        if (gameState.gameStatus != null) {
            setGameStatus(gameState.gameStatus);
        }
        if (gameState.gameAge != null) {
            setGameAge(gameState.gameAge);
        }
        if (gameState.aborterUsername != null) {
            setAborterUsername(gameState.aborterUsername);
        }
        if (gameState.players != null) {
            // The snapshot's player list must match in size and in username at each position, so a
            // swapped order fails the assertion instead of merging one player's data into the
            // other.
            Assert.assertTrue(players.size() == gameState.players.size());

            for (int i=0; i<players.size(); i++) {
                UserImpl player = players.get(i);
                UserImpl gsPlayer = gameState.players.get(i);
                Assert.assertTrue(player.getUsername().equals(gsPlayer.getUsername()));

                player.update(gsPlayer);
            }
        }
        if (gameState.abortables != null) {
            setAbortables(gameState.abortables);
        }
        if (gameState.draws != null) {
            setDrawOffers(gameState.draws);
        }
        if (gameState.results != null) {
            setResults(gameState.results);
        }
        if (gameState.grudgeMatchScores != null) {
            setGrudgeMatchScores(gameState.grudgeMatchScores);
        }
        if (gameState.tournamentScores != null) {
            setTournamentScores(gameState.tournamentScores);
        }
        if (gameState.toggleRates != null) {
            setToggleRates(gameState.toggleRates);
        }
        // Moves are replaced only when a non-negative count and a move string arrive together,
        // keeping the counter and the string consistent with each other.
        if (gameState.moveCount != null && gameState.moveCount >= 0 && gameState.moves != null) {
            TimerTask task = moveResendingTask.get();
            if (task != null) {
                // server caught up with the sent move: stop resending, otherwise resend now
                if (gameState.moveCount >= moveCount.get()) {
                    task.cancel();
                } else {
                    task.run();
                }
            }
            // The server's move string and count replace local ones outright. The local chess
            // position is not touched here; it is caught up on the next validation or SAN request.
            encodedMoves.set(gameState.moves);
            moveCount.set(gameState.moveCount);
        }
        if (gameState.clocks != null) {
            // Clock handling runs last, after status, players and moves from the same snapshot are
            // already stored.
            clockManager.updateOnServerMessage(gameState, updateClockForcibly);
        }
    }

    public void adjustClock(String username, long newClockValue) {
        clockManager.adjustClock(username, newClockValue);
    }

    /**
     * The string includes derived values (clocks, game over flag, move list), so building it reads
     * the clock manager and the per-player lists.
     */
    public String toString() {
        StringBuilder rv = new StringBuilder(getClass().getSimpleName());
        rv.append("{id=").append(id);
        rv.append(", tournamentId=").append(tournamentId);
        rv.append(", gameType=").append(gameType);
        rv.append(", gameTimeConfig=").append(gameTimeConfig);
        rv.append(", rated=").append(rated);
        rv.append(", usclGame=").append(usclGame);
        rv.append(", gameStatus=").append(gameStatus);
        rv.append(", isGameOver=").append(isGameOver());
        rv.append(", gameAge=").append(gameAge);
        rv.append(", aborterUsername=").append(aborterUsername);
        rv.append(", gameOverMessage=").append(gameOverMessage);
        rv.append(", codeMessage=").append(codeMessage);
        rv.append(", players=").append(UserImpl.toShortString(getPlayers()));
        rv.append(", abortables=").append(getAbortables());
        rv.append(", clocks=").append(getClocks());
        rv.append(", actualClocks=").append(getActualClocks());
        rv.append(", actualClocksMs=").append(getActualClocksMs());
        rv.append(", drawOffers=").append(getDrawOffers());
        rv.append(", results=").append(getResults());
        rv.append(", ratings=").append(getRatings());
        rv.append(", ratingChanges=").append(getRatingChanges());
        rv.append(", possibleRatingChanges=").append(getPossibleRatingChanges());
        rv.append(", grudgeMatchScores=").append(getGrudgeMatchScores());
        rv.append(", tournamentScores=").append(getTournamentScores());
        rv.append(", toggleRates=").append(getToggleRates());
        rv.append(", moveValidationEnabled=").append(moveValidationEnabled);
        rv.append(", moveCount=").append(moveCount);
        rv.append(", encodedMoves=").append(encodedMoves);
        rv.append(", acceptedMoves=").append(acceptedMoves);
        rv.append(", movesAsString=").append(getMovesAsString(" "));
        rv.append(", sanMoves=").append(sanMoves);
        rv.append(", observer=").append(observer != null ? observer.getUsername() : null);
        rv.append(", topObserved=").append(topObserved);
        rv.append("}");
        return rv.toString();
    }

    public String toShortString() {
        StringBuilder rv = new StringBuilder(getClass().getSimpleName());
        rv.append("{id=").append(id);
        rv.append(", gameType=").append(gameType);
        rv.append(", gameTimeClass=").append(gameTimeConfig != null ? gameTimeConfig.getGameTimeClass() : null);
        rv.append(", rated=").append(rated);
        rv.append(", gameStatus=").append(gameStatus);
        rv.append(", isGameOver=").append(isGameOver());
        rv.append(", players=").append(UserImpl.toShortString(getPlayers()));
        rv.append(", clocks=").append(getClocks());
        rv.append(", actualClocks=").append(getActualClocks());
        rv.append(", drawOffers=").append(getDrawOffers());
        rv.append(", results=").append(getResults());
        rv.append(", ratings=").append(getRatings());
        rv.append(", ratingChanges=").append(getRatingChanges());
        rv.append(", moveCount=").append(moveCount);
        rv.append(", encodedMoves=").append(encodedMoves);
        rv.append("}");
        return rv.toString();
    }

    /**
     * Identity is the game id alone; other fields, including players and status, are ignored.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GameImpl game = (GameImpl)o;

        return id.equals(game.id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Validation counts as ready only when the rules, the position and the record of applied moves
     * all exist; they are created together in initMoveValidation.
     */
    protected boolean isMoveValidationInitialized() {
        synchronized (moveValidationSync) {
            return gameRules != null && gameSetup != null && acceptedMoves != null;
        }
    }

    /**
     * Starts a new position from the rules' default setup, with empty applied-move and SAN
     * buffers. The notation generator is bound to that same position object. The whole current
     * move list is then replayed, and on an illegal move the fields stay set with the moves before
     * it applied.
     */
    protected void initMoveValidation() {
        synchronized (moveValidationSync) {
            gameRules = ChessRules.getInstance();
            gameSetup = gameRules.createDefaultGameSetup();
            acceptedMoves = new StringBuilder();
            sanMoves = new StringBuilder();
            moveNotationGenerator = new StandardAlgebraicNotationGenerator(gameSetup, ChessRules.getInstance());

            playMoves();
        }
    }

    /**
     * Applies only the encoded moves beyond acceptedMoves, so repeated calls cost nothing when
     * nothing is new. For example, with 4 accepted characters and an 8-character move string, the
     * last 4 characters are played as two moves. Only the lengths of the two strings are compared.
     */
    protected void playMoves() {
        synchronized (moveValidationSync) {
            if (isMoveValidationInitialized()) {
                String encodedMoves = this.encodedMoves.get();
                if (encodedMoves.length() > acceptedMoves.length()) {
                    // replay only the moves not yet applied to the local setup
                    String movesToPlay = encodedMoves.substring(acceptedMoves.length());
                    int i = 0;
                    while (i < movesToPlay.length()) {
                        String move = null;
                        boolean legal = false;
                        Exception exception = null;

                        try {
                            move =  movesToPlay.substring(i, i + 2);
                            GameMove gameMove = StandardChessMoveEncoder.decodeMove(move, gameSetup);
                            legal = gameRules.isMoveLegal(gameMove, gameSetup);
                            if (legal) {
                                // SAN is produced before makeMove because the generator reads the
                                // shared gameSetup and must see the position in which the move is
                                // played.
                                sanMoves.append(moveNotationGenerator.getMoveNotation(gameMove)).append(" ");
                                gameRules.makeMove(gameMove, gameSetup);
                                // Recorded only after the move is applied, so acceptedMoves always
                                // matches what gameSetup has played.
                                acceptedMoves.append(move);
                            }
                        } catch (Exception x) {
                            exception = x;
                        }

                        // Stops at the first illegal or failing move by throwing
                        // IllegalStateException. Moves applied earlier in this call stay applied,
                        // so the next call resumes at the failing move.
                        if (legal && exception == null) {
                            i += 2;
                        } else {
                            String msg = "Illegal move: gameId=" + id + ", moveCount=" + moveCount + ", move=" + move + ", moves=" + encodedMoves;
                            if (exception != null) {
                                throw new IllegalStateException(msg, exception);
                            } else {
                                throw new IllegalStateException(msg);
                            }
                        }
                    }
                }
            }
        }
    }
}
