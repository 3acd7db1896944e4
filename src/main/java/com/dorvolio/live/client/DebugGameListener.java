/*
 * Receives, per game, the publishing, republishing or cancelled republishing of a move or a
 * timeout. Move callbacks also carry the move count and the move text.
 */
package com.dorvolio.live.client;

/**
 * Callback for the publishing and republishing of moves and timeouts.
 */
public interface DebugGameListener {

    void onMovePublished(final Game game, final int moveCount, final String move);

    void onMoveRepublished(final Game game, final int moveCount, final String move);

    void onMoveRepublishCancelled(final Game game, final int moveCount, final String move);

    void onTimeoutPublished(final Game game);

    void onTimeoutRepublished(final Game game);

    void onTimeoutRepublishCancelled(final Game game);

}
