/*
 * Callbacks for the session lifecycle: connect, failure, loss, restore and re-establishment, plus
 * kicks, protocol mismatches, settings changes and lag reports. Each callback passes the user the
 * session belongs to.
 */
package com.dorvolio.live.client;

public interface ConnectionListener {

    /**
     * The only callback in this interface that passes ServerStats.
     */
    void onConnectionEstablished(final User user,
                                 final UserSettings userSettings,
                                 final ServerStats stats);

    /**
     * Failure and loss both carry optional failure details alongside the cause.
     */
    void onConnectionFailure(final User user,
                             final String message,
                             final FailureDetails details,
                             final Throwable cause);

    void onConnectionLost(final User user,
                          final String message,
                          final FailureDetails details,
                          final Throwable cause);

    void onConnectionRestored(final User user);

    void onConnectionReestablished(final User user);

    void onPublishFailed(final User user,
                         final Throwable cancellation);

    void onSettingsChanged(final User user,
                           final UserSettings settings);

    void onOtherClientEntered(final User user);

    /**
     * The kick details match the admin message ones: a message, a target username and a duration.
     */
    void onKicked(final User user,
                  final String msg,
                  final String targetUsername,
                  final Long duration);

    /**
     * Reports the server's protocol version and the one this client speaks.
     */
    void onObsoleteProtocolVersion(final User user,
                                   final String serverProtocolVersion,
                                   final String clientProtocolVersion);

    /**
     * Counterpart of LiveChessClient.queryLagInfo; the lag arrives as a Long.
     */
    void onLagInfoReceived(final User user,
                           final Long lag);

}
