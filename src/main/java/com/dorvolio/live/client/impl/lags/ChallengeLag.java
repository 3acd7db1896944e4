package com.dorvolio.live.client.impl.lags;

import com.dorvolio.live.tools.Assert;
import com.dorvolio.live.util.Period;

/**
 * <code>Lag</code> implementation to wrap lagged challenge message.
 */
public class ChallengeLag extends Lag {

	// Private members.

	private final String fromUsername;
	private final int baseTime;
	private final int timeIncrement;

	// Public methods.

	/**
	 * Creates new lag instance with specified parameters.
	 * @param fromUsername challenger <code>username</code>
	 * @param baseTime base time of the game
	 * @param timeIncrement the increment value the time clock increments each move
	 * @param lagPeriod related lag period
	 */
	public ChallengeLag(String fromUsername, int baseTime, int timeIncrement, Period lagPeriod) {
		// The base constructor checks the period before the username is checked, so a null period
		// is reported first.
		super(lagPeriod);
		// Only the username is required. The time values are primitives, and any int, including
		// zero or negative, is stored unchanged.
		Assert.assertNotNull(fromUsername);
		this.fromUsername = fromUsername;
		this.baseTime = baseTime;
		this.timeIncrement = timeIncrement;
	}

	/**
	 * Returns challenger <code>username</code>.
	 * @return challenger <code>username</code>
	 */
	public String getFromUsername() {
		return fromUsername;
	}

	/**
	 * Returns challenge base time.
	 * @return challenge base time
	 */
	public int getBaseTime() {
		return baseTime;
	}

	/**
	 * Returns challenge time increment value, i.e. the increment value the time clock increments each move.
	 * @return challenge time increment value
	 */
	public int getTimeIncrement() {
		return timeIncrement;
	}

}
