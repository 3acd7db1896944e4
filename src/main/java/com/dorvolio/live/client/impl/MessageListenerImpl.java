/*
 * Passes each incoming CometD message to the handler of the first ChannelDefinition whose channel
 * id is a prefix of the message channel. Handlers run while holding the user's lock. Null
 * messages, messages without data and join acknowledgements are dropped. Any exception is logged
 * and not rethrown.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;

import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

/**
 * Message listener for all client channels.
 */
public class MessageListenerImpl implements ClientSessionChannel.MessageListener, Constants {
    private SystemUserImpl user;

    /**
     * The user cannot be null, because it is used as the lock around every handler call.
     */
    public MessageListenerImpl(SystemUserImpl user) throws NullPointerException {
        if (user == null)
            throw new NullPointerException("User must not be null");

        this.user = user;
    }

    @Override
    public void onMessage(ClientSessionChannel clientSessionChannel, Message msg) {
        // catch everything so that failures of the message processing get logged
        try {
            if (msg != null) {
                String channel = msg.getChannel();
                Object data = msg.getData();

                if (data != null && !channelJoinConfirmed(channel, data)) {
                    // The first prefix match wins and the method returns right after it, so the
                    // order of ChannelDefinition values decides which handler runs.
                    for (ChannelDefinition channelDefinition : ChannelDefinition.values()) {
                        if (channel.startsWith(channelDefinition.getChannelId())) {
                            synchronized (user) {
                                channelDefinition.getChannelHandler().handle(channel, user, data);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception x) {
            LOG.error("Channel handling error: " + x.getMessage(), x);
        }
    }

    /**
     * True only for a map with exactly one entry whose "join" is a Boolean; {join=false} logs a
     * warning but still returns true. Data that is not a map fails the cast, is logged, and
     * returns false, so that message is dispatched.
     */
    private static boolean channelJoinConfirmed(String channel, Object data) {
        boolean rv = false;

        try {
            Map map = (Map) data;
            if (map.size() == 1) {
                Boolean join = (Boolean) map.get("join");
                if (join != null) {
                    rv = true;
                    if (!join) {
                        LOG.warn("Channel NOT joined: " + channel);
                    }
                }
            }
        } catch (Exception x) {
            LOG.warn("Join message not parsed", x);
        }

        return rv;
    }

}
