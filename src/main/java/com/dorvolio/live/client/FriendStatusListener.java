/*
 * Receives a friend's status and the friendship events between two users: a request, its
 * acceptance or decline, and a deletion.
 */
package com.dorvolio.live.client;

/**
 * Callback for friend statuses and friend requests.
 */
public interface FriendStatusListener {

    void onFriendStatusReceived(final User friend);

    void onFriendRequested(final User from, final User to);

    void onFriendDeleted(final User from, final User to);

    void onFriendRequestAccepted(final User from, final User to);

    void onFriendRequestDeclined(final User from, final User to);

}
