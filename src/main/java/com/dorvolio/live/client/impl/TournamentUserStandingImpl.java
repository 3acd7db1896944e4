/*
 * Immutable record of one player's place in one tournament, set once in the constructor and read
 * through getters. Every field is a wrapper type, so callers must check each getter for null
 * before unboxing.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.TournamentUserStanding;
import com.dorvolio.live.client.User;

/**
 * A player's standing in a tournament; any value may be missing (null).
 */
public class TournamentUserStandingImpl implements TournamentUserStanding {

	private final Long tournamentId;
	private final User user;
	/**
	 * Start place and current place are separate values, so a player's position at the start can
	 * be compared with the present one.
	 */
	private final Integer startPlace;
	private final Integer place;
	/**
	 * Scores are Float, so fractional points are kept as sent.
	 */
	private final Float score;
	private final Float opponentScore;
	private final Integer rating;

	public TournamentUserStandingImpl(Long tournamentId, User user, Integer startPlace, Integer place,
	                                  Float score, Float opponentScore, Integer rating) {
		this.tournamentId = tournamentId;
		this.user = user;
		this.startPlace = startPlace;
		this.place = place;
		this.score = score;
		this.opponentScore = opponentScore;
		this.rating = rating;
	}

	public Long getTournamentId() {
		return tournamentId;
	}

	public User getUser() {
		return user;
	}

	public Integer getStartPlace() {
		return startPlace;
	}

	public Integer getPlace() {
		return place;
	}

	public Float getScore() {
		return score;
	}

	public Float getOpponentScore() {
		return opponentScore;
	}

	public Integer getRating() {
		return rating;
	}

}
