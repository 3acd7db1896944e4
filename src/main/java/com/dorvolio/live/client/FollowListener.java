package com.dorvolio.live.client;

import java.util.List;

/**
 * Callback for follow confirmations and the list of followed users.
 */
public interface FollowListener {

    /**
     * success is a Boolean object and so may be null.
     */
    void onFollowConfirmed(final String username, final Boolean success);

    void onUnfollowConfirmed(final String username, final Boolean success);

    void onFollowedUserListReceived(final List<? extends User> users);

}
