/*
 * Part of the plain stand-in of the game's server: public, private and game chat rooms.
 */
package com.dorvolio.live.standin;

import static com.dorvolio.live.standin.StandInServer.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerSession;

class Chats extends StandInServer.Service {

    private static final String ROOM_CHANNEL = "^/chat/.+$";

    static class Room {
        final String id;
        final String name;
        String head;
        final Set<String> members = new LinkedHashSet<String>();
        final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();

        Room(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();

    Chats(final StandInServer server) {
        super(server);
        server.services.add(this);
        rooms.put("R1", new Room("R1", "Lobby"));
        rooms.put("R2", new Room("R2", "Openings"));
        server.on("Chat", (from, me, data) -> {
            Room room = room((String) data.get("id"));
            Map<String, Object> message = map("id", room.id, "txt", data.get("txt"), "txtid", server.nextId(),
                    "dateTime", System.currentTimeMillis(), "from", server.user(me));
            room.messages.add(message);
            server.broadcast("/chat/" + room.id, map("tid", "Chat", "message", message));
        });
        server.on("RemoveText", (from, me, data) -> {
            Room room = room((String) data.get("id"));
            room.messages.removeIf(message -> message.get("txtid").equals(data.get("txtid")));
            server.broadcast("/chat/" + room.id, map("tid", "RemoveText", "id", room.id, "from", server.user(me), "txtid", data.get("txtid")));
        });
        server.on("RemoveTextArchive", (from, me, data) -> {
            String author = (String) data.get("to");
            for (Room room : rooms.values()) {
                if (data.get("id") == null || room.id.equals(data.get("id"))) {
                    boolean removed = false;
                    for (Iterator<Map<String, Object>> i = room.messages.iterator(); i.hasNext(); ) {
                        if (author.equals(((Map) i.next().get("from")).get("uid"))) {
                            i.remove();
                            removed = true;
                        }
                    }
                    if (removed || room.id.equals(data.get("id"))) {
                        server.broadcast("/chat/" + room.id, map("tid", "RemoveTextArchive", "id", room.id,
                                "from", server.user(me), "to", server.user(author)));
                    }
                }
            }
        });
        server.on("DisableChat", (from, me, data) -> server.broadcast("/chat/" + data.get("id"),
                map("tid", "DisableChat", "id", data.get("id"), "from", server.user(me))));
        server.on("ChatRequest", (from, me, data) -> {
            Room room = rooms.get(data.get("id"));
            if (room == null) {
                room = new Room("C" + server.nextId(), "Private chat of " + me);
                room.head = me;
                room.members.add(me);
                rooms.put(room.id, room);
                server.send(from, "/service/chat", map("tid", "Room", "room", roomMap(room)));
            }
            server.send((String) data.get("to"), "/service/chat", invitation("ChatRequest", room, me, (String) data.get("to")));
        });
        server.on("CancelChatRequest", (from, me, data) -> server.send((String) data.get("to"), "/service/chat",
                invitation("CancelChatRequest", room((String) data.get("id")), me, (String) data.get("to"))));
        server.on("ChatRsvp", (from, me, data) -> {
            Room room = room((String) data.get("id"));
            Map<String, Object> answer = invitation("ChatRsvp", room, me, (String) data.get("to"));
            answer.put("rsvp", data.get("rsvp"));
            server.send((String) data.get("to"), "/service/chat", answer);
            if (Boolean.TRUE.equals(data.get("rsvp"))) {
                room.members.add(me);
                server.send(from, "/service/chat", map("tid", "Room", "room", roomMap(room)));
                // the user joins the room's channel here too: one removed before was taken off it,
                // while his client still holds it
                server.bayeux.createIfAbsent("/chat/" + room.id);
                ServerChannel channel = server.bayeux.getChannel("/chat/" + room.id);
                for (ServerSession session : server.sessionsOf(me)) {
                    channel.subscribe(session);
                }
            }
        });
        server.on("ChatRemove", (from, me, data) -> {
            Room room = room((String) data.get("id"));
            String removed = (String) data.get("to");
            room.members.remove(removed);
            server.send(removed, "/service/chat", invitation("ChatRemove", room, me, removed));
            // leaving the room's channel tells the members that stay (see unsubscribed); the removed user is told apart
            ServerChannel channel = server.bayeux.getChannel("/chat/" + room.id);
            for (ServerSession session : server.sessionsOf(removed)) {
                if (channel != null) {
                    channel.unsubscribe(session);
                }
            }
            server.send(removed, "/chat/" + room.id, memberStatus(room, removed, false));
        });
        server.on("RequestVoiceKey", (from, me, data) -> server.send(from, "/service/chat", map("tid", "VoiceKey",
                "vkey", map("id", data.get("id"), "role", data.get("role"), "key", Long.toHexString(server.nextId() * 7919)))));
        server.on("QueryPublicRoomInfo", (from, me, data) -> {
            Map<String, Object> counts = new LinkedHashMap<String, Object>();
            for (Room room : rooms.values()) {
                if (room.id.startsWith("R")) {
                    counts.put(room.id, (long) server.subscribers("/chat/" + room.id).size());
                }
            }
            server.send(from, "/chat", map("tid", "PublicRoomInfo", "roommembercounts", counts));
        });
    }

    /** The room of the id, made on first use for game, board and tournament rooms. */
    private Room room(String id) {
        Room rv = rooms.get(id);
        if (rv == null) {
            rv = new Room(id, id);
            rooms.put(id, rv);
        }
        return rv;
    }

    private Map<String, Object> roomMap(Room room) {
        return map("id", room.id, "name", room.name, "message", "Welcome to " + room.name);
    }

    private Map<String, Object> invitation(String tid, Room room, String from, String to) {
        List<Object> members = new ArrayList<Object>();
        for (String member : room.members) {
            members.add(server.user(member));
        }
        return map("tid", tid, "id", room.id, "from", server.user(from), "to", server.user(to), "livemembers", members,
                "head", room.head != null ? server.user(room.head) : null);
    }

    private Map<String, Object> memberStatus(Room room, String username, boolean entered) {
        return map("tid", "MemberStatus", "member", map("roomid", room.id, "uid", username, "status", entered,
                "head", username.equals(room.head)));
    }

    /** A private chat's channel takes only the chat's members, so a removed member's late subscription is refused. */
    boolean canSubscribe(String me, String channel) {
        Room room = channel.matches(ROOM_CHANNEL) ? rooms.get(channel.substring(6)) : null;
        return room == null || !room.id.startsWith("C") || room.members.contains(me);
    }

    @Override
    void joined(ServerSession session, String me, String channel) {
        List<Object> list = new ArrayList<Object>();
        for (Room room : rooms.values()) {
            if ("/chat".equals(channel) ? room.id.startsWith("R") : room.id.startsWith("C") && room.members.contains(me)) {
                list.add(roomMap(room));
            }
        }
        if ("/chat".equals(channel) || "/service/chat".equals(channel)) {
            server.send(session, channel, map("tid", "RoomList", "rooms", list));
        }
    }

    @Override
    void subscribed(ServerSession session, String me, String channel) {
        if (!channel.matches(ROOM_CHANNEL)) {
            return;
        }
        Room room = room(channel.substring(6));
        List<Object> members = new ArrayList<Object>();
        for (String member : server.subscribers(channel)) {
            members.add(server.user(member));
        }
        Map<String, Object> status = memberStatus(room, me, true);
        for (ServerSession other : server.bayeux.getChannel(channel).getSubscribers()) {
            server.send(other, channel, status);
        }
        server.send(session, channel, map("tid", "Members", "room", map("id", room.id, "count", (long) members.size(),
                "livemembers", members, "head", room.head != null ? server.user(room.head) : null)));
        server.send(session, channel, map("tid", "ChatArchive", "id", room.id, "messages", room.messages));
    }

    @Override
    void unsubscribed(ServerSession session, String me, String channel) {
        if (channel.matches(ROOM_CHANNEL)) {
            server.broadcast(channel, memberStatus(room(channel.substring(6)), me, false));
        }
    }

    @Override
    void left(String me) {
        for (Room room : rooms.values()) {
            room.members.remove(me);
        }
    }
}
