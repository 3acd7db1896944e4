package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Callback for game updates, results, archives, clock adjustments and analysis requests.
 */
public interface GameListener {

    void onGameArchiveReceived(final User user, final Collection<? extends Game> games);

    void onGameReset(final Game game);

    void onGameUpdated(final Game game);

    void onGameOver(final Game game);

    /**
     * Reports the player whose clock was set or adjusted, the new value or the adjustment that was
     * asked for, and the resulting clock.
     */
    void onGameClockAdjusted(final Game game,
                             final User player,
                             final Integer newClockValue,
                             final Integer clockAdjustment,
                             final Integer resultClock);

    void onGameComputerAnalysisRequested(final Long gameId,
                                         boolean succeeded,
                                         final String error);

}
