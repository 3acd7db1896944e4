/*
 * Read-only view of a tournament. It covers the settings (time control, player and rating bounds,
 * rounds, rated and titled flags) and the live state (status, current round, players by name,
 * standings, games and trophy URLs).
 */
package com.dorvolio.live.client;

import java.util.Date;
import java.util.List;

import com.dorvolio.live.util.GameTimeConfig;

/**
 * A tournament, as scheduled by a user or received from the server.
 */
public interface Tournament {

    Long getId();

    String getTitle();

    Date getStartTime();

    GameTimeConfig getTimeConfig();

    Integer getRequiredMembershipLevel();

    Integer getMaxPlayers();

    Integer getTotalRounds();

    Boolean getRated();

    Boolean getTitled();

    Integer getMinPlayers();

    Integer getMinRating();

    Integer getMaxRating();

    User getOwner();

    TournamentStatus getStatus();

    List<String> getPlayers();

    Date getServerTime();

    Integer getCurrentRound();

    List<String> getTrophyUrls();

    List<? extends TournamentUserStanding> getStandings();

    List<? extends TournamentGame> getGames();

}
