package com.dorvolio.live.client.impl.lags;

import com.dorvolio.live.util.Period;

/**
 * <code>Lag</code> implementation for ping/pong requests.
 */
public class PingLag extends Lag {

	// Public methods.

	/**
	 * Creates new lag instance.
	 * @param lagPeriod related lag period
	 */
	public PingLag(Period lagPeriod) {
		// Carries only the period, which Lag requires to be non-null.
		super(lagPeriod);
	}

}
