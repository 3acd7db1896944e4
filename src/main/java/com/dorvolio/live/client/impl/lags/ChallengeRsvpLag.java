package com.dorvolio.live.client.impl.lags;

import com.dorvolio.live.tools.Assert;
import com.dorvolio.live.util.Period;

/**
 * <code>Lag</code> implementation to wrap lagged challenge RSVP message.
 */
public class ChallengeRsvpLag extends Lag {

	// Private members.

	private final Long challengeId;
	private final String fromUsername;
	private final boolean rsvp;

	// Public methods.

	/**
	 * Creates new lag instance with specified parameters.
	 * @param challengeId challenge id
	 * @param fromUsername player <code>username</code> who sent the challenge response
	 * @param rsvp challenge response value (true - accepted / false - refused)
	 * @param lagPeriod related lag period
	 */
	public ChallengeRsvpLag(Long challengeId, String fromUsername, boolean rsvp, Period lagPeriod) {
		// Lag checks the period before any field here is set.
		super(lagPeriod);
		// Both the challenge id and the sender name must be non-null. The answer is a primitive
		// flag, so it can never be missing.
		Assert.assertNotNull(challengeId);
		Assert.assertNotNull(fromUsername);
		this.challengeId = challengeId;
		this.fromUsername = fromUsername;
		// True marks an accepted challenge and false a refused one.
		this.rsvp = rsvp;
	}

	/**
	 * Returns challenge id.
	 * @return challenge id
	 */
	public Long getChallengeId() {
		return challengeId;
	}

	/**
	 * Returns <code>username</code> of challenge response sender player.
	 * @return <code>username</code> of challenge response sender player
	 */
	public String getFromUsername() {
		return fromUsername;
	}

	/**
	 * Returns value of the related challenge response (true - accepted / false - refused).
	 * @return value of the related challenge response (true - accepted / false - refused)
	 */
	public boolean isRsvp() {
		return rsvp;
	}

}
