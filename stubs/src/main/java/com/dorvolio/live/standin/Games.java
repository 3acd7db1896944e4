/*
 * Part of the plain stand-in of the game's server: seeks, challenges, games, observing and
 * following, bughouse pairing and analysis requests. Moves are taken as the players send them.
 */
package com.dorvolio.live.standin;

import static com.dorvolio.live.standin.StandInServer.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cometd.bayeux.server.ServerSession;

class Games extends StandInServer.Service {

    private static final String SEEK_PAGES = "^/(fast)?seek(-t|-r)?/p\\d+$";
    private static final String GAME_PAGES = "^/game(-t)?/p\\d+$";
    private static final String GAME_CHANNEL = "^/game/\\d+$";

    static class Game {
        long id;
        String gametype;
        Object rated;
        Map<String, Object> time;
        String[] players;
        String moves = "";
        long seq;
        long[] clocks;
        String status = "in_progress";
        final Set<String> draws = new LinkedHashSet<String>();
        String[] results;
        Long tournamentId;

        boolean isOver() {
            return "finished".equals(status);
        }

        int indexOf(String player) {
            return Arrays.asList(players).indexOf(player);
        }
    }

    private final Map<Long, Map<String, Object>> challenges = new LinkedHashMap<Long, Map<String, Object>>();
    final Map<Long, Game> games = new LinkedHashMap<Long, Game>();
    /** Followed users by follower. */
    private final Map<String, Set<String>> follows = new HashMap<String, Set<String>>();

    Games(final StandInServer server) {
        super(server);
        server.services.add(this);
        server.on("Challenge", (from, me, data) -> challenge(me, data));
        server.on("ChallengeRSVP", (from, me, data) -> rsvp(me, (Long) data.get("id"), Boolean.TRUE.equals(data.get("rsvp"))));
        server.on("Move", (from, me, data) -> move(me, (Map<String, Object>) data.get("move")));
        server.on("Timeout", (from, me, data) -> {
            Game game = games.get(data.get("gid"));
            if (game != null && !game.isOver()) {
                end(game, (int) (game.seq % 2), "timeout", "win", game.players[(int) (game.seq % 2)] + " lost on time");
            } else if (game != null) {
                server.send(from, "/service/game", endGame(game, "Game over"));
            }
        });
        server.on("Resign", (from, me, data) -> ifPlaying(me, data, game ->
                end(game, game.indexOf(me), "resigned", "win", me + " resigned")));
        server.on("Abort", (from, me, data) -> ifPlaying(me, data, game ->
                end(game, game.indexOf(me), "aborted", "aborted", me + " aborted the game")));
        server.on("Draw", (from, me, data) -> ifPlaying(me, data, game -> {
            if (Boolean.TRUE.equals(data.get("decline"))) {
                game.draws.clear();
            } else if (!game.draws.isEmpty() && !game.draws.contains(me)) {
                end(game, 0, "agreed", "agreed", "Draw agreed");
                return;
            } else {
                game.draws.add(me);
            }
            server.broadcast("/game/" + game.id, map("tid", "GameState", "game", gameMap(game)));
        }));
        server.on("QueryGameState", (from, me, data) -> {
            Game game = games.get(data.get("gid"));
            if (game != null) {
                server.send(from, "/game/" + game.id, map("tid", "FullGame", "game", gameMap(game)));
            }
        });
        server.on("QueryGameArchive", (from, me, data) -> {
            List<Object> archive = new ArrayList<Object>();
            for (Game game : games.values()) {
                if (game.isOver() && game.indexOf((String) data.get("uid")) >= 0) {
                    archive.add(gameMap(game));
                }
            }
            server.send(from, "/service/game", map("tid", "GameArchive", "user", server.user((String) data.get("uid")), "games", archive));
        });
        server.on("AdjustClocks", (from, me, data) -> {
            Game game = games.get(data.get("gid"));
            int index = game != null ? game.indexOf((String) data.get("uid")) : -1;
            if (index >= 0) {
                Long clock = (Long) data.get("clock");
                Long adjust = (Long) data.get("adjustclock");
                game.clocks[index] = clock != null ? clock : game.clocks[index] + (adjust != null ? adjust : 0);
                server.broadcast("/game/" + game.id, map("tid", "AdjustClocks", "gid", game.id, "player", server.user(game.players[index]),
                        "clock", clock, "adjustclock", adjust, "resultclock", game.clocks[index]));
            }
        });
        server.on("Observe", (from, me, data) -> observe(from, (String) data.get("to")));
        server.on("Follow", (from, me, data) -> {
            String to = (String) data.get("to");
            follows.computeIfAbsent(me, k -> new HashSet<String>()).add(to);
            server.send(from, "/service/user", map("tid", "Follow", "to", to, "success", true));
            followedUserList(from, me);
            observe(from, to);
        });
        server.on("Unfollow", (from, me, data) -> {
            boolean success = follows.containsKey(me) && follows.get(me).remove(data.get("to"));
            server.send(from, "/service/user", map("tid", "Unfollow", "to", data.get("to"), "success", success));
            followedUserList(from, me);
        });
        server.on("Top", (from, me, data) -> {
            Game top = null;
            for (Game game : inProgress()) {
                if (("friend".equals(data.get("type")) || ratingClass(game).equals(data.get("type")))
                        && (top == null || ratingSum(game) > ratingSum(top))) {
                    top = game;
                }
            }
            if (top != null) {
                server.send(from, "/service/game", map("tid", "Game", "game", gameMap(top), "top", true));
            }
        });
        for (String tid : new String[] {"RequestBughousePair", "CancelBughousePairRequest", "AcceptBughousePairRequest", "DeclineBughousePairRequest"}) {
            // an accept or decline comes from the one asked, and names the one who asked
            boolean answer = tid.startsWith("Accept") || tid.startsWith("Decline");
            server.on(tid, (from, me, data) -> {
                String other = (String) data.get("to");
                Map<String, Object> event = map("tid", tid, "from", server.user(answer ? other : me), "to", server.user(answer ? me : other));
                server.send(me, "/service/game", event);
                server.send(other, "/service/game", event);
            });
        }
        server.on("RequestComputerAnalysis", (from, me, data) -> {
            Game game = games.get(data.get("gid"));
            boolean success = game != null && game.isOver();
            server.send(from, "/service/game", map("tid", "RequestComputerAnalysis", "gid", data.get("gid"), "success", success,
                    "codeMessage", success ? "analysis.requested" : "analysis.game.not.finished"));
        });
    }

