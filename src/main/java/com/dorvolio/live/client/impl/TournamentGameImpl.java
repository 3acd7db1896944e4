/*
 * Immutable record linking a game id to its tournament, with the players' standings and the
 * results as the parser produced them; both lists are stored as passed, not copied.
 */
package com.dorvolio.live.client.impl;

import java.util.List;

import com.dorvolio.live.client.TournamentGame;

/**
 * A game of a tournament.
 */
public class TournamentGameImpl implements TournamentGame {

	private final Long tournamentId;
	private final Long gameId;
	private final List<TournamentUserStandingImpl> players;
	/**
	 * Kept as plain strings; nothing here ties their order to the players list.
	 */
	private final List<String> results;

	public TournamentGameImpl(Long tournamentId, Long gameId, List<TournamentUserStandingImpl> players, List<String> results) {
		this.tournamentId = tournamentId;
		this.gameId = gameId;
		this.players = players;
		this.results = results;
	}

	public Long getTournamentId() {
		return tournamentId;
	}

	public Long getGameId() {
		return gameId;
	}

	public List<TournamentUserStandingImpl> getPlayers() {
		return players;
	}

	public List<String> getResults() {
		return results;
	}

}
