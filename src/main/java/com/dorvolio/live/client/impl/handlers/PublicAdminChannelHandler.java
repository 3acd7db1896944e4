/*
 * Handles the public admin channel. Warn, mute, kick and ban messages are keyed by the
 * AdminMessageType name, and shutdown and maintenance alerts by their own event names. Each event
 * is forwarded to the user's admin event listener. isHandlingPossible refuses messages when no
 * such listener is set, so the handlers run only while a listener is present.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.Map;

public class PublicAdminChannelHandler extends GenericMultiEventChannelHandler {
	protected static final String EVENT_SHUTDOWN = "Shutdown";
	protected static final String EVENT_MAINTENANCE = "Maintenance";

	protected static class AdminMessageHandler extends GenericEventHandler {
		/**
		 * The type this instance was registered for; it is passed to parsing and to the listener
		 * and is not read from the message.
		 */
		protected LiveChessClient.AdminMessageType messageType;

		public AdminMessageHandler(LiveChessClient.AdminMessageType messageType) {
			this.messageType = messageType;
		}

		@Override
		public void doHandleEvent(String channelId,
								  SystemUserImpl user,
								  Map data,
								  String eventId) throws HandlerException {
			ParseUtils.AdminMessage m = ParseUtils.parseAdminMessage(data, messageType);
			// The listener is called without a null check because isHandlingPossible already
			// required it.
			user.getAdminEventListener().onAdminMessageReceived(
				m.getSender(),
				m.getTarget(),
				messageType,
				m.getReason(),
				m.getTxt(),
				m.getPeriod()
			);
		}
	}

	protected static class ShutdownEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId,
								  SystemUserImpl user,
								  Map data,
								  String eventId) throws HandlerException {
			UserImpl from = ParseUtils.parseUser(data.get("from"));
			// The codemessage is passed on as found and is null when the field is absent.
			String codemessage = (String)data.get("codemessage");
			if (user.getAdminEventListener() != null) {
				user.getAdminEventListener().onServerShutdownAlertReceived(from, codemessage);
			}
		}
	}

	protected static class MaintenanceEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId,
								  SystemUserImpl user,
								  Map data,
								  String eventId) throws HandlerException {
			UserImpl from = ParseUtils.parseUser(data.get("from"));
			String codemessage = (String)data.get("codemessage");
			if (user.getAdminEventListener() != null) {
				user.getAdminEventListener().onServerMaintenanceAlertReceived(from, codemessage);
			}
		}
	}

	@Override
	protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
		return super.isHandlingPossible(channelId, user, data) && user.getAdminEventListener() != null;
	}

	@Override
	protected Map<String, EventHandler> initEventHandlers() {
		Map<String, EventHandler> rv = super.initEventHandlers();
		// Keys come from toString of each type and must equal the tid the server sends, or handle
		// reports the message as unsupported.
		rv.put(LiveChessClient.AdminMessageType.Warn.toString(), new AdminMessageHandler(LiveChessClient.AdminMessageType.Warn));
		rv.put(LiveChessClient.AdminMessageType.Mute.toString(), new AdminMessageHandler(LiveChessClient.AdminMessageType.Mute));
		rv.put(LiveChessClient.AdminMessageType.Kick.toString(), new AdminMessageHandler(LiveChessClient.AdminMessageType.Kick));
		rv.put(LiveChessClient.AdminMessageType.Ban.toString(), new AdminMessageHandler(LiveChessClient.AdminMessageType.Ban));
		rv.put(EVENT_SHUTDOWN, new ShutdownEventHandler());
		rv.put(EVENT_MAINTENANCE, new MaintenanceEventHandler());
		return rv;
	}
}
