package com.dorvolio.live.client.impl.lags;

import com.dorvolio.live.tools.Assert;
import com.dorvolio.live.util.Period;

/**
 * <code>Lag</code> implementation for move message lags.
 */
public class MoveLag extends Lag {

	// Private members.

	private final String playerUsername;
	private final Long gameId;
	private final String move;
	/**
	 * Kept boxed, but the constructor refuses null, so getSeq never returns null.
	 */
	private final Integer seq;

	// Public methods.

	/**
	 * Creates new lag instance with specified parameters.
	 * @param playerUsername player <code>username</code> who made the move
	 * @param gameId related live game id
	 * @param move made move
	 * @param seq move sequence number
	 * @param lagPeriod related lag period
	 */
	public MoveLag(String playerUsername, Long gameId, String move, Integer seq, Period lagPeriod) {
		super(lagPeriod);
		// All four values are required. The move text and sequence number are stored as given,
		// with no format or range check.
		Assert.assertNotNull(playerUsername);
		Assert.assertNotNull(gameId);
		Assert.assertNotNull(move);
		Assert.assertNotNull(seq);
		this.playerUsername = playerUsername;
		this.gameId = gameId;
		this.move = move;
		this.seq = seq;
	}

	/**
	 * Returns player <code>username</code> who made the move.
	 * @return player <code>username</code> who made the move
	 */
	public String getPlayerUsername() {
		return playerUsername;
	}

	/**
	 * Returns related live game id.
	 * @return related live game id
	 */
	public Long getGameId() {
		return gameId;
	}

	/**
	 * Returns move of the interest.
	 * @return move of the interest
	 */
	public String getMove() {
		return move;
	}

	/**
	 * Returns move sequence number.
	 * @return move sequence number
	 */
	public Integer getSeq() {
		return seq;
	}

}
