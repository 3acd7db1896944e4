/*
 * Read model of one two-player game as the client sees it, from setup and status through clocks,
 * draw offers, results, rating effects, scores and moves. Per-player data is offered twice: as a
 * list and as a lookup by username. The nested GameStatus enum maps each status to a lowercase
 * text form and back.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.rules.GameResult;
import com.dorvolio.live.util.GameRatingClass;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.GameType;

import java.util.List;

public interface Game {

    /**
     * Fixed at two, which matches the separate white and black player getters.
     */
    static final int PLAYER_COUNT = 2;
    /**
     * The default status is the first GameStatus constant.
     */
    static final GameStatus DEFAULT_GAME_STATUS = GameStatus.Init;

    public static enum GameStatus {
        Init("init"),
        Starting("starting"),
        InProgress("in_progress"),
        Finished("finished"),
        Inactivated("inactivated");

        /**
         * Lowercase text form of each status, with underscores, such as in_progress for
         * InProgress.
         */
        private String value;

        /**
         * Compares each constant's text without regard to case, so "IN_PROGRESS" resolves to
         * InProgress. Unmatched text returns null. Null input also returns null, because
         * equalsIgnoreCase(null) is false.
         */
        public static GameStatus getGameStatusFor(String value) {
            for (final GameStatus gameStatus : GameStatus.values()) {
                if (gameStatus.getValue().equalsIgnoreCase(value)) {
                    return gameStatus;
                }
            }

            return null;
        }

        private GameStatus(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    Long getId();

    Long getTournamentId();

    GameType getGameType();

    GameTimeConfig getGameTimeConfig();

    GameRatingClass getGameRatingClass();

    boolean isRated();

    boolean isUsclGame();

    GameStatus getGameStatus();

    boolean isGameOver();

    Long getGameAge();

    String getAborterUsername();

    String getGameOverMessage();

    String getCodeMessage();

    List<? extends User> getPlayers();

    boolean isPlayer(final String playerUsername);

    User getWhitePlayer();

    User getBlackPlayer();

    User getOpponentForPlayer(final String playerUsername);

    /**
     * Clocks come in three views: stored clocks, actual clocks and actual clocks in milliseconds.
     * Each view has a per-player lookup.
     */
    List<Long> getClocks();

    Long getClockForPlayer(final String playerUsername);

    List<Long> getActualClocks();

    Long getActualClockForPlayer(final String playerUsername);

    List<Long> getActualClocksMs();

    Long getActualClockForPlayerMs(final String playerUsername);

    boolean isAbortableByPlayer(final String playerUsername);

    // DRAW

    List<Boolean> getDrawOffers();

    boolean isDrawOfferedByPlayer(final String playerUsername);

    List<GameResult> getResults();

    GameResult getResultForPlayer(final String playerUsername);

    List<Integer> getRatings();

    Integer getRatingForPlayer(final String playerUsername);

    List<Integer> getRatingChanges();

    Integer getRatingChangeForPlayer(final String playerUsername);

    List<Integer> getPossibleRatingChanges();

    Integer getPossibleRatingChangeForPlayer(final String playerUsername);

    List<Double> getGrudgeMatchScores();

    Double getGrudgeMatchScoreForPlayer(final String playerUsername);

    List<Double> getTournamentScores();

    Double getTournamentScoreForPlayer(final String playerUsername);

    List<Integer> getToggleRates();

    Integer getToggleRateForPlayer(final String playerUsername);

    // MOVES
    Integer getMoveCount();

    /**
     * Besides this encoded form, moves are also offered as a list, as one string joined with a
     * chosen separator, as SAN text and as single entries by index.
     */
    String getEncodedMoves();

    List<String> getMoves();

    String getMovesAsString(final String splitWith);

    String getMovesInSanNotation();

    String getMoveAt(final int index);

    String getLastMove();

    User getLastMoveMaker();

    boolean isLastMoveWhite();

    boolean isLastMoveBlack();

    boolean isMoveOf(final String username);

    boolean isMoveValidationEnabled();

    boolean isMoveValid(final String move);

    User getObserver();

    boolean isTopObserved();

    String toShortString();

}
