package com.dorvolio.live.client;

import java.util.List;

/**
 * A game of a tournament with its players' standings and results.
 */
public interface TournamentGame {

    Long getTournamentId();

    Long getGameId();

    /**
     * Players come as standings, not plain users.
     */
    List<? extends TournamentUserStanding> getPlayers();

    List<String> getResults();

}
