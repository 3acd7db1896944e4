package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Callback for a page of the list of public events.
 */
public interface PublicEventListListener extends PaginationInfoListener {

    void onPublicEventListReceived(final SubscriptionId subscriptionId, final Collection<? extends PublicEvent> events, final Integer total);

    void onPublicEventAdded(final SubscriptionId subscriptionId, final PublicEvent event);

    /**
     * eventId is a String, matching PublicEvent.getId.
     */
    void onPublicEventRemoved(final SubscriptionId subscriptionId, final String eventId);

}
