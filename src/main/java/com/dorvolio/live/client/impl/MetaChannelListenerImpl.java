package com.dorvolio.live.client.impl;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;

import com.dorvolio.live.client.FailureDetails;

/**
 * Turns handshake and connect replies into the user's connection notifications. A refused
 * handshake names its reason in the Bayeux error text ("401::ACCOUNT_FAILED"). Failures are
 * reported once, not on every retry, and none after the user disconnected.
 */
public class MetaChannelListenerImpl implements ClientSessionChannel.MessageListener {

	private final SystemUserImpl user;

	public MetaChannelListenerImpl(SystemUserImpl user) {
		this.user = user;
	}

	@Override
	public void onMessage(ClientSessionChannel channel, Message message) {
		Object exception = message.get("exception");
		// A non-Throwable or missing "exception" value gives a null cause.
		Throwable cause = exception instanceof Throwable ? (Throwable) exception : null;
		// Any reply not on the handshake channel is treated as a connect reply.
		if (Channel.META_HANDSHAKE.equals(message.getChannel())) {
			if (message.isSuccessful()) {
				user.notifyOnRehandshake();
			} else if (user.getState() != SystemUserImpl.State.Disabled) {
				// The error field may be absent; toFailureDetails then yields UNKNOWN.
				user.notifyOnHandshakeFailed(toFailureDetails((String) message.get(Message.ERROR_FIELD)), cause);
			}
		} else if (message.isSuccessful()) {
			user.notifyOnConnect();
		} else if (user.getState() == SystemUserImpl.State.LoggedIn && !((BayeuxClient) channel.getSession()).isDisconnected()) {
			user.notifyOnConnectFailed(null, cause);
		}
	}

	/**
	 * Reads the text part of a "code:args:text" error; anything not naming a FailureDetails is UNKNOWN.
	 */
	static FailureDetails toFailureDetails(String error) {
		try {
			// "401::ACCOUNT_FAILED": the last colon is at index 4, so "ACCOUNT_FAILED" is looked
			// up. With no colon the whole text is used.
			return FailureDetails.valueOf(error.substring(error.lastIndexOf(':') + 1));
		} catch (RuntimeException x) {
			return FailureDetails.UNKNOWN;
		}
	}

}
