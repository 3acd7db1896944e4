package com.dorvolio.live.client.impl.lags;

import com.dorvolio.live.tools.Assert;
import com.dorvolio.live.util.Period;

import java.util.Set;

/**
 * <code>Lag</code> implementation for game start lags.
 */
public class GameStartLag extends Lag {

	// Private members.

	private final Set<String> playerUsernames;

	// Public methods.

	/**
	 * Creates new lag instance.
	 * @param playerUsernames players usernames to wait for
	 * @param lagPeriod related lag period
	 */
	public GameStartLag(Set<String> playerUsernames, Period lagPeriod) {
		super(lagPeriod);
		Assert.assertNotNull(playerUsernames);
		// The set is kept by reference, not copied, so later changes by the caller show through
		// getPlayerUsernames. An empty set is accepted.
		this.playerUsernames = playerUsernames;
	}

	/**
	 * Returns players usernames to wait for.
	 * @return players usernames to wait for
	 */
	public Set<String> getPlayerUsernames() {
		return playerUsernames;
	}

}
