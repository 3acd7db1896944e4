/*
 * Part of the plain stand-in of the game's server: examine boards, their members and invitations.
 */
package com.dorvolio.live.standin;

import static com.dorvolio.live.standin.StandInServer.map;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cometd.bayeux.server.ServerSession;

class Boards extends StandInServer.Service {

    private static final String BOARD_PAGES = "^/examine/p\\d+$";
    private static final String BOARD_CHANNEL = "^/examine/\\d+$";
    /** What a board keeps of an examine action, by the request's key. */
    private static final String[] SETUP_KEYS = {"title", "private", "presented", "minml", "initpos", "moves", "ply",
            "rules", "resetallowed", "flip", "pgn", "results"};

    static class Board {
        final Map<String, Object> state = new LinkedHashMap<String, Object>();
        final String owner;
        final Map<String, String> roles = new LinkedHashMap<String, String>();
        final Set<String> muted = new HashSet<String>();

        Board(String owner) {
            this.owner = owner;
        }
    }

    private final Map<Long, Board> boards = new LinkedHashMap<Long, Board>();

    Boards(final StandInServer server) {
        super(server);
        server.services.add(this);
        server.on("Examine", (from, me, data) -> start(from, me, data));
        StandInServer.Request fromGame = (from, me, data) -> {
            Games.Game game = server.games.games.get(data.get("gid"));
            if (game != null) {
                start(from, me, map("title", "Game " + game.id, "moves", game.moves, "ply", game.seq));
            }
        };
        server.on("ExamineGame", fromGame);
        server.on("ExamineArchiveGame", fromGame);
        server.on("ExamineAction", (from, me, data) -> ifOwner(me, data, board -> {
            setUp(board, data);
            board.state.put("squares", edit((String) board.state.get("squares"), data.get("squaresadd"), data.get("squaresremove")));
            board.state.put("arrows", edit((String) board.state.get("arrows"), data.get("arrowsadd"), data.get("arrowsremove")));
            server.broadcast("/examine/" + data.get("id"), map("tid", "ExamineBoardState", "examine", boardMap(board, false)));
        }));
        server.on("ExamineRole", (from, me, data) -> ifOwner(me, data, board -> {
            String uid = (String) data.get("uid");
            if (data.get("role") != null) {
                board.roles.put(uid, (String) data.get("role"));
            } else {
                board.roles.remove(uid);
            }
            memberStatus(board, uid);
        }));
        server.on("ExamineMute", (from, me, data) -> ifOwner(me, data, board -> {
            for (Map.Entry<String, String> member : board.roles.entrySet()) {
                boolean student = "student".equals(member.getValue());
                boolean observer = "observer".equals(member.getValue());
                if (member.getKey().equals(data.get("uid")) || Boolean.TRUE.equals(data.get("all")) && !board.owner.equals(member.getKey())
                        || Boolean.TRUE.equals(data.get("allstudents")) && student
                        || Boolean.TRUE.equals(data.get("allobservers")) && observer) {
                    if (Boolean.TRUE.equals(data.get("mute"))) {
                        board.muted.add(member.getKey());
                    } else {
                        board.muted.remove(member.getKey());
                    }
                    memberStatus(board, member.getKey());
                }
            }
        }));
        server.on("ExamineInvite", (from, me, data) -> ifOwner(me, data, board ->
                server.send((String) data.get("uid"), "/service/examine", map("tid", "ExamineBoard", "examine", boardMap(board, true)))));
        server.on("CancelExamineInvite", (from, me, data) -> ifOwner(me, data, board ->
                server.send((String) data.get("uid"), "/service/examine", map("tid", "CancelExamineInvite", "id", data.get("id")))));
        server.on("ExamineRsvp", (from, me, data) -> {
            Board board = boards.get(data.get("id"));
            if (board != null) {
                server.send(board.owner, "/service/examine", map("tid", "ExamineRsvp", "id", data.get("id"),
                        "rsvp", data.get("rsvp"), "user", server.user(me)));
            }
        });
    }

    interface BoardAction {
        void act(Board board);
    }

    private void ifOwner(String me, Map<String, Object> data, BoardAction action) {
        Board board = boards.get(data.get("id"));
        if (board != null && board.owner.equals(me)) {
            action.act(board);
        }
    }

