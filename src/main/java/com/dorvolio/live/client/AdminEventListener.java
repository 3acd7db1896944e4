/*
 * Callbacks for moderation messages and for server shutdown or maintenance alerts, each naming the
 * user who sent them.
 */
package com.dorvolio.live.client;

public interface AdminEventListener {

    /**
     * The target username and the duration come with the message type, so a warning, mute, kick or
     * ban can name the user it applies to.
     */
    void onAdminMessageReceived(final User sender,
                                final User target,
                                final LiveChessClient.AdminMessageType messageType,
                                final String message,
                                final String targetUsername,
                                final Long duration);

    void onServerShutdownAlertReceived(final User sender,
                                       final String minutes);

    void onServerMaintenanceAlertReceived(final User sender,
                                          final String minutes);
}
