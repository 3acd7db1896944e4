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
     * Adjustments are reported for white and black separately, plus white's unadjusted value.
     */
    void onGameClockAdjusted(final Game game,
                             final User whiteUser,
                             final Integer whiteJustAdjusted,
                             final Integer blackJustAdjusted,
                             final Integer whiteNotAdjusted);

    void onGameComputerAnalysisRequested(final Long gameId,
                                         boolean succeeded,
                                         final String error);

}
