/*
 * Routes chat events from service channels to a handler chosen by event name, in a map that
 * initEventHandlers builds on top of the parent's map. Room and room-list events parse chats and
 * enter them on the current user, but only chats that pass the client-feature gate in
 * isChatEnabled. Private-chat events (request, cancel, RSVP, remove) share one parser that builds
 * the sender, recipient, chat and live members, and each subclass picks the chat-listener
 * callback. Voice-key events pass a key for a room to the listener. isHandlingPossible adds the
 * condition that the user has a chat listener.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Chat;
import com.dorvolio.live.client.ChatMember;
import com.dorvolio.live.client.ClientFeature;
import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.VoiceRole;
import com.dorvolio.live.client.impl.ChatImpl;
import com.dorvolio.live.client.impl.ChatMemberImpl;
import com.dorvolio.live.client.impl.GameImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>ServiceChatChannelHandler</code> is responsible for handling a specific class of events/actions
 * arriving from Service channels.
 */
public class ServiceChatChannelHandler extends GenericListChannelHandler {

    /**
     * Event names are the keys under which initEventHandlers registers the matching handler.
     */
    protected static final String EVENT_ROOM = "Room";
    protected static final String EVENT_ROOM_LIST = "RoomList";
    protected static final String EVENT_CHAT_REQUEST = "ChatRequest";
    protected static final String EVENT_CANCEL_CHAT_REQUEST = "CancelChatRequest";
    protected static final String EVENT_CHAT_RSVP = "ChatRsvp";
    protected static final String EVENT_CHAT_REMOVE = "ChatRemove";
    protected static final String EVENT_VOICE_KEY = "VoiceKey";

