package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.HttpClientConfiguration;
import com.dorvolio.live.client.LiveChessClientException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Jetty {@link org.eclipse.jetty.client.HttpClient} provider.
 * <p/>
 * Depending on the configuration, HttpClient is either shared
 * or a new instance is created on each request.
 */
public class HttpClientProvider implements Constants {
    /**
     * Default: a shared client and a shared daemon pool of 5000 threads, 40000 connections per
     * address, and an idle timeout of 5000.
     */
    public static final HttpClientConfiguration DEFAULT_CONFIGURATION = new HttpClientConfigurationImpl(
            true, HttpClientConfiguration.ConnectorType.CONNECTOR_SELECT_CHANNEL, 40000,
            5000, true, 5000, true);

    private static HttpClient sharedHttpClient;
    private static QueuedThreadPool sharedThreadPool;

    /**
     * Returns {@link HttpClient} instance with default configuration and with the running state.
     *
     * @return HttpClient instance with configuration and with the running state
     * @throws LiveChessClientException on error
     * @see #getHttpClient(HttpClientConfiguration, boolean)
     * @see #DEFAULT_CONFIGURATION
     */
    public static HttpClient getHttpClient() throws LiveChessClientException {
        return getHttpClient(true);
    }


    /**
     * Returns {@link HttpClient} instance with default configuration and with defined state.
     *
     * @param start true to return started client, false otherwise
     * @return HttpClient instance
     * @throws LiveChessClientException on error
     * @see #getHttpClient(HttpClientConfiguration, boolean)
     * @see #DEFAULT_CONFIGURATION
     */
    public static HttpClient getHttpClient(boolean start) throws LiveChessClientException {
        return getHttpClient(DEFAULT_CONFIGURATION, start);
    }


    /**
     * Returns {@link HttpClient} instance with configuration and defined state.
     *
     * @param configuration configuration of the HttpClient
     * @param start         true to return started client, false otherwise
     * @return HttpClient instance with configuration and defined state
     * @throws LiveChessClientException on error
     */
    public static HttpClient getHttpClient(HttpClientConfiguration configuration, boolean start)
            throws LiveChessClientException {

        HttpClient httpClient;

        if (configuration.isShared()) {
            // The shared client is created lazily, and the first caller's configuration and start
            // flag win. Later calls get the same instance, whatever settings they pass.
            if (sharedHttpClient == null) {
                sharedHttpClient = createHttpClient(configuration, start);
            }
            httpClient = sharedHttpClient;
        } else {
            httpClient = createHttpClient(configuration, start);
        }

        return httpClient;
    }

    private static HttpClient createHttpClient(HttpClientConfiguration configuration, boolean start)
            throws LiveChessClientException {
        try {
            HttpClient httpClient = new HttpClient();

            httpClient.setConnectorType(configuration.getConnectorType().toInt());
            httpClient.setMaxConnectionsPerAddress(configuration.getMaxConnectionsPerAddress());
            httpClient.setIdleTimeout(configuration.getIdleTimeout());

            QueuedThreadPool pool = getThreadPool(configuration);
            httpClient.setThreadPool(pool);

            if (start) {
                // When start is false, the caller must start the client before using it.
                httpClient.start();
            }

            LOG.warn("HttpClient created: " + configuration);

            return httpClient;
        } catch (Exception x) {
            throw new LiveChessClientException("Unable to initialize HttpClient", x);
        }
    }

    private static QueuedThreadPool getThreadPool(HttpClientConfiguration configuration) throws Exception {
        QueuedThreadPool pool;
        if (configuration.isThreadPoolShared()) {
            // The shared pool is likewise created once, with the first configuration's size and
            // daemon flag.
            if (sharedThreadPool == null) {
                sharedThreadPool = createThreadPool(configuration);
            }
            pool = sharedThreadPool;
        } else {
            pool = createThreadPool(configuration);
        }
        return pool;
    }

    private static QueuedThreadPool createThreadPool(HttpClientConfiguration configuration) throws Exception {
        QueuedThreadPool pool = new QueuedThreadPool(configuration.getThreadPoolMaxThreads());
        pool.setDaemon(configuration.isThreadPoolDaemon());
        // The pool is started here even if the client is not, so it keeps running apart from the
        // client.
        pool.start();
        return pool;
    }

}
