package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Game;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages game chess clocks.
 * <p/>
 * Instance of this class is created for each game.
 * <p/>
 * There is clock class for white and black pieces.
 *
 * @see Game
 * @see Clock
 */
public class ClockManager {
    private final GameImpl game;
    private final ClockImpl whiteClock;
    private final ClockImpl blackClock;

    /**
     * Creates new clock manager instance for user and game.
     *
     * @param game            game
     * @param currentUsername username of the current user
     */
    public ClockManager(GameImpl game, String currentUsername) {
        this.game = game;
        this.whiteClock = new ClockImpl(game, true, currentUsername);
        this.blackClock = new ClockImpl(game, false, currentUsername);
    }

    /**
     * Returns associated game.
     *
     * @return game
     */
    public GameImpl getGame() {
        return game;
    }

    /**
     * Returns list of chess clocks received with a server message.
     * <p/>
     * It is expressed in 10ths of a second.
     * It is not the actual current game clock value (clock decreases constantly).
     * But it is updated in the moment of receiving a game state change.
     *
     * @return list of chess clocks received with a server message in 10ths of a second
     */
    public synchronized List<Long> getServerClockValues() {
        List<Long> rv = new ArrayList<Long>();
        rv.add(whiteClock.getServerValue());
        rv.add(blackClock.getServerValue());
        return rv;
    }

    /**
     * Returns list of the current actual chess clock values.
     *
     * @return list of the current actual chess clock values in 10ths of a second
     */
    public synchronized List<Long> getActualClockValues() {
        List<Long> rv = new ArrayList<Long>();
        rv.add(whiteClock.getActualValue());
        rv.add(blackClock.getActualValue());
        return rv;
    }

    /**
     * Returns list of the current actual chess clock values in ms.
     *
     * @return list of the current actual chess clock values in ms
     */
    public synchronized List<Long> getActualClockValuesMs() {
        List<Long> rv = new ArrayList<Long>();
        rv.add(whiteClock.getActualValueMs());
        rv.add(blackClock.getActualValueMs());
        return rv;
    }

    /**
     * Updates clocks from server message.
     *
     * @param gameState       game state update received from the server
     * @param updateForcibly true to reset clocks to the server values, false to switch clocks in accord with some rules
     */
    public synchronized void updateOnServerMessage(GameState gameState, boolean updateForcibly) {
        // An odd move count means white made the last move, so black's clock runs. Neither clock
        // runs unless the game is in progress.
        boolean lastMoveIsWhite = gameState.moveCount % 2 == 1;
        boolean whiteRunning = gameState.gameStatus == Game.GameStatus.InProgress && !lastMoveIsWhite;
        boolean blackRunning = gameState.gameStatus == Game.GameStatus.InProgress && lastMoveIsWhite;
        // The server list is expected to hold white at index 0 and black at index 1.
        long newWhiteServerValue = gameState.clocks.get(0);
        long newBlackServerValue = gameState.clocks.get(1);

        // A forced update takes the server values directly and skips the lag rules that
        // switchClock applies.
        if (updateForcibly) {
            whiteClock.resetClock(whiteRunning, newWhiteServerValue);
            blackClock.resetClock(blackRunning, newBlackServerValue);
        } else {
            whiteClock.switchClock(whiteRunning, newWhiteServerValue);
            blackClock.switchClock(blackRunning, newBlackServerValue);
        }
    }

    /**
     * Updates clocks on a move send (it is called after the move to the server were made).
     */
    public synchronized void updateOnMoveSent() {
        boolean lastMoveIsWhite = game.getMoveCount() % 2 == 1;
        boolean whiteRunning = game.getGameStatus() == Game.GameStatus.InProgress && !lastMoveIsWhite;
        boolean blackRunning = game.getGameStatus() == Game.GameStatus.InProgress && lastMoveIsWhite;

        // always switch clocks on move send, keeping the current server values
        whiteClock.switchClock(whiteRunning, whiteClock.getServerValue());
        blackClock.switchClock(blackRunning, blackClock.getServerValue());
    }

    /**
     * Adjusts clock of player to new value.
     *
     * @param username        player's username
     * @param newClockValue value of the clock in 10ths of a second
     */
    public synchronized void adjustClock(String username, long newClockValue) {
        // Any index other than 0 is treated as black, including a username that is not a player.
        if (game.getPlayerIndex(username) == 0) {
            whiteClock.resetClock(newClockValue);
        } else {
            blackClock.resetClock(newClockValue);
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder rv = new StringBuilder("Game Clock Info: gameId=" + game.getId()).append(':');
        rv.append("\n  White: player=").append(game.getWhitePlayer().getUsername()).append(", clock=").append(whiteClock);
        rv.append("\n  Black: player=").append(game.getBlackPlayer().getUsername()).append(", clock=").append(blackClock);
        return rv.toString();
    }
}
