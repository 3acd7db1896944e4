/*
 * Turns an "Announce" channel event into a call on the user's announce listener by adding one
 * handler to the event table that the parent class builds. The handler reads the sender, type,
 * text, code message and payload from the event map, parses only the sender and type, and passes
 * everything on.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.AnnounceListener;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.Map;

public class AnnounceChannelHandler extends GenericMultiEventChannelHandler {

	protected static final String EVENT_ANNOUNCE = "Announce";

	protected class AnnounceEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			Object from = data.get("from");
			String type = (String) data.get("type");
			String txt = (String) data.get("txt");
			String codemessage = (String) data.get("codemessage");
			Object object = data.get("object");

			// An event without a sender reaches the listener with a null user instead of being
			// parsed.
			UserImpl uFrom = from != null ? ParseUtils.parseUser(from) : null;
			final AnnounceListener.AnnounceType announceType = AnnounceListener.AnnounceType.fromString(type);

			// With no announce listener registered, the event is read and then dropped.
			if (user.getAnnounceListener() != null) {
				user.getAnnounceListener().onAnnounceMessageReceived(uFrom, announceType, codemessage, txt, object);
			}
		}
	}

	@Override
	protected Map<String, EventHandler> initEventHandlers() {
		Map<String, EventHandler> rv = super.initEventHandlers();
		rv.put(EVENT_ANNOUNCE, new AnnounceEventHandler());
		return rv;
	}
}
