/*
 * Adds a per-user network-down state to the CometD long-polling client. setNetworkDown records a
 * reconnection delay. While that delay is positive, scheduleConnect uses it as the backoff in
 * place of the library's value. The field is volatile, so a change made on one thread is seen by
 * the transport's threads on their next check. The test extension is added on the first handshake
 * only, and every subscription uses the single listener given to setMessageListener, so that
 * listener should be set before subscribing.
 */
package com.dorvolio.live.client.impl;

import org.apache.log4j.Logger;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.util.log.Log;

/**
 * Long-polling Bayeux client that, while networkDown holds a nonzero reconnection delay, drops
 * channel operations, fails outgoing messages at once and marks connects as failed. The next
 * sendConnect clears that state.
 */
public class BayeuxClientImpl extends BayeuxClient {
    // ------------------------------ FIELDS ------------------------------

    public static final Logger LOG = SystemUserImpl.LOG;

    /**
     * Never null: the constructor rejects a null user, and every log message and toString read its
     * name.
     */
    private final SystemUserImpl user;
    /**
     * Created lazily on the first handshake and kept, so later handshakes find it set and do not
     * register a second copy.
     */
    private TestExtension ext;

    /**
     * Shared by every channel this client subscribes to; subscribe passes whatever is held here at
     * call time.
     */
    private ClientSessionChannel.MessageListener messageListener;
    /**
     * Zero means the network is up. A positive value is both the down flag and the backoff for the
     * next scheduled connect.
     */
    private volatile long networkDown;

    // --------------------------- CONSTRUCTORS ---------------------------

    public BayeuxClientImpl(LongPollingTransport transport, String url, SystemUserImpl user, int newBackoffInterval)
            throws NullPointerException {
        // The superclass constructor has to run first, so the null check on user comes after it.
        super(url, transport);

        if (user == null) {
            throw new NullPointerException("User must not be null");
        }
        this.user = user;

        // Only a positive interval overrides the library default; zero or a negative value keeps
        // it. For example, 30000 sets the maxBackoff option to 30000L.
        if (newBackoffInterval > 0) {
            LOG.warn("Default MaxBackoffInterval: " + getMaxBackoff() + ", newBackoffInterval=" + newBackoffInterval);
            setOption("maxBackoff", Long.valueOf(newBackoffInterval));
        }
    }

    // ------------------------ GETTERS / SETTERS ------------------------

    public SystemUserImpl getUser() {
        return user;
    }

    public void setMessageListener(ClientSessionChannel.MessageListener msgListener) throws NullPointerException {
        if (msgListener == null) {
            throw new NullPointerException("Listener must not be null");
        }
        this.messageListener = msgListener;
    }

    public boolean isNetworkDown() {
        return networkDown > 0;
    }

    public void setNetworkDown(long reconnectIn) {
        // Only the first report while down is kept. Later calls don't change the delay until
        // sendConnect resets it to zero.
        if (0 == networkDown) {
            if (LOG.isInfoEnabled()) {
                LOG.warn("Abnormal disconnection: user=" + user.getUsername() + ", time=" + reconnectIn);
            }
            networkDown = reconnectIn;
        }
    }

    // --------------------- Channel operations ---------------------

    public void subscribe(String toChannel) {
        if (0 == networkDown) {
            // getChannel returns the client's channel object for this name, which then gets the
            // shared listener.
            ClientSessionChannel channel = getChannel(toChannel);
            channel.subscribe(messageListener);
        } else {
            if (LOG.isInfoEnabled()) {
                Log.warn("Abnormal disconnection, cannot subscribe: user=" + user.getUsername()
                        + ", toChannel=" + toChannel);
            }
        }
    }

    public void unsubscribe(String toChannel) {
        if (0 == networkDown) {
            ClientSessionChannel channel = getChannel(toChannel);
            channel.unsubscribe();
            // Unsubscribing removes the listeners, and release then lets the client drop the
            // channel object once nothing else uses it.
            channel.release();
        } else {
            if (LOG.isInfoEnabled()) {
                Log.warn("Abnormal disconnection, cannot unsubscribe: user=" + user.getUsername()
                        + ", toChannel=" + toChannel);
            }
        }
    }

    public void publish(String toChannel, Object data) {
        if (0 == networkDown) {
            ClientSessionChannel channel = getChannel(toChannel);
            channel.publish(data);
        } else {
            if (LOG.isInfoEnabled()) {
                Log.warn("Abnormal disconnection, cannot publish: user=" + user.getUsername()
                        + ", toChannel=" + toChannel);
            }
        }
    }

    @Override
    public void handshake() {
        if (ext == null) {
            addExtension(ext = new TestExtension(user));
        }
        super.handshake();
    }

    @Override
    protected void processConnect(Message.Mutable connect) {
        if (networkDown > 0) {
            if (LOG.isInfoEnabled()) {
                Log.warn("Abnormal disconnection, cannot ping server: user=" + user.getUsername());
            }
            // Marking the connect unsuccessful before the superclass sees it sends the reply down
            // the library's failure path, which is what leads to a rescheduled connect.
            connect.setSuccessful(false);
        }
        super.processConnect(connect);
    }

    @Override
    protected boolean scheduleConnect(long interval, long backoff) {
        if (networkDown > 0) {
            if (LOG.isInfoEnabled()) {
                Log.warn("Abnormal disconnection, scheduling a reconnection: user=" + user.getUsername()
                        + ", initialBackoff=" + backoff + ", newBackoff=" + networkDown);
            }
            // The recorded delay replaces the computed backoff. For example, a library backoff of
            // 1000 with networkDown at 5000 schedules the reconnect with 5000.
            backoff = networkDown;
        }
        return super.scheduleConnect(interval, backoff);
    }

    @Override
    protected boolean sendConnect() {
        if (networkDown > 0) {
            if (LOG.isInfoEnabled()) {
                Log.info("Abnormal disconnection reset: user=" + user.getUsername());
            }
            // Clearing here lets subscribe, publish and enqueueSend work again, and lets the next
            // setNetworkDown call record a new delay.
            networkDown = 0;
        }
        return super.sendConnect();
    }

    @Override
    protected void enqueueSend(Message.Mutable message) {
        if (networkDown > 0) {
            // The message is failed at once with no exception attached, instead of being queued
            // for a transport that is down.
            failMessages(null, message);
        } else {
            super.enqueueSend(message);
        }
    }

    // Object methods ---------------------------------------------------------

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + user + ")";
    }
}
