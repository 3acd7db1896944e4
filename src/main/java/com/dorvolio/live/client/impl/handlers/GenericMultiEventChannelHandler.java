/*
 * Routes each message on a channel to the event handler registered for the value of its tid field.
 * handle first asks isHandlingPossible, builds the handler map once through initEventHandlers, and
 * falls back to handleUnsupported when no handler ran. Subclasses add to initEventHandlers and may
 * narrow isHandlingPossible.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.tools.Assert;

import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generic channel handler for channels with multiple kinds of events.
 *
 */
public abstract class GenericMultiEventChannelHandler implements ChannelHandler, Constants {

	/**
	 * Built on first use by getEventHandlers and then reused for every later message.
	 */
	private Map<String, EventHandler> eventHandlers;

	@SuppressWarnings({"unchecked"})

	@Override
	public void handle(String channelId, SystemUserImpl user, Object data) {
		// An exception from any step is logged here and not rethrown, so a message that cannot be
		// handled never reaches the caller as an exception.
		try {
			boolean eventHandlerExecuted = false;
			if (isHandlingPossible(channelId, user, data)) {
				Map<String, EventHandler> eventHandlers = getEventHandlers();
				if (eventHandlers != null) {
					Assert.assertNotNull(data);
					Map map = (Map) data;
					String tidValue = (String) map.get("tid");
					EventHandler eventHandler = eventHandlers.get(tidValue);
					if (eventHandler != null) {
						eventHandler.handleEvent(channelId, user, map, tidValue);
						eventHandlerExecuted = true;
					}
				}
			}
			// Reached when handling is not possible, the map is null or the tid has no handler; a
			// handler that throws skips this and goes to the catch instead.
			if (!eventHandlerExecuted) {
				handleUnsupported(channelId, user, data);
			}
		} catch (Exception x) {
			System.out.println("LCCLOG Exception " + this.getClass().getSimpleName()+": user="+(user != null ? user.getUsername() : null)+", message="+x.getMessage());
			x.printStackTrace();
			LOG.error(this.getClass().getSimpleName()+": user="+(user != null ? user.getUsername() : null)+", message="+x.getMessage(), x);
		}
	}

	protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
		// Requires a channel, a user and a Map payload; subclasses add their own listener checks.
		return channelId != null && user != null && data != null && data instanceof Map;
	}

	protected Map<String, EventHandler> getEventHandlers() {
		if (eventHandlers == null) {
			eventHandlers = initEventHandlers();
		}
		return eventHandlers;
	}

	protected Map<String, EventHandler> initEventHandlers() {
		return new LinkedHashMap<String, EventHandler>();
	}

	protected void handleUnsupported(String channelId, SystemUserImpl user, Object data) {
		// A Map payload is logged with one entry per line; any other payload is logged with its
		// class name and value.
		if (data instanceof Map) {
			Map map = (Map)data;
			String msg = new Formatter().format("%s.handleUnsupported: channelId=%s, username=%s, data map entries:\n",
				this.getClass().getSimpleName(), channelId, user != null ? user.getUsername() : null).toString();
			for (Object o : map.entrySet()) {
				Map.Entry entry = (Map.Entry)o;
				msg += new Formatter().format("  %s -> %s\n", entry.getKey(), entry.getValue());
			}
			LOG.warn(msg);
		} else {
			LOG.warn(new Formatter().format("%s.handleUnsupported: channelId=%s, username=%s, data: %s -> %s",
				this.getClass().getSimpleName(), channelId, user != null ? user.getUsername() : null,
				data != null ? data.getClass().getName() : null, data));
		}
	}
}