    interface GameAction {
        void act(Game game);
    }

    /** Runs the action on the game the request names, if the user plays it and it is not over. */
    private void ifPlaying(String me, Map<String, Object> data, GameAction action) {
        Game game = games.get(data.get("gid"));
        if (game != null && !game.isOver() && game.indexOf(me) >= 0) {
            action.act(game);
        }
    }

    List<Game> inProgress() {
        List<Game> rv = new ArrayList<Game>();
        for (Game game : games.values()) {
            if (!game.isOver()) {
                rv.add(game);
            }
        }
        return rv;
    }

    List<Map<String, Object>> seeks() {
        List<Map<String, Object>> rv = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> challenge : challenges.values()) {
            if (!challenge.containsKey("to")) {
                rv.add(challenge);
            }
        }
        return rv;
    }

    /** The game the user plays, or null. */
    Game playedBy(String username) {
        for (Game game : inProgress()) {
            if (game.indexOf(username) >= 0) {
                return game;
            }
        }
        return null;
    }

    private void challenge(String me, Map<String, Object> data) {
        long id = server.nextId();
        Map<String, Object> challenge = map("id", id, "from", server.user(me), "gametype", data.get("gametype"),
                "color", data.get("color"), "rated", data.get("rated"),
                "time", map("basetime", data.get("basetime"), "timeinc", data.get("timeinc")),
                "minml", data.get("minml"), "minrating", data.get("minrating"), "maxrating", data.get("maxrating"),
                "rematchgid", data.get("rematchgid"));
        String to = (String) data.get("to");
        if (to != null) {
            challenge.put("to", map("uid", to));
            StandInServer.Account recipient = server.accounts.get(to);
            if (recipient == null || !recipient.blocked.contains(me)) {
                server.send(to, "/service/game", map("tid", "Challenge", "challenge", challenge));
            }
        } else {
            server.broadcastMatching(SEEK_PAGES, map("tid", "Challenge", "challenge", challenge));
        }
        challenges.put(id, challenge);
        server.send(me, "/service/game", map("tid", "Challenge", "challenge", challenge));
    }

    private void rsvp(String me, Long id, boolean accepted) {
        Map<String, Object> challenge = challenges.remove(id);
        if (challenge == null) {
            return;
        }
        String challenger = (String) ((Map) challenge.get("from")).get("uid");
        Map to = (Map) challenge.get("to");
        String recipient = to != null ? (String) to.get("uid") : null;
        if (recipient == null) {
            server.broadcastMatching(SEEK_PAGES, map("tid", "ChallengeRemove", "challenge", map("id", id)));
        }
        Map<String, Object> answer = map("tid", "ChallengeRSVP", "challenge", map("id", id, "by", me, "rsvp", String.valueOf(accepted)));
        if (accepted) {
            server.send(challenger, "/service/game", answer);
            server.send(me, "/service/game", answer);
            boolean challengerBlack = Long.valueOf(2).equals(challenge.get("color"));
            start(challenge, challengerBlack ? me : challenger, challengerBlack ? challenger : me);
        } else if (me.equals(challenger)) {
            server.send(me, "/service/game", answer);
            if (recipient != null) {
                server.send(recipient, "/service/game", map("tid", "ChallengeRemove",
                        "challenge", map("id", id, "expire", false, "txt", me + " cancelled the challenge")));
            }
        } else {
            server.send(challenger, "/service/game", answer);
            server.send(me, "/service/game", answer);
        }
    }

    /** Starts a game of the challenge's type and time (and tournament, for a tournament's game). */
    Game start(Map<String, Object> challenge, String white, String black) {
        Game game = new Game();
        game.id = server.nextId();
        game.tournamentId = (Long) challenge.get("tournamentid");
        game.gametype = (String) challenge.get("gametype");
        game.rated = challenge.get("rated");
        game.time = (Map<String, Object>) challenge.get("time");
        game.players = new String[] {white, black};
        long base = (Long) game.time.get("basetime");
        game.clocks = new long[] {base, base};
        games.put(game.id, game);
        Map<String, Object> event = map("tid", "Game", "game", gameMap(game));
        for (String player : game.players) {
            server.send(player, "/service/game", event);
        }
        for (Map.Entry<String, Set<String>> follow : follows.entrySet()) {
            for (String player : game.players) {
                if (follow.getValue().contains(player)) {
                    server.send(follow.getKey(), "/service/game", map("tid", "Game", "game", gameMap(game), "observed", server.user(player)));
                    break;
                }
            }
        }
        server.broadcastMatching(GAME_PAGES, event);
        return game;
    }

    private void move(String me, Map<String, Object> move) {
        Game game = games.get(move.get("gid"));
        if (game == null || game.isOver() || !Long.valueOf(game.seq).equals(move.get("seq")) || game.indexOf(me) != game.seq % 2) {
            return;
        }
        game.moves += move.get("move");
        game.clocks[(int) (game.seq % 2)] = (Long) move.get("clock");
        game.seq++;
        game.draws.remove(game.players[(int) (game.seq % 2)]);
        server.broadcast("/game/" + game.id, map("tid", "GameState", "game", gameMap(game)));
    }

    /** Ends the game: the player at the index gets the first result, the other the second. */
    void end(Game game, int index, String result, String otherResult, String message) {
        game.status = "finished";
        game.results = new String[2];
        game.results[index] = result;
        game.results[1 - index] = otherResult;
        Map<String, Object> event = endGame(game, message);
        Set<String> recipients = new LinkedHashSet<String>(Arrays.asList(game.players));
        recipients.addAll(server.subscribers("/game/" + game.id));
        for (String recipient : recipients) {
            server.send(recipient, "/service/game", event);
        }
        server.broadcastMatching(GAME_PAGES, map("tid", "GameRemove", "game", map("id", game.id)));
        if (game.tournamentId != null) {
            server.tournaments.gameOver(game);
        }
    }

    private Map<String, Object> endGame(Game game, String message) {
        String ratingClass = ratingClass(game);
        return map("tid", "EndGame", "game", gameMap(game), "message", message, "codemessage", game.results[0],
                "ratings", new Object[] {server.rating(game.players[0], ratingClass), server.rating(game.players[1], ratingClass)},
                "ratingchanges", new Object[] {0L, 0L});
    }

    Map<String, Object> gameMap(Game game) {
        List<Object> draws = new ArrayList<Object>();
        for (String player : game.draws) {
            draws.add(map("uid", player));
        }
        Map<String, Object> rv = map("id", game.id, "gametype", game.gametype, "rated", game.rated, "time", game.time,
                "players", new Object[] {server.user(game.players[0]), server.user(game.players[1])},
                "status", game.status, "seq", game.seq, "moves", game.moves,
                "clocks", new Object[] {game.clocks[0], game.clocks[1]}, "draws", draws, "tournamentid", game.tournamentId);
        if (game.isOver()) {
            rv.put("results", game.results);
            rv.put("gameage", 1L);
        }
        return rv;
    }

    private static String ratingClass(Game game) {
        return ratingClass(game.gametype, game.time);
    }

    /** The rating class code of a game type and time, from its time class (by the estimate). */
    static String ratingClass(Object gametype, Map<String, Object> time) {
        long estimate = estimate(time);
        String timeClass = estimate < 1800 ? "lightning" : estimate < 9000 ? "blitz" : "standard";
        return "bughouse".equals(gametype) ? "bughouse" : "chess960".equals(gametype) ? timeClass + "960" : timeClass;
    }

    /** The time a game is estimated to take: base plus 40 increments. */
    private static long estimate(Map<String, Object> time) {
        return (Long) time.get("basetime") + 40 * (Long) time.get("timeinc");
    }

    /** The game's players' ratings for its class, added up. */
    private long ratingSum(Game game) {
        long rv = 0;
        for (String player : game.players) {
            rv += server.ratingToSort(player, ratingClass(game));
        }
        return rv;
    }

    private void followedUserList(ServerSession session, String me) {
        List<Object> users = new ArrayList<Object>();
        for (String followed : follows.getOrDefault(me, Collections.<String>emptySet())) {
            users.add(server.user(followed));
        }
        server.send(session, "/service/user", map("tid", "FollowedUserList", "users", users));
    }

    /** Takes the session to the game the user plays, or else to the board the user runs. */
    void observe(ServerSession session, String username) {
        Game game = playedBy(username);
        if (game != null) {
            server.send(session, "/service/game", map("tid", "Game", "game", gameMap(game), "observed", server.user(username)));
        } else {
            server.boards.observeOwnedBy(session, username);
        }
    }

    @Override
    void joined(ServerSession session, String me, String channel) {
        if ("/service/game".equals(channel)) {
            List<Object> mine = new ArrayList<Object>();
            for (Map<String, Object> challenge : challenges.values()) {
                Map to = (Map) challenge.get("to");
                if (me.equals(((Map) challenge.get("from")).get("uid")) || (to != null && me.equals(to.get("uid")))) {
                    mine.add(challenge);
                }
            }
            server.send(session, channel, map("tid", "ChallengeList", "challenges", mine));
            Game game = playedBy(me);
            server.send(session, channel, map("tid", "GameList", "games", game != null ? new Object[] {gameMap(game)} : new Object[0]));
        }
    }

    @Override
    void subscribed(ServerSession session, String me, String channel) {
        if (channel.matches(GAME_CHANNEL)) {
            Game game = games.get(Long.valueOf(channel.substring(6)));
            if (game != null) {
                server.send(session, channel, map("tid", "FullGame", "game", gameMap(game)));
            }
        } else if (channel.matches(GAME_PAGES)) {
            List<Game> games = inProgress();
            if (channel.startsWith("/game-t/")) {
                games.sort(Comparator.comparing((Game game) -> estimate(game.time)));
            }
            List<Object> page = new ArrayList<Object>();
            for (Game game : StandInServer.page(games, channel)) {
                page.add(gameMap(game));
            }
            server.send(session, channel, map("tid", "GameList", "games", page, "total", (long) games.size()));
        } else if (channel.matches(SEEK_PAGES)) {
            List<Map<String, Object>> seeks = seeks();
            if (channel.contains("seek-t/")) {
                seeks.sort(Comparator.comparing((Map<String, Object> seek) -> estimate((Map<String, Object>) seek.get("time"))));
            } else if (channel.contains("seek-r/")) {
                seeks.sort(Comparator.comparing((Map<String, Object> seek) -> server.ratingToSort((String) ((Map) seek.get("from")).get("uid"),
                        ratingClass(seek.get("gametype"), (Map<String, Object>) seek.get("time")))).reversed());
            }
            server.send(session, channel, map("tid", "ChallengeList", "challenges", StandInServer.page(seeks, channel),
                    "total", (long) seeks.size()));
        }
    }

    @Override
    void left(String me) {
        for (Game game : inProgress()) {
            if (game.indexOf(me) >= 0) {
                end(game, game.indexOf(me), "abandoned", "win", me + " left the game");
            }
        }
        for (Map<String, Object> challenge : new ArrayList<Map<String, Object>>(challenges.values())) {
            if (me.equals(((Map) challenge.get("from")).get("uid"))) {
                rsvp(me, (Long) challenge.get("id"), false);
            }
        }
    }
}