    protected class RoomEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
            Object roomValue = data.get("room");
            // A missing or non-map "room" value is rejected with an error naming the channel and
            // event instead of being parsed.
            if (roomValue == null || !(roomValue instanceof Map)) {
                throw new HandlerException(formatErrorMessage(channelId, EVENT_ROOM));
            } else {
                ChatImpl chat = ParseUtils.parseChat(roomValue, user);
                // Chats that the client's feature set does not allow are parsed but silently
                // dropped rather than entered.
                if (isChatEnabled(chat, user)) {
                    user.enterChat(chat);
                }
            }
        }
    }


    protected class RoomListEventHandler extends GenericListEventHandler<ChatImpl> {

        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            // The parent's list handling reads the "rooms" entry; a null result means no chat is
            // entered.
            Map<String, ChatImpl> chatMap = doHandleEvent(channelId, user, data, EVENT_ROOM_LIST, "rooms");
            if (chatMap != null) {
                // Copying into a new list lets filterChats remove entries without changing the map
                // returned by doHandleEvent.
                Collection<ChatImpl> chats = new ArrayList<ChatImpl>(chatMap.values());
                filterChats(chats, user);
                for (ChatImpl chat : chats) {
                    user.enterChat(chat);
                }
            }
        }

        public ChatImpl createEntityFromObjectAndPutToMap(Map<String, ChatImpl> chatMap, Object entity,
                SystemUserImpl user, String errMsg) {
            return doCreateChatFromObjectAndPutToMap(chatMap, entity, user, errMsg);
        }
    }

    /**
     * Removal goes through the iterator so that dropping entries during traversal does not throw
     * ConcurrentModificationException; the collection must support remove.
     */
    private static void filterChats(Collection<ChatImpl> chats, SystemUserImpl user) {
        Iterator<ChatImpl> chatIterator = chats.iterator();
        while (chatIterator.hasNext()) {
            ChatImpl chat = chatIterator.next();
            if (!isChatEnabled(chat, user)) {
                chatIterator.remove();
            }
        }
    }

    /**
     * Rules are checked in order and the first failing one rejects the chat. For example, with
     * GenericChatSupport and PublicChats present, an unmonitored public room other than "R0"
     * passes unless it is also a game, tournament or examine room failing its own check.
     */
    private static boolean isChatEnabled(ChatImpl chat, SystemUserImpl user) {
        Set<ClientFeature> features = user.getSupportedClientFeatures();

        boolean genericChatSupportDisabled = !features.contains(ClientFeature.GenericChatSupport);
        boolean publicChatsDisabled = !features.contains(ClientFeature.PublicChats);
        boolean privateChatsDisabled = !features.contains(ClientFeature.PrivateChats);
        boolean genericGameSupportEnabled = features.contains(ClientFeature.GenericGameSupport);
        boolean multiGamesEnabled = features.contains(ClientFeature.MultiGames);
        boolean gameObserveEnabled = features.contains(ClientFeature.GameObserve);
        boolean multiGameObserveEnabled = features.contains(ClientFeature.MultiGameObserve);
        boolean tournamentsDisabled = !features.contains(ClientFeature.Tournaments);
        boolean examineBoardsDisabled = !features.contains(ClientFeature.ExamineBoards);

        String chatId = chat.getId();

        // Without GenericChatSupport no chat passes, whatever its type.
        if (genericChatSupportDisabled) {
            return false;
        }

        // Room "R0" and monitored rooms are rejected regardless of features.
        if ("R0".equals(chatId) || chat.isMonitored()) {
            return false;
        }

        if (chat.isPublicRoom() && publicChatsDisabled) {
            return false;
        }

        if (chat.isPrivateRoom() && privateChatsDisabled) {
            return false;
        }

        // A game room passes only if its game is found among the user's played or observed games,
        // and each lookup runs only when its features are present. With only GameObserve, the
        // played lookup is skipped, so a game the user plays but does not observe is rejected.
        if (chat.isGameRoom()) {
            Long gameId = ChatImpl.chatIdToGameId(chatId);
            //check games
            GameImpl game = (genericGameSupportEnabled || multiGamesEnabled)
                    ? user.getPlayedGameById(gameId)
                    : null;

            // Observed games are consulted only when no played game was found.
            if (game == null) {
                //check observes
                game = (gameObserveEnabled || multiGameObserveEnabled)
                        ? user.getObservedGameById(gameId)
                        : null;
            }

            if (game == null) {
                return false;
            }
        }

        // A room may carry several type flags, so it can pass an earlier check and still be
        // rejected here.
        if (chat.isTournamentRoom() && tournamentsDisabled) {
            return false;
        }

        if (chat.isExamineRoom() && examineBoardsDisabled) {
            return false;
        }

        return true;
    }


    /**
     * Parses the fields shared by all private-chat events and then delegates to postHandle, which
     * only chooses the listener callback.
     */
    protected abstract class GenericPrivateChatEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {

            Object from = data.get("from");
            Object to = data.get("to");
            // These casts throw ClassCastException if the payload holds another type.
            String id = (String) data.get("id");
            Boolean rsvp = (Boolean) data.get("rsvp");
            Object[] livemembers = (Object[]) data.get("livemembers");
            Object head = data.get("head");


            UserImpl headUser = (head != null)
                    ? ParseUtils.parseUser(head) : null;

            User fromUser = (from != null)
                    ? ParseUtils.parseUser(from) : null;

            User toUser = (to != null)
                    ? ParseUtils.parseUser(to) : null;

            // The id is checked only after head, from and to are parsed, so a parse failure there
            // is raised first.
            if (id == null) {
                throw new HandlerException("id is null");
            }

            // The chat is a new object holding only the id and is not looked up among the chats
            // the user has entered.
            Chat chat = new ChatImpl(id);

            List<ChatMember> members = new ArrayList<ChatMember>();
            if (livemembers != null) {
                for (Object liveMember : livemembers) {
                    UserImpl member = ParseUtils.parseUser(liveMember);
                    // Members that parse to null are skipped.
                    if (member != null) {
                        // isHead is null when the event names no head; otherwise it compares
                        // usernames. With head "alice" and members alice and bob, the flags are
                        // true and false.
                        Boolean isHead = (headUser != null)
                                ? member.getUsername().equals(headUser.getUsername()) : null;
                        members.add(new ChatMemberImpl(member.getUsername(), member, isHead));
                    }
                }
            }

            // The head is also passed separately, always flagged as head, even if it is absent
            // from livemembers.
            ChatMemberImpl headMember = (headUser != null)
                    ? new ChatMemberImpl(headUser.getUsername(), headUser, true) : null;

            postHandle(user, data, eventId, fromUser, toUser, chat, rsvp, members, headMember);
        }

        protected abstract void postHandle(SystemUserImpl user,
                Map data,
                String eventId,
                User from,
                User to,
                Chat chat,
                Boolean rsvp,
                List<ChatMember> livemembers,
                ChatMember headMember);
    }


    protected class ChatRequestEventHandler extends GenericPrivateChatEventHandler {

        protected void postHandle(SystemUserImpl user,
                Map data,
                String eventId,
                User from,
                User to,
                Chat chat,
                Boolean rsvp,
                List<ChatMember> livemembers,
                ChatMember headMember) {
            // Only the invitation callback receives the recipient, the member list and the head.
            user.getChatListener().onInvitedToPrivateChat(chat, from, to, livemembers, headMember);
        }
    }


    protected class CancelChatRequestEventHandler extends GenericPrivateChatEventHandler {

        protected void postHandle(SystemUserImpl user,
                Map data,
                String eventId,
                User from,
                User to,
                Chat chat,
                Boolean rsvp,
                List<ChatMember> livemembers,
                ChatMember headMember) {
            user.getChatListener().onPrivateChatInvitationCancelled(chat, from);
        }
    }

    protected class ChatRsvpEventHandler extends GenericPrivateChatEventHandler {

        protected void postHandle(SystemUserImpl user,
                Map data,
                String eventId,
                User from,
                User to,
                Chat chat,
                Boolean rsvp,
                List<ChatMember> livemembers,
                ChatMember headMember) {
            // rsvp is required for this event, and a missing value stops handling with a
            // HandlerException.
            if (rsvp == null) {
                throw new HandlerException("rsvp is null");
            }

            // true reports an accepted invitation and false a rejected one.
            if (rsvp) {
                user.getChatListener().onPrivateChatInvitationAccepted(chat, from);
            } else {
                user.getChatListener().onPrivateChatInvitationRejected(chat, from);
            }
        }
    }

    protected class ChatRemoveEventHandler extends GenericPrivateChatEventHandler {

        protected void postHandle(SystemUserImpl user,
                Map data,
                String eventId,
                User from,
                User to,
                Chat chat,
                Boolean rsvp,
                List<ChatMember> livemembers,
                ChatMember headMember) {
            user.getChatListener().onRemovedFromPrivateChat(chat, from);
        }
    }

    protected class VoiceKeyEventHandler extends GenericEventHandler {

        protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {

            // A missing "vkey" entry causes a NullPointerException on the next line.
            Map vkey = (Map) data.get("vkey");
            String roomid = (String) vkey.get("id");
            String role = (String) vkey.get("role");
            String key = (String) vkey.get("key");

            // If the room has not been entered, a placeholder chat holding only the id is created,
            // with a warning logged, so that the listener still receives the key.
            Chat chat = user.getChatById(roomid);
            if (chat == null) {
                Constants.LOG.warn("Chat is not entered, creating a fictive one: " +
                        "username=" + user.getUsername() +
                        ", roomId=" + roomid);
                chat = new ChatImpl(roomid);
            }

            // The listener is null-checked here as well, so this handler does not rely on
            // isHandlingPossible having run.
            if (user.getChatListener() != null) {
                user.getChatListener().onVoiceKeyReceived(chat, VoiceRole.getInstance(role), key);
            }
        }
    }


    /**
     * Besides the parent's condition, events are handled only when the user has a chat listener.
     */
    protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
        return super.isHandlingPossible(channelId, user, data) && user.getChatListener() != null;
    }

    /**
     * Entries are added to the parent's map, so a name also used by the parent would be replaced
     * here.
     */
    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        Map<String, EventHandler> rv = super.initEventHandlers();

        rv.put(EVENT_ROOM, new RoomEventHandler());
        rv.put(EVENT_ROOM_LIST, new RoomListEventHandler());
        rv.put(EVENT_CHAT_REQUEST, new ChatRequestEventHandler());
        rv.put(EVENT_CANCEL_CHAT_REQUEST, new CancelChatRequestEventHandler());
        rv.put(EVENT_CHAT_RSVP, new ChatRsvpEventHandler());
        rv.put(EVENT_CHAT_REMOVE, new ChatRemoveEventHandler());
        rv.put(EVENT_VOICE_KEY, new VoiceKeyEventHandler());

        return rv;
    }

    /**
     * No pagination listener is supplied for chat lists.
     */
    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        return null;
    }

    /**
     * Any parse failure is wrapped in a HandlerException carrying errMsg. A null map still parses
     * and returns the chat without storing it, and a repeated id overwrites the earlier entry.
     */
    protected static ChatImpl doCreateChatFromObjectAndPutToMap(Map<String, ChatImpl> chatMap, Object theObject,
            SystemUserImpl currentUser, String errMsg) {
        try {
            ChatImpl rv = ParseUtils.parseChat(theObject, currentUser);
            if (chatMap != null) {
                chatMap.put(rv.getId(), rv);
            }
            return rv;
        } catch (Exception x) {
            throw new HandlerException(errMsg, x);
        }
    }
}
