package com.dorvolio.live.client.impl.handlers;

import java.util.LinkedHashMap;
import java.util.Map;

import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.impl.SystemUserImpl;

/**
 * Base of the channels that carry lists: parses a list event into entities keyed by id, and hands
 * pagination info to the list's listener.
 */
public abstract class GenericListChannelHandler extends GenericMultiEventChannelHandler {
	protected static final String EVENT_PAGINATION_INFO = "PaginationInfo";

	/**
	 * Parses the array under a list key; subclasses turn each element into an entity.
	 */
	protected abstract class GenericListEventHandler<T> implements EventHandler {

		/**
		 * Returns the entities in server order keyed by id, empty for an empty list, or null when
		 * the data holds no list under the key.
		 */
		protected Map<String, T> doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId,
		                                       String listKey) throws HandlerException {
			Object list = data.get(listKey);
			// A missing key or a non-array gives null rather than an empty map, so callers skip
			// the listener.
			if (!(list instanceof Object[])) {
				return null;
			}
			String errMsg = GenericEventHandler.formatErrorMessage(channelId, eventId);
			// LinkedHashMap keeps server order. A duplicate key replaces the earlier entity but
			// keeps its first position.
			Map<String, T> rv = new LinkedHashMap<String, T>();
			try {
				for (Object entity : (Object[]) list) {
					createEntityFromObjectAndPutToMap(rv, entity, user, errMsg);
				}
			} catch (HandlerException x) {
				// Rethrown as is, so it is not wrapped a second time.
				throw x;
			} catch (Exception x) {
				// Any other failure, such as a ClassCastException on a malformed element, is
				// wrapped with the channel and event in the message.
				throw new HandlerException(errMsg, x);
			}
			return rv;
		}

		public abstract T createEntityFromObjectAndPutToMap(Map<String, T> map, Object entity, SystemUserImpl user,
		                                                    String errMsg);
	}

	protected class PaginationInfoEventHandler extends GenericEventHandler {
		@Override
		protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) {
			// No listener means the info is dropped.
			PaginationInfoListener listener = getPaginationInfoListener(user);
			if (listener != null) {
				// Page and total come as Long and are narrowed to int; a missing value is passed
				// on as null.
				Long page = (Long) data.get("page");
				Long total = (Long) data.get("total");
				listener.onPaginationInfoReceived(user.getSubscriptionIdFor(channelId), (String) data.get("startswith"),
						page != null ? page.intValue() : null, total != null ? total.intValue() : null);
			}
		}
	}

	@Override
	protected Map<String, EventHandler> initEventHandlers() {
		// Extends the parent's handlers, so pagination info is handled on every list channel.
		Map<String, EventHandler> rv = super.initEventHandlers();
		rv.put(EVENT_PAGINATION_INFO, new PaginationInfoEventHandler());
		return rv;
	}

	/**
	 * The listener told of pagination info, or null where the channel's lists have no pages.
	 */
	protected abstract PaginationInfoListener getPaginationInfoListener(SystemUserImpl user);
}
