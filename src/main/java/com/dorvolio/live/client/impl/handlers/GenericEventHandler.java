/*
 * Gives event handlers a common wrapper: handleEvent runs the subclass's doHandleEvent and turns
 * any exception, HandlerException included, into a new HandlerException that carries the channel
 * and event ids and keeps the original as its cause.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.impl.SystemUserImpl;

import java.util.Map;

public abstract class GenericEventHandler implements EventHandler {
	@Override
	public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
		throws HandlerException {
		try {
			doHandleEvent(channelId, user, data, eventId);
		} catch (Exception x) {
			x.printStackTrace();
			throw new HandlerException(formatErrorMessage(channelId, eventId), x);
		}
	}

	protected abstract void doHandleEvent(String channelId, SystemUserImpl user,
			Map data, String eventId) throws Exception;

	public static String formatErrorMessage(String channelId, String eventID) {
		return "Unable to handle message: channelId=" + channelId + ", eventId="+
			eventID + ", possibleReason=Probably server-side API is changed";
	}
}
