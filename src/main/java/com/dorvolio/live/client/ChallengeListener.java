/*
 * Receives challenge events: the full list, a new incoming challenge, and an acceptance, rejection
 * or cancellation, each given by challenge id with a user name and a code message.
 */
package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Callback for challenges and seeks sent to or by the user.
 */
public interface ChallengeListener {

    void onChallengeListReceived(final Collection<? extends Challenge> challenges);

    void onChallengeReceived(final Challenge challenge);

    void onChallengeAccepted(final Long challengeId, final String by, final String codeMessage);

    void onChallengeRejected(final Long challengeId, final String by, final String codeMessage);

    void onChallengeCancelled(final Long challengeId, final String by, final String codeMessage);

}
