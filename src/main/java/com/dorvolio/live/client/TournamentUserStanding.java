package com.dorvolio.live.client;

/**
 * A player's standing in a tournament.
 */
public interface TournamentUserStanding {

    Long getTournamentId();

    User getUser();

    Integer getStartPlace();

    Integer getPlace();

    /**
     * Float allows fractional scores such as 1.5, and allows null.
     */
    Float getScore();

    Float getOpponentScore();

    Integer getRating();

}
