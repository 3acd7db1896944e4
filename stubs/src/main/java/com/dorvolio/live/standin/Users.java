/*
 * Part of the plain stand-in of the game's server: sessions, settings, friends, lag, user lists,
 * public events, admin messages and announces.
 */
package com.dorvolio.live.standin;

import static com.dorvolio.live.standin.StandInServer.map;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerSession;

class Users extends StandInServer.Service {

    private static final String USER_PAGES = "^/user(-b|-q|-l)?/p\\d+$";
    private static final String EVENT_PAGES = "^/event/p\\d+$";

    /** Friend requests not yet answered, as "from>to". */
    private final Set<String> pendingFriends = new HashSet<String>();
    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();

    Users(final StandInServer server, String eventsFile) throws IOException {
        super(server);
        server.services.add(this);
        BufferedReader in = new BufferedReader(new FileReader(eventsFile));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+", 4);
                if (words.length == 4 && !words[0].startsWith("#")) {
                    events.add(map("id", words[0], "type", words[1], "date", words[2], "title", words[3], "status", "scheduled"));
                }
            }
        } finally {
            in.close();
        }
        server.on("QueryLagInfo", (from, me, data) -> server.send(from, "/service/user",
                map("tid", "LagInfo", "user", server.user((String) data.get("uid")), "lagms", 40L)));
        server.on("SaveSettings", (from, me, data) -> {
            account(me).settings = (Map<String, Object>) data.get("settings");
            server.recorded.add(data);
        });
        server.on("Block", (from, me, data) -> {
            account(me).blocked.add((String) data.get("to"));
            server.recorded.add(data);
        });
        server.on("Unblock", (from, me, data) -> {
            account(me).blocked.remove(data.get("to"));
            server.recorded.add(data);
        });
        server.on("RequestFriend", (from, me, data) -> {
            pendingFriends.add(me + ">" + data.get("to"));
            friendEvent("RequestFriend", me, (String) data.get("to"));
        });
        server.on("AcceptFriendRequest", (from, me, data) -> {
            String requester = (String) data.get("to");
            if (pendingFriends.remove(requester + ">" + me)) {
                account(me).friends.add(requester);
                account(requester).friends.add(me);
                friendEvent("AcceptFriendRequest", me, requester);
                server.send(me, "/service/user", map("tid", "FriendStatus", "friend", server.user(requester)));
                server.send(requester, "/service/user", map("tid", "FriendStatus", "friend", server.user(me)));
            }
        });
        server.on("DeclineFriendRequest", (from, me, data) -> {
            if (pendingFriends.remove(data.get("to") + ">" + me)) {
                friendEvent("DeclineFriendRequest", me, (String) data.get("to"));
            }
        });
        server.on("DeleteFriend", (from, me, data) -> {
            account(me).friends.remove(data.get("to"));
            account((String) data.get("to")).friends.remove(me);
            friendEvent("DeleteFriend", me, (String) data.get("to"));
        });
        for (String tid : new String[] {"Warn", "Mute", "Kick", "Ban"}) {
            server.on(tid, (from, me, data) -> adminMessage(tid, me, data));
        }
        server.on("Shutdown", (from, me, data) -> {
            String minutes = String.valueOf(data.get("minutes"));
            server.broadcast("/admin", map("tid", "Shutdown", "from", server.user(me), "codemessage", minutes));
            server.broadcast("/announce", map("tid", "Announce", "from", server.user(me), "type", "shutdown",
                    "txt", "The server stops in " + minutes + " minutes", "codemessage", minutes));
        });
        server.on("Maintenance", (from, me, data) -> server.broadcast("/admin", map("tid", "Maintenance",
                "from", server.user(me), "codemessage", Boolean.TRUE.equals(data.get("on")) ? "on" : "off")));
        server.on("Announce", (from, me, data) -> server.broadcast("/announce", map("tid", "Announce",
                "from", server.user(me), "type", "system", "codemessage", data.get("txt"))));
        server.on("RequestPaginationInfo", (from, me, data) -> paginationInfo(from, (String) data.get("startswith")));
    }

    private StandInServer.Account account(String name) {
        return server.accounts.get(name);
    }

    private void friendEvent(String tid, String from, String to) {
        Map<String, Object> event = map("tid", tid, "from", server.user(from), "to", server.user(to));
        server.send(from, "/service/user", event);
        server.send(to, "/service/user", event);
    }

    /** Sends a moderator's or staff member's admin message: its text as reason, the target's name as txt. */
    private void adminMessage(String tid, String me, Map<String, Object> data) {
        StandInServer.Account sender = account(me);
        Object level = sender.flags.get("ml");
        if (!sender.flags.containsKey("mod") && !(level instanceof Long && (Long) level >= 90)) {
            return;
        }
        String target = (String) data.get("to");
        Map<String, Object> event = map("tid", tid, "from", server.user(me), "to", server.user(target),
                "reason", data.get("txt"), "txt", target, "period", data.get("period"));
        if ("Ban".equals(tid)) {
            server.kicked.add(target);
        }
        server.send(target, "/service/user", event);
        server.broadcast("/admin", event);
    }

    private void paginationInfo(ServerSession session, String startsWith) {
        List<String> names = new ArrayList<String>(server.online());
        int index = 0;
        while (index < names.size() && startsWith != null && names.get(index).compareTo(startsWith) < 0) {
            index++;
        }
        for (ServerChannel channel : session.getSubscriptions()) {
            if (channel.getId().matches(USER_PAGES)) {
                server.send(session, channel.getId(), map("tid", "PaginationInfo", "startswith", startsWith,
                        "page", (long) (index / 20), "total", (long) names.size()));
            }
        }
    }

    @Override
    void joined(ServerSession session, String me, String channel) {
        if (!"/service/user".equals(channel)) {
            return;
        }
        StandInServer.Account account = account(me);
        for (ServerSession earlier : server.sessionsOf(me)) {
            if (earlier != session) {
                server.send(earlier, "/service/user", map("tid", "Reenter"));
            }
        }
        List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
        for (String friend : account.friends) {
            friends.add(server.user(friend));
        }
        friendStatus(me);
        List<Map<String, Object>> pending = new ArrayList<Map<String, Object>>();
        for (String request : pendingFriends) {
            if (request.endsWith(">" + me)) {
                pending.add(server.user(request.substring(0, request.indexOf('>'))));
            }
        }
        List<String> blocking = new ArrayList<String>();
        for (StandInServer.Account other : server.accounts.values()) {
            if (other.blocked.contains(me)) {
                blocking.add(other.name);
            }
        }
        server.send(session, "/service/user", map("tid", "User", "user", server.user(me),
                "settings", account.settings != null ? account.settings : map("pieces", "classic", "board", "green", "size", 60L),
                "idletimeout", 6000L, "blocked", account.blocked, "blocking", blocking,
                "friends", friends, "pendingfriends", pending,
                "stats", map("users", (long) server.online().size(), "games", (long) server.games.inProgress().size(),
                        "seeks", (long) server.games.seeks().size(), "tournaments", (long) server.tournaments.count(),
                        "dispatchedtimeavg", 0.0)));
        server.send(session, "/service/user", map("tid", "VersionInfo", "protocol", session.getAttribute("protocol")));
        server.broadcastMatching(USER_PAGES, map("tid", "User", "user", server.user(me)));
    }

    @Override
    void subscribed(ServerSession session, String me, String channel) {
        if (channel.matches(USER_PAGES)) {
            List<String> names = new ArrayList<String>(server.online());
            final String order = channel.startsWith("/user-b") ? "blitz" : channel.startsWith("/user-q") ? "lightning"
                    : channel.startsWith("/user-l") ? "standard" : null;
            if (order != null) {
                Collections.sort(names, Comparator.comparing((String name) -> server.ratingToSort(name, order)).reversed());
            }
            List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
            for (String name : StandInServer.page(names, channel)) {
                page.add(server.user(name));
            }
            server.send(session, channel, map("tid", "UserList", "users", page, "total", (long) names.size()));
        } else if (channel.matches(EVENT_PAGES)) {
            server.send(session, channel, map("tid", "PublicEventList", "events", StandInServer.page(events, channel),
                    "total", (long) events.size()));
        }
    }

    /** Tells the user's friends whether the user is online. */
    private void friendStatus(String me) {
        for (String friend : account(me).friends) {
            server.send(friend, "/service/user", map("tid", "FriendStatus", "friend", server.user(me)));
        }
    }

    @Override
    void left(String me) {
        friendStatus(me);
        server.broadcastMatching(USER_PAGES, map("tid", "UserRemove", "user", map("uid", me)));
    }
}
