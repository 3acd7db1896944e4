/*
 * Adds three event handlers to the list base class for the users online: a page arrives as a
 * "users" array parsed into UserImpl objects keyed by username, and arrivals and departures each
 * arrive as one user under "user". Each handler reports to the user's user list listener with the
 * subscription id looked up from the channel id, and that listener also takes the pagination info.
 */
package com.dorvolio.live.client.impl.handlers;

import java.util.Map;

import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

/**
 * Pages of the list of users online, and the users who come and go, for the user list listener.
 */
public class UserListChannelHandler extends GenericListChannelHandler {
	protected static final String EVENT_USER_LIST = "UserList";
	protected static final String EVENT_USER = "User";
	protected static final String EVENT_USER_REMOVE = "UserRemove";

	protected class UserListEventHandler extends GenericListEventHandler<User> {
		@Override
		public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			// A null map (no "users" array) skips the listener; an empty array still reports an
			// empty page.
			Map<String, User> userMap = doHandleEvent(channelId, user, data, EVENT_USER_LIST, "users");
			Long total = (Long) data.get("total");
			if (userMap != null) {
				user.getUserListListener().onUserListReceived(user.getSubscriptionIdFor(channelId), userMap.values(),
						total != null ? total.intValue() : null);
			}
		}

		@Override
		public User createEntityFromObjectAndPutToMap(Map<String, User> map, Object entity, SystemUserImpl user, String errMsg) {
			UserImpl rv = ParseUtils.parseUser(entity);
			// Keyed by username, so two entries with the same name collapse into one, kept at the
			// first entry's position.
			map.put(rv.getUsername(), rv);
			return rv;
		}
	}

	protected class UserAddedEventHandler extends GenericEventHandler {
		@Override
		protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) {
			user.getUserListListener().onUserItemAdded(user.getSubscriptionIdFor(channelId), ParseUtils.parseUser(data.get("user")));
		}
	}

	protected class UserRemovedEventHandler extends GenericEventHandler {
		@Override
		protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) {
			// The departing user is fully parsed, but only the username is passed on.
			user.getUserListListener().onUserItemRemoved(user.getSubscriptionIdFor(channelId),
					ParseUtils.parseUser(data.get("user")).getUsername());
		}
	}

	@Override
	protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
		// Requires a user list listener, which every handler here uses without a null check.
		return super.isHandlingPossible(channelId, user, data) && user.getUserListListener() != null;
	}

	@Override
	protected Map<String, EventHandler> initEventHandlers() {
		Map<String, EventHandler> rv = super.initEventHandlers();
		rv.put(EVENT_USER_LIST, new UserListEventHandler());
		rv.put(EVENT_USER, new UserAddedEventHandler());
		rv.put(EVENT_USER_REMOVE, new UserRemovedEventHandler());
		return rv;
	}

	@Override
	protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
		// The pagination listener is the user list listener itself.
		return user.getUserListListener();
	}
}
