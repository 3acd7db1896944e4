package com.dorvolio.live.client;

/**
 * Base of the paged list listeners: the answer to a pagination info request.
 */
public interface PaginationInfoListener {

    /**
     * Tells the page on which the names starting with the requested text begin, and the total.
     */
    void onPaginationInfoReceived(final SubscriptionId subscriptionId,
                                  final String startsWith,
                                  final Integer page,
                                  final Integer total);

}
