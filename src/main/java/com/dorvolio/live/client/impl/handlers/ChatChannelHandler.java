/*
 * Handles chat-channel events: room lists, single rooms, member lists and status changes, live
 * messages, history, removals, disabling, and public room counts. Each handler reads fields from
 * the event's data map, resolves the chat through the current user, and forwards the result to the
 * user's chat listener. Most handlers apply one visibility rule: a monitored chat is reported only
 * when the user is a monitor. Handlers that need a known chat look it up by id and drop the event
 * when it is absent, except MemberStatus, which builds a ChatImpl on the spot. isHandlingPossible
 * adds a chat-listener requirement to the parent's check.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Chat;
import com.dorvolio.live.client.ChatMember;
import com.dorvolio.live.client.ChatMessage;
import com.dorvolio.live.client.ClientFeature;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.impl.ChatImpl;
import com.dorvolio.live.client.impl.ChatMemberImpl;
import com.dorvolio.live.client.impl.ChatMessageImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class ChatChannelHandler extends GenericListChannelHandler {

	protected static final String EVENT_ROOM_LIST = "RoomList";
	protected static final String EVENT_ROOM = "Room";
	protected static final String EVENT_MEMBERS = "Members";
	protected static final String EVENT_MEMBER_STATUS = "MemberStatus";
	protected static final String EVENT_CHAT = "Chat";
	protected static final String EVENT_DISABLE_CHAT = "DisableChat";

	protected static final String EVENT_CHAT_ARCHIVE = "ChatArchive";

	protected static final String EVENT_REMOVE_TEXT = "RemoveText";
	protected static final String EVENT_REMOVE_TEXT_ARCHIVE = "RemoveTextArchive";

	protected static final String EVENT_PUBLIC_ROOM_INFO = "PublicRoomInfo";

	protected class RoomListEventHandler extends GenericListEventHandler<ChatImpl> {

		@Override
		public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {

			// Public room lists are ignored unless the user advertises the PublicChats client
			// feature, so no listener call is made.
			if (!user.getSupportedClientFeatures().contains(ClientFeature.PublicChats)) {
				return;
			}

			// The parent's list parsing reads the "rooms" entry and fills a map through
			// createEntityFromObjectAndPutToMap; a null result means nothing is reported.
			final Map<String, ChatImpl> chatMap = doHandleEvent(channelId, user, data, EVENT_ROOM_LIST, "rooms");
			if (chatMap != null) {
				// The chats are copied into a list so monitored chats can be removed through the
				// iterator without altering the parsed map.
				final ArrayList<ChatImpl> chats = new ArrayList<ChatImpl>(chatMap.values());
				for (Iterator<ChatImpl> chatsIt = chats.iterator(); chatsIt.hasNext();) {
					final ChatImpl chat = chatsIt.next();
					// Monitor users enter monitored chats automatically, and everyone else has
					// them filtered out. For example, three rooms with one monitored reach an
					// ordinary user's listener as two.
					if (chat.isMonitored()) {
						if (user.isMonitor()) {
							user.enterChat(chat);
						} else {
							chatsIt.remove();
						}
					}
				}
				if (user.getChatListener() != null) {
					user.getChatListener().onPublicChatListReceived(chats);
				}
			}
		}

		@Override
		public ChatImpl createEntityFromObjectAndPutToMap(Map<String, ChatImpl> chatMap, Object entity,
				SystemUserImpl user, String errMsg) {
			// Delegates to the static helper on ServiceChatChannelHandler, so ChatImpl objects in
			// room lists come from the same code path as on that channel.
			return ServiceChatChannelHandler.doCreateChatFromObjectAndPutToMap(chatMap, entity, user, errMsg);
		}
	}

	protected class RoomEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			final Object roomValue = data.get("room");
			// A missing or non-map room entry is treated as a protocol error and raises
			// HandlerException instead of being skipped.
			if (roomValue == null || !(roomValue instanceof Map)) {
				throw new HandlerException(formatErrorMessage(channelId, EVENT_ROOM));
			}
			// create chat first
			final Chat chat = ParseUtils.parseChat(roomValue, user);
			// notify user
			if ((!chat.isMonitored() || user.isMonitor()) && user.getChatListener() != null) {
				user.getChatListener().onChatOpened(chat);
			}
		}
	}

	protected class MemberStatusEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl currentUser, Map data, String eventId)
				throws HandlerException {
			// The boolean status chooses the branch: true goes to the enter path, false to the
			// exit path.
			final Map member = (Map) data.get("member");
			final String id = (String) member.get("roomid");
			final String uid = (String) member.get("uid");
			final Boolean status = (Boolean) member.get("status");
			final Boolean head = (Boolean) member.get("head");
			Chat chat = currentUser.getChatById(id);
			// For a chat the user does not yet know, a ChatImpl is built by passing the room id
			// twice, with its game looked up from an id derived from the room id.
			if (chat == null) {
				chat = new ChatImpl(id, id, currentUser, currentUser.findGameById(ChatImpl.chatIdToGameId(id)));
			}
			if (status) {
				// Only the current user's own status change is reported to the user object; other
				// members only trigger listener callbacks.
				if (currentUser.getUsername().equals(uid)) {
					currentUser.notifyChatEntered(chat);
				}
				if ((!chat.isMonitored() || currentUser.isMonitor()) && currentUser.getChatListener() != null) {
					currentUser.getChatListener().onChatEntered(chat, new ChatMemberImpl(uid, head));
				}
			} else {
				// Unlike the enter path, the exit notification takes the chat id rather than the
				// chat.
				if (currentUser.getUsername().equals(uid)) {
					currentUser.notifyChatExited(chat.getId());
				}
				if ((!chat.isMonitored() || currentUser.isMonitor()) && currentUser.getChatListener() != null) {
					currentUser.getChatListener().onChatExited(chat, new ChatMemberImpl(uid, head));
				}
			}
		}
	}

	protected class MembersEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			final Map map = (Map) data.get("room");
			final String id = (String) map.get("id");
			// When present, the server's count takes the place of the list length. For example,
			// count 40 with 5 live members is reported as 40.
			final Long count = (Long) map.get("count");
			final Object[] liveMembers = (Object[]) map.get("livemembers");
			final Object head = map.get("head");
			final UserImpl headUser = head != null ? ParseUtils.parseUser(head) : null;
			final Chat chat = user.getChatById(id);
			if (chat != null) {
				final List<ChatMember> members = new ArrayList<ChatMember>();
				if (liveMembers != null) {
					for (Object liveMember : liveMembers) {
						final UserImpl member = ParseUtils.parseUser(liveMember);
						if (member != null) {
							// isHead stays null, not false, when the event names no head;
							// otherwise it is true only for the member whose username matches the
							// head.
							final Boolean isHead = headUser != null ? Boolean.valueOf(member.getUsername().equals(
									headUser.getUsername())) : null;
							members.add(new ChatMemberImpl(member.getUsername(), member, isHead));
						}
					}
				}
				// The head is also passed on its own, flagged true, whether or not it appears
				// among the live members.
				final ChatMemberImpl headMember = headUser != null ? new ChatMemberImpl(headUser.getUsername(),
						headUser, Boolean.valueOf(true)) : null;
				if ((!chat.isMonitored() || user.isMonitor()) && user.getChatListener() != null) {
					user.getChatListener().onMembersListReceived(chat, count != null ? count.intValue() : members.size(),
							members, headMember);
				}
			}
		}
	}

	protected class ChatEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			final Map message = (Map) data.get("message");

			final String id = (String) message.get("id");
			final String txt = (String) message.get("txt");
			final Long txtid = (Long) message.get("txtid");
			// dateTime is read as a boxed Long of milliseconds and unboxed for the Date
			// constructor, so the field must be present.
			final Date dateTime = new Date((Long) message.get("dateTime"));
			final UserImpl from = ParseUtils.parseUser(message.get("from"));
			final Boolean vulgar = (Boolean) message.get("vulgar");
			final Object latencies = message.get("latencies");
			final Object uslatencies = message.get("uslatencies");
			final Object movelatencies = message.get("movelatencies");
			final Object usmovelatencies = message.get("usmovelatencies");

			// Each of the four latency fields may be absent; resortLatenciesMap then returns null,
			// and ChatMessageImpl receives null for that map.
			Map<Long, Long> latenciesMap = resortLatenciesMap(latencies);
			Map<Long, Long> usLatenciesMap = resortLatenciesMap(uslatencies);
			Map<Long, Long> moveLatenciesMap = resortLatenciesMap(movelatencies);
			Map<Long, Long> usMoveLatenciesMap = resortLatenciesMap(usmovelatencies);

			final Chat chat = user.getChatById(id);
			// Messages for chats the user does not know are dropped.
			if (chat != null && (!chat.isMonitored() || user.isMonitor()) && user.getChatListener() != null) {
				user.getChatListener().onMessageReceived(
						chat,
						new ChatMessageImpl(txtid, dateTime, from, txt, vulgar != null && vulgar.booleanValue(),
								latenciesMap, usLatenciesMap, moveLatenciesMap, usMoveLatenciesMap));
			}
		}

	}

	/**
	 * Converts a loosely typed latency map into a TreeMap sorted by numeric key. Keys and values
	 * may be Long or any object whose string form parses as a long. For example, {"20":"5", 3:7}
	 * becomes {3=7, 20=5}. Entries with a null key or value are skipped, and a string that does
	 * not parse throws NumberFormatException.
	 */
	protected static Map<Long, Long> resortLatenciesMap(Object latencies) {
		Map<Long, Long> latenciesMap = null;
		if (latencies != null && latencies instanceof Map) {
			latenciesMap = new TreeMap<Long, Long>();
			@SuppressWarnings("unchecked")
			final Map<?, ?> map = (Map<?, ?>) latencies;
			final Set<? extends Entry<?, ?>> entrySet = map.entrySet();
			for (Entry<?, ?> me : entrySet) {
				final Object key = me.getKey();
				final Object value = me.getValue();
				if (key != null && value != null) {
					latenciesMap.put(key instanceof Long ? ((Long) key).longValue() : Long.parseLong(key.toString()),
							value instanceof Long ? ((Long) value).longValue() : Long.parseLong(value.toString()));
				}
			}
			// A non-map input and a map with no usable entries both return null, so callers see
			// the same result as for a missing field.
			if (latenciesMap.isEmpty()) {
				latenciesMap = null;
			}
		}
		return latenciesMap;
	}

	protected class DisableChatEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			final String id = (String) data.get("id");
			final Chat chat = user.getChatById(id);
			UserImpl from = ParseUtils.parseUser(data.get("from"));
			if (chat != null) {
				// When the disabling user is the current user, the SystemUserImpl itself is passed
				// on instead of the parsed copy.
				if (user.getUsername().equals(from.getUsername())) {
					from = user;
				}
				if ((!chat.isMonitored() || user.isMonitor()) && user.getChatListener() != null) {
					user.getChatListener().onChatDisabled(chat, new ChatMemberImpl(from.getUsername(), from));
				}
			}
		}
	}

	protected class ChatArchiveEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			final String id = (String) data.get("id");
			final Object[] messages = (Object[]) data.get("messages");
			final Chat chat = user.getChatById(id);
			final Boolean vulgar = (Boolean) data.get("vulgar");

			if (chat != null) {
				// The LinkedList keeps the order of the messages array, and the array must be
				// non-null.
				final LinkedList<ChatMessage> chatMessages = new LinkedList<ChatMessage>();
				for (Object message : messages) {
					final Map m = (Map) message;

					final Long txtid = (Long) m.get("txtid");
					final Date dateTime = new Date((Long) m.get("dateTime"));
					final UserImpl from = ParseUtils.parseUser(m.get("from"));
					final String txt = (String) m.get("txt");
					// History lines written by monitor users are hidden from non-monitors. The
					// vulgar flag comes from the outer event and applies to every message.
					if (!from.isMonitor() || user.isMonitor()) {
						chatMessages.add(new ChatMessageImpl(txtid, dateTime, from, txt, vulgar != null
								&& vulgar.booleanValue()));
					}
				}
				if ((!chat.isMonitored() || user.isMonitor()) && user.getChatListener() != null) {
					user.getChatListener().onMessageHistoryReceived(chat, chatMessages);
				}
			}
		}
	}

	protected class RemoveTextEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			final String id = (String) data.get("id");
			final Map from = (Map) data.get("from");
			final Long txtid = (Long) data.get("txtid");
			final Chat chat = user.getChatById(id);
			UserImpl fromUser = from != null ? ParseUtils.parseUser(from) : null;
			// The chat, the sender and the text id must all be present. No monitored-chat filter
			// is applied here.
			if (chat != null && fromUser != null && txtid != null) {
				if (user.getUsername().equals(fromUser.getUsername())) {
					fromUser = user;
				}
				user.getChatListener().onMessageRemoved(chat, fromUser, txtid);
			}
		}
	}

	protected class RemoveTextArchiveEventHandler extends GenericEventHandler {
		@Override
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
				throws HandlerException {
			final String id = (String) data.get("id");
			final Map from = (Map) data.get("from");
			final Map to = (Map) data.get("to");
			final Chat chat = user.getChatById(id);

			UserImpl fromUser = from != null ? ParseUtils.parseUser(from) : null;
			UserImpl toUser = to != null ? ParseUtils.parseUser(to) : null;
			// Only the target user is required. The sender may be null, and equals with a null
			// argument then returns false, so the sender is left null.
			if (chat != null && toUser != null) {
				if (user.getUsername().equals(fromUser != null ? fromUser.getUsername() : null)) {
					fromUser = user;
				}
				if (user.getUsername().equals(toUser.getUsername())) {
					toUser = user;
				}
				user.getChatListener().onUserMessagesRemoved(chat, fromUser, toUser);
			}
		}
	}

	protected class PublicRoomInfoHandler extends GenericEventHandler {
		@Override
		protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
			if (user.getChatListener() != null) {
				@SuppressWarnings("unchecked")
				final Map<?, ?> roommembercounts = (Map<?, ?>) data.get("roommembercounts");
				if (roommembercounts != null) {
					final Map<String, Integer> memberCounts = new HashMap<String, Integer>();
					for (Entry<?, ?> entry : roommembercounts.entrySet()) {
						final String roomId = (String) entry.getKey();
						// Counts arrive as Long and are narrowed to int; for example, {"room1":
						// 12L} becomes {"room1": 12}.
						final Long memberCount = (Long) entry.getValue();
						memberCounts.put(roomId, memberCount.intValue());
					}
					user.getChatListener().onPublicChatInfoReceived(memberCounts);
				}
			}
		}
	}

	@Override
	protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
		// Requires both the parent's condition and a registered chat listener.
		return super.isHandlingPossible(channelId, user, data) && user.getChatListener() != null;
	}

	@Override
	protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
		// Chat lists report pagination info to no listener.
		return null;
	}

	@Override
	protected Map<String, EventHandler> initEventHandlers() {
		// Chat events are added on top of the parent's handler table; Map.put replaces any parent
		// entry with the same name.
		final Map<String, EventHandler> rv = super.initEventHandlers();
		rv.put(EVENT_ROOM_LIST, new RoomListEventHandler());
		rv.put(EVENT_ROOM, new RoomEventHandler());
		rv.put(EVENT_MEMBERS, new MembersEventHandler());
		rv.put(EVENT_MEMBER_STATUS, new MemberStatusEventHandler());
		rv.put(EVENT_CHAT, new ChatEventHandler());
		rv.put(EVENT_DISABLE_CHAT, new DisableChatEventHandler());
		rv.put(EVENT_CHAT_ARCHIVE, new ChatArchiveEventHandler());
		rv.put(EVENT_REMOVE_TEXT, new RemoveTextEventHandler());
		rv.put(EVENT_REMOVE_TEXT_ARCHIVE, new RemoveTextArchiveEventHandler());
		rv.put(EVENT_PUBLIC_ROOM_INFO, new PublicRoomInfoHandler());
		return rv;
	}
}
