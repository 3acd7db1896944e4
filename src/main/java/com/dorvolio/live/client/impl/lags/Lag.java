package com.dorvolio.live.client.impl.lags;

import com.dorvolio.live.tools.Assert;
import com.dorvolio.live.util.Period;

/**
 * <code>Lag</code> is an abstract class that represents lag data.
 */
public abstract class Lag {

	// Private members.

	private final Period period;

	// Protected methods.

	/**
	 * Creates new lag instance with specified <code>Period</code>.
 	 * @param lagPeriod lagging period
	 */
	protected Lag(Period lagPeriod) {
		// Every subclass passes through here, so no lag can exist without a period.
		Assert.assertNotNull(lagPeriod);
		this.period = lagPeriod;
	}

	// Public methods.

	/**
	 * Returns lagging period.
	 * @return lagging period
	 */
	public Period getPeriod() {
		return period;
	}

}
