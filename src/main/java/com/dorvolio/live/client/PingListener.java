package com.dorvolio.live.client;

/**
 * Callback for HTTP and live-connection pings, with the lag in milliseconds.
 */
public interface PingListener {

    /**
     * An HTTP ping may fail with a message. A live-connection ping reports only its lag.
     */
    void onHttpPinged(final long lag);

    void onHttpPingError(final String message);

    void onCometdPinged(final long lag);

}
