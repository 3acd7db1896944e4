package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Game;
import com.dorvolio.live.rules.GameResult;
import com.dorvolio.live.tools.Assert;

import java.util.List;

/**
 * Summary representation of a game state received from the server.
 */
public class GameState {
    /** See {@link GameImpl#getId()}. */
    public final Long gameId;
    /** Tournament id. */
    public final Long tournamentId;
    /** See {@link GameImpl#getGameStatus()}. */
    public final Game.GameStatus gameStatus;
    /** Game age. */
    public final Long gameAge;
    /** Username of the user who aborted the game. */
    public final String aborterUsername;
    /** See {@link GameImpl#getWhitePlayer()} and {@link GameImpl#getBlackPlayer()}. */
    public final List<UserImpl> players;
    /** Abort flags of the players. */
    public final List<Boolean> abortables;
    /** Server clock values of white and black, in 10ths of a second. */
    public final List<Long> clocks;
    /** Draw offers of the players. */
    public final List<Boolean> draws;
    /** Results of white and black. */
    public final List<GameResult> results;
    /** Grudge match scores of white and black. */
    public final List<Double> grudgeMatchScores;
    /** Tournament scores of white and black. */
    public final List<Double> tournamentScores;
    /** Toggle rates. */
    public final List<Integer> toggleRates;
    /** See {@link GameImpl#getMoveCount()}. */
    public final Integer moveCount;
    /** All game moves. */
    public final String moves;

    /**
     * Creates game state.
     *
     * @param gameId            game id
     * @param tournamentId      tournament id
     * @param gameStatus        game status
     * @param gameAge           game age
     * @param aborterUsername   aborter username
     * @param players           players
     * @param abortables        abortables
     * @param clocks            clocks
     * @param draws             draw offers
     * @param results           results
     * @param grudgeMatchScores grudge match scores
     * @param tournamentScores  tournament scores
     * @param toggleRates       toggle rates
     * @param moveCount         last move count
     * @param moves             all game moves
     */
    public GameState(Long gameId, Long tournamentId, Game.GameStatus gameStatus,
                     Long gameAge, String aborterUsername,
                     List<UserImpl> players, List<Boolean> abortables, List<Long> clocks, List<Boolean> draws, List<GameResult> results,
                     List<Double> grudgeMatchScores, List<Double> tournamentScores, List<Integer> toggleRates,
                     Integer moveCount, String moves) {
        // Only the game id is required; every other field may be null, and anyone reading those
        // fields must check for it.
        Assert.assertNotNull(gameId);

        this.gameId = gameId;
        this.tournamentId = tournamentId;
        this.gameStatus = gameStatus;
        this.gameAge = gameAge;
        this.aborterUsername = aborterUsername;
        this.players = players;
        this.abortables = abortables;
        // The lists are stored by reference, not copied; callers index into them expecting white
        // first, then black.
        this.clocks = clocks;
        this.draws = draws;
        this.results = results;
        this.grudgeMatchScores = grudgeMatchScores;
        this.tournamentScores = tournamentScores;
        this.toggleRates = toggleRates;
        // The move count is boxed, and ClockManager unboxes it with modulo, so a null value there
        // throws.
        this.moveCount = moveCount;
        this.moves = moves;
    }

    @Override
    public String toString() {
        StringBuilder rv = new StringBuilder(getClass().getSimpleName());
        rv.append("{");
        rv.append("gameId=").append(gameId);
        rv.append(", tournamentId=").append(tournamentId);
        rv.append(", gameStatus=").append(gameStatus);
        rv.append(", gameAge=").append(gameAge);
        rv.append(", aborterUsername=").append(aborterUsername);
        rv.append(", players=").append(UserImpl.toShortString(players));
        rv.append(", abortables=").append(abortables);
        rv.append(", clocks=").append(clocks);
        rv.append(", draws=").append(draws);
        rv.append(", results=").append(results);
        rv.append(", grudgeMatchScores=").append(grudgeMatchScores);
        rv.append(", tournamentScores=").append(tournamentScores);
        rv.append(", toggleRates=").append(toggleRates);
        rv.append(", moveCount=").append(moveCount);
        rv.append(", moves=").append(moves);
        rv.append("}");

        return rv.toString();
    }
}
