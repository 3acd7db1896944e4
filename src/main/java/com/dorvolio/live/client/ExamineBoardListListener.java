package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Callback for a page of the list of open examine boards.
 */
public interface ExamineBoardListListener extends PaginationInfoListener {

    /**
     * Extends PaginationInfoListener, so one listener also gets the pagination answers for the
     * same subscription.
     */
    void onExamineBoardListReceived(final SubscriptionId subscriptionId, final Collection<? extends ExamineBoard> boards, final Integer total);

    void onExamineBoardItemAdded(final SubscriptionId subscriptionId, final ExamineBoard board);

    /**
     * Removal carries only the board id.
     */
    void onExamineBoardItemRemoved(final SubscriptionId subscriptionId, final Long boardId);

}
