package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Callback for a page of the list of open seeks.
 */
public interface SeekListListener extends PaginationInfoListener {

    void onSeekListReceived(final SubscriptionId subscriptionId, final Collection<? extends Challenge> seeks, final Integer total);

    /**
     * The seek is the second argument.
     */
    void onSeekItemAdded(final SubscriptionId subscriptionId, final Challenge seek);

    /**
     * Removal carries only the seek id.
     */
    void onSeekItemRemoved(final SubscriptionId subscriptionId, final Long seekId);

}
