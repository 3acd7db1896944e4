package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Callback for a page of the list of users online.
 */
public interface UserListListener extends PaginationInfoListener {

    void onUserListReceived(final SubscriptionId subscriptionId, final Collection<? extends User> users, final Integer total);

    void onUserItemAdded(final SubscriptionId subscriptionId, final User user);

    /**
     * Removal names the user only by username, not by an id.
     */
    void onUserItemRemoved(final SubscriptionId subscriptionId, final String username);

}
