package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Callback for a page of the list of games in progress.
 */
public interface GameListListener extends PaginationInfoListener {

    /**
     * Extends PaginationInfoListener, so it also takes pagination answers.
     */
    void onGameListReceived(final SubscriptionId subscriptionId, final Collection<? extends Game> games, final Integer total);

    void onGameItemAdded(final SubscriptionId subscriptionId, final Game game);

    /**
     * Removal carries only the game id.
     */
    void onGameItemRemoved(final SubscriptionId subscriptionId, final Long gameId);

}
