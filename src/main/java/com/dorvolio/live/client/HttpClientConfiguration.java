/*
 * Read-only settings for building the Jetty HttpClient: sharing of the client and its thread pool,
 * connector type, connections per address, idle timeout, pool thread count and daemon flag.
 */
package com.dorvolio.live.client;

import org.eclipse.jetty.client.HttpClient;

/**
 * Settings of the Jetty HttpClient that carries the connection.
 */
public interface HttpClientConfiguration {

    /**
     * Each choice carries Jetty's own connector constant, which toInt returns.
     */
    public static enum ConnectorType {
        CONNECTOR_SELECT_CHANNEL(HttpClient.CONNECTOR_SELECT_CHANNEL),
        CONNECTOR_SOCKET(HttpClient.CONNECTOR_SOCKET);

        private final int value;

        private ConnectorType(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    boolean isShared();

    ConnectorType getConnectorType();

    int getMaxConnectionsPerAddress();

    long getIdleTimeout();

    boolean isThreadPoolShared();

    int getThreadPoolMaxThreads();

    boolean isThreadPoolDaemon();

}
