package com.dorvolio.live.client.impl.lags;

import com.dorvolio.live.tools.Assert;
import com.dorvolio.live.util.Period;

/**
 * <code>Lag</code> implementation for connection lags.
 */
public class ConnectionLag extends Lag {

	// Private members.

	private final String authKey;

	// Public methods.

	/**
	 * Creates new lag instance.
	 * @param authKey authentication key to associate
	 * @param lagPeriod related lag period
	 */
	public ConnectionLag(String authKey, Period lagPeriod) {
		super(lagPeriod);
		// A lag without an auth key is rejected. The key is stored as given, with no format check.
		Assert.assertNotNull(authKey);
		this.authKey = authKey;
	}

	/**
	 * Returns authentication key to associate.
	 * @return authentication key to associate.
	 */
	public String getAuthKey() {
		return authKey;
	}

}
