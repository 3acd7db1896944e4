/*
 * Callbacks for the four outcomes of a bughouse partnership request (made, cancelled, accepted or
 * declined), each passing the requesting user and the requested user.
 */
package com.dorvolio.live.client;

public interface BughouseListener {

    void onBughousePairRequested(final User requester,
                                 final User requested);

    void onBughousePairRequestCanceled(final User requester,
                                       final User requested);

    void onBughousePairRequestAccepted(final User requester,
                                       final User requested);

    void onBughousePairRequestDeclined(final User requester,
                                       final User requested);

}