    private void start(ServerSession session, String me, Map<String, Object> data) {
        Board board = new Board(me);
        board.state.put("id", server.nextId());
        setUp(board, data);
        board.state.put("squares", data.get("squaresadd"));
        board.state.put("arrows", data.get("arrowsadd"));
        boards.put((Long) board.state.get("id"), board);
        board.roles.put(me, "owner");
        server.send(session, "/service/examine", map("tid", "ExamineBoard", "examine", boardMap(board, false)));
        if (!Boolean.TRUE.equals(board.state.get("private"))) {
            server.broadcastMatching(BOARD_PAGES, map("tid", "ExamineBoard", "examine", boardMap(board, false)));
        }
    }

    private static void setUp(Board board, Map<String, Object> data) {
        for (String key : SETUP_KEYS) {
            if (data.get(key) != null) {
                board.state.put(key, data.get(key));
            }
        }
    }

    /** Adds the given marks to a space-separated list and takes the others out. */
    private static String edit(String marks, Object add, Object remove) {
        List<String> rv = new ArrayList<String>();
        for (String mark : ((marks != null ? marks : "") + " " + (add != null ? add : "")).trim().split("\\s+")) {
            if (!mark.isEmpty() && !rv.contains(mark) && (remove == null || !((String) remove).contains(mark))) {
                rv.add(mark);
            }
        }
        return String.join(" ", rv);
    }

    private Map<String, Object> boardMap(Board board, boolean invited) {
        Map<String, Object> rv = new LinkedHashMap<String, Object>(board.state);
        rv.put("invited", invited);
        rv.put("owner", server.user(board.owner));
        rv.put("totalmemberscount", (long) board.roles.size());
        rv.put("limited", false);
        return rv;
    }

    private Map<String, Object> member(Board board, String username) {
        return map("id", board.state.get("id"), "user", server.user(username), "role", board.roles.get(username),
                "muted", board.muted.contains(username));
    }

    private void memberStatus(Board board, String username) {
        server.broadcast("/examine/" + board.state.get("id"), map("tid", "ExamineMemberStatus", "member", member(board, username)));
    }

    /** Takes the session to a board the user owns, if there is one. */
    void observeOwnedBy(ServerSession session, String username) {
        for (Board board : boards.values()) {
            if (board.owner.equals(username)) {
                server.send(session, "/service/examine", map("tid", "ExamineBoard", "examine", boardMap(board, false)));
                return;
            }
        }
    }

    @Override
    void joined(ServerSession session, String me, String channel) {
        if ("/service/examine".equals(channel)) {
            List<Object> mine = new ArrayList<Object>();
            for (Board board : boards.values()) {
                if (board.roles.containsKey(me)) {
                    mine.add(boardMap(board, false));
                }
            }
            server.send(session, channel, map("tid", "ExamineBoardList", "examineboards", mine));
        }
    }

    @Override
    void subscribed(ServerSession session, String me, String channel) {
        if (channel.matches(BOARD_PAGES)) {
            List<Object> open = new ArrayList<Object>();
            for (Board board : boards.values()) {
                if (!Boolean.TRUE.equals(board.state.get("private"))) {
                    open.add(boardMap(board, false));
                }
            }
            server.send(session, channel, map("tid", "ExamineBoardList", "examineboards", StandInServer.page(open, channel),
                    "total", (long) open.size()));
        } else if (channel.matches(BOARD_CHANNEL)) {
            Board board = boards.get(Long.valueOf(channel.substring(9)));
            if (board != null) {
                if (!board.roles.containsKey(me)) {
                    board.roles.put(me, "observer");
                    memberStatus(board, me);
                }
                server.send(session, channel, map("tid", "FullExamineBoard", "examine", boardMap(board, false)));
                List<Object> members = new ArrayList<Object>();
                for (String member : board.roles.keySet()) {
                    members.add(member(board, member));
                }
                server.send(session, channel, map("tid", "ExamineMembers", "examine", map("id", board.state.get("id"),
                        "livemembers", members, "totalmemberscount", (long) members.size(), "limited", false)));
            }
        }
    }

    @Override
    void unsubscribed(ServerSession session, String me, String channel) {
        if (channel.matches(BOARD_CHANNEL)) {
            Board board = boards.get(Long.valueOf(channel.substring(9)));
            if (board != null && board.roles.remove(me) != null) {
                memberStatus(board, me);
                if (board.owner.equals(me)) {
                    boards.remove(board.state.get("id"));
                    server.broadcastMatching(BOARD_PAGES, map("tid", "ExamineBoardRemove", "examine", map("id", board.state.get("id"))));
                }
            }
        }
    }
}
