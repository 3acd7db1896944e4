/*
 * Holds the settings that HttpClientProvider reads to build a Jetty HttpClient and its
 * QueuedThreadPool. The constructor sets all seven fields, and each one can be changed later
 * through its setter, so an instance is mutable. equals and hashCode both use all seven fields, so
 * an instance must not be changed while it is a key in a hash-based collection.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.HttpClientConfiguration;

/**
 * Configuration for HttpClient.
 */
public class HttpClientConfigurationImpl implements HttpClientConfiguration, Constants {
    /**
     * When true, HttpClientProvider returns one static client made on the first request, and every
     * later shared request gets that same client even if its other settings differ.
     */
    private boolean shared;
    /**
     * Turned into Jetty's integer code with toInt() before it is passed to setConnectorType.
     */
    private ConnectorType connectorType;
    private int maxConnectionsPerAddress;
    private long idleTimeout;
    /**
     * Works like shared, but for the thread pool: the first shared pool is created and started
     * once, then reused by every client that asks for a shared pool.
     */
    private boolean threadPoolShared;
    /**
     * Passed to the QueuedThreadPool constructor; the default configuration uses 5000.
     */
    private int threadPoolMaxThreads;
    /**
     * Applied with setDaemon before the pool is started, so it decides whether pool threads keep
     * the JVM alive.
     */
    private boolean threadPoolDaemon;

    public HttpClientConfigurationImpl(boolean shared, ConnectorType connectorType, int maxConnectionsPerAddress,
                                       long idleTimeout, boolean threadPoolShared, int threadPoolMaxThreads,
                                       boolean threadPoolDaemon) {

        this.shared = shared;
        this.connectorType = connectorType;
        this.maxConnectionsPerAddress = maxConnectionsPerAddress;
        this.idleTimeout = idleTimeout;
        this.threadPoolShared = threadPoolShared;
        this.threadPoolMaxThreads = threadPoolMaxThreads;
        this.threadPoolDaemon = threadPoolDaemon;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public ConnectorType getConnectorType() {
        return connectorType;
    }

    public void setConnectorType(ConnectorType connectorType) {
        this.connectorType = connectorType;
    }

    public int getMaxConnectionsPerAddress() {
        return maxConnectionsPerAddress;
    }

    public void setMaxConnectionsPerAddress(int maxConnectionsPerAddress) {
        this.maxConnectionsPerAddress = maxConnectionsPerAddress;
    }

    public long getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public boolean isThreadPoolShared() {
        return threadPoolShared;
    }

    public void setThreadPoolShared(boolean threadPoolShared) {
        this.threadPoolShared = threadPoolShared;
    }

    public int getThreadPoolMaxThreads() {
        return threadPoolMaxThreads;
    }

    public void setThreadPoolMaxThreads(int threadPoolMaxThreads) {
        this.threadPoolMaxThreads = threadPoolMaxThreads;
    }

    public boolean isThreadPoolDaemon() {
        return threadPoolDaemon;
    }

    public void setThreadPoolDaemon(boolean threadPoolDaemon) {
        this.threadPoolDaemon = threadPoolDaemon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HttpClientConfigurationImpl that = (HttpClientConfigurationImpl) o;

        if (idleTimeout != that.idleTimeout) return false;
        if (maxConnectionsPerAddress != that.maxConnectionsPerAddress) return false;
        if (shared != that.shared) return false;
        if (threadPoolDaemon != that.threadPoolDaemon) return false;
        if (threadPoolMaxThreads != that.threadPoolMaxThreads) return false;
        if (threadPoolShared != that.threadPoolShared) return false;
        // Enum constants are singletons, so comparing references is enough here.
        if (connectorType != that.connectorType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (shared ? 1 : 0);
        // Enum hashCode is identity-based, so this hash can differ between JVM runs, though it
        // stays the same within one run.
        result = 31 * result + connectorType.hashCode();
        result = 31 * result + maxConnectionsPerAddress;
        // Folds the long into an int by XOR-ing its upper and lower 32 bits; for 5000 the upper
        // half is zero, so it adds 5000.
        result = 31 * result + (int) (idleTimeout ^ (idleTimeout >>> 32));
        result = 31 * result + (threadPoolShared ? 1 : 0);
        result = 31 * result + threadPoolMaxThreads;
        result = 31 * result + (threadPoolDaemon ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
               "shared=" + shared +
               ", connectorType=" + connectorType +
               ", maxConnectionsPerAddress=" + maxConnectionsPerAddress +
               ", idleTimeout=" + idleTimeout +
               ", threadPoolShared=" + threadPoolShared +
               ", threadPoolMaxThreads=" + threadPoolMaxThreads +
               ", threadPoolDaemon=" + threadPoolDaemon +
               '}';
    }
}
