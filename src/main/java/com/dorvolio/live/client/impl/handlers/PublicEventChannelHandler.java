/*
 * Adds three event handlers to the list base class: a full page arrives as an "events" array
 * parsed into PublicEventImpl objects keyed by id, a single added event arrives under "event", and
 * a removal carries only the id inside "event". Each handler reports to the user's public event
 * list listener with the subscription id looked up from the channel id, and that same listener
 * also receives pagination info.
 */
package com.dorvolio.live.client.impl.handlers;

import java.util.Map;

import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.PublicEvent;
import com.dorvolio.live.client.impl.PublicEventImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;

/**
 * Pages of the list of public events, and events added and removed, for the public event list
 * listener.
 */
public class PublicEventChannelHandler extends GenericListChannelHandler {
	protected static final String EVENT_PUBLIC_EVENT_LIST = "PublicEventList";
	protected static final String EVENT_PUBLIC_EVENT = "PublicEvent";
	protected static final String EVENT_PUBLIC_EVENT_REMOVE = "PublicEventRemove";

	protected class PublicEventListEventHandler extends GenericListEventHandler<PublicEvent> {
		@Override
		public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			// The fixed list event name, not the incoming eventId, goes into any error message
			// built while parsing.
			Map<String, PublicEvent> eventMap = doHandleEvent(channelId, user, data, EVENT_PUBLIC_EVENT_LIST, "events");
			Long total = (Long) data.get("total");
			// A null map means there was no "events" array, and then the listener is not called;
			// an empty array still calls it with an empty collection.
			if (eventMap != null) {
				user.getPublicEventListListener().onPublicEventListReceived(user.getSubscriptionIdFor(channelId),
						eventMap.values(), total != null ? total.intValue() : null);
			}
		}

		@Override
		public PublicEvent createEntityFromObjectAndPutToMap(Map<String, PublicEvent> map, Object entity,
		                                                     SystemUserImpl user, String errMsg) {
			PublicEventImpl rv = ParseUtils.parsePublicEvent(entity, user);
			// Duplicate ids keep one entry: the later event replaces the earlier one but stays at
			// the first one's position in the LinkedHashMap.
			map.put(rv.getId(), rv);
			return rv;
		}
	}

	protected class PublicEventAddedEventHandler extends GenericEventHandler {
		@Override
		protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) {
			user.getPublicEventListListener().onPublicEventAdded(user.getSubscriptionIdFor(channelId),
					ParseUtils.parsePublicEvent(data.get("event"), user));
		}
	}

	protected class PublicEventRemovedEventHandler extends GenericEventHandler {
		@Override
		protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) {
			// Only the id is read from the removal; the event is not parsed, so a missing "event"
			// map fails with a NullPointerException here.
			user.getPublicEventListListener().onPublicEventRemoved(user.getSubscriptionIdFor(channelId),
					(String) ((Map) data.get("event")).get("id"));
		}
	}

	@Override
	protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
		// Handling also needs a listener to be set, because each handler here calls it without
		// checking for null.
		return super.isHandlingPossible(channelId, user, data) && user.getPublicEventListListener() != null;
	}

	@Override
	protected Map<String, EventHandler> initEventHandlers() {
		Map<String, EventHandler> rv = super.initEventHandlers();
		rv.put(EVENT_PUBLIC_EVENT_LIST, new PublicEventListEventHandler());
		rv.put(EVENT_PUBLIC_EVENT, new PublicEventAddedEventHandler());
		rv.put(EVENT_PUBLIC_EVENT_REMOVE, new PublicEventRemovedEventHandler());
		return rv;
	}

	@Override
	protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
		// Pagination info goes to the same listener that receives the list pages.
		return user.getPublicEventListListener();
	}
}
