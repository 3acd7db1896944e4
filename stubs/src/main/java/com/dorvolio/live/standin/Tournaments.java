/*
 * Part of the plain stand-in of the game's server: scheduled tournaments and their players, started
 * at their start times and paired in the order the players joined (no real pairing system).
 */
package com.dorvolio.live.standin;

import static com.dorvolio.live.standin.StandInServer.map;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.cometd.bayeux.server.ServerSession;

class Tournaments extends StandInServer.Service {

    private static final String TOURNAMENT_CHANNEL = "^/tournament/\\d+$";

    static class Tournament {
        final Map<String, Object> state = new LinkedHashMap<String, Object>();
        final Set<String> players = new LinkedHashSet<String>();
        /** Each player's score from the results so far. */
        final Map<String, Double> scores = new HashMap<String, Double>();
        final List<Games.Game> games = new ArrayList<Games.Game>();
    }

    private final Map<Long, Tournament> tournaments = new LinkedHashMap<Long, Tournament>();
    /** Starts the tournaments at their start times. */
    final Timer timer = new Timer(true);

    Tournaments(final StandInServer server) {
        super(server);
        server.services.add(this);
        server.on("ScheduleTournament", (from, me, data) -> {
            Tournament tournament = new Tournament();
            long id = server.nextId();
            tournament.state.putAll(map("id", id, "status", "scheduled", "name", data.get("name"), "owner", server.user(me),
                    "starttime", data.get("starttime"), "time", map("basetime", data.get("basetime"), "timeinc", data.get("timeinc")),
                    "minml", data.get("minml"), "maxplayers", data.get("maxplayers"), "rounds", data.get("rounds"),
                    "rated", data.get("rated"), "titled", data.get("titled"), "minplayers", data.get("minplayers"),
                    "minrating", data.get("minrating"), "maxrating", data.get("maxrating"), "currentround", 0L));
            tournaments.put(id, tournament);
            scheduleStart(tournament);
            server.sendToJoined("/service/tournament", map("tid", "Tournament", "tournament", tournamentMap(tournament)));
        });
        server.on("JoinTournament", (from, me, data) -> answer(from, me, data, "TournamentJoined", true));
        server.on("WithdrawFromTournament", (from, me, data) -> answer(from, me, data, "TournamentWithdrawn", false));
        server.on("CancelTournament", (from, me, data) -> {
            Tournament tournament = tournaments.get(data.get("id"));
            boolean owner = tournament != null && me.equals(owner(tournament));
            Map<String, Object> event = map("tid", "TournamentCancelled", "tournament", map("id", data.get("id"), "rsvp", owner,
                    "codemessage", owner ? "tournament.cancelled" : "tournament.not.owner", "txt", "Cancelled by " + me));
            if (owner) {
                cancel(tournament, event);
            } else {
                server.send(from, "/service/tournament", event);
            }
        });
        server.on("QueryTournamentState", (from, me, data) -> {
            Tournament tournament = tournaments.get(data.get("id"));
            if (tournament != null) {
                server.send(from, "/tournament/" + data.get("id"), state("TournamentState", tournament));
            }
        });
    }

    int count() {
        return tournaments.size();
    }

    private static String owner(Tournament tournament) {
        return (String) ((Map) tournament.state.get("owner")).get("uid");
    }

    /** Cancels the tournament, telling its owner and players, and everyone on it. */
    private void cancel(Tournament tournament, Map<String, Object> event) {
        tournament.state.put("status", "cancelled");
        Set<String> told = new LinkedHashSet<String>(tournament.players);
        told.add(owner(tournament));
        for (String user : told) {
            server.send(user, "/service/tournament", event);
        }
        server.broadcast("/tournament/" + tournament.state.get("id"), state("TournamentState", tournament));
    }

    private void scheduleStart(final Tournament tournament) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (server) {
                        start(tournament);
                    }
                }
            }, new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse((String) tournament.state.get("starttime")));
        } catch (ParseException x) {
            x.printStackTrace();
        }
    }

    /** At its start time, a tournament with enough players goes in progress at round 1; else it is cancelled. */
    private void start(Tournament tournament) {
        if (!"scheduled".equals(tournament.state.get("status"))) {
            return;
        }
        Long minPlayers = (Long) tournament.state.get("minplayers");
        if (tournament.players.size() < (minPlayers != null ? minPlayers : 2)) {
            cancel(tournament, map("tid", "TournamentCancelled", "tournament", map("id", tournament.state.get("id"), "rsvp", true,
                    "codemessage", "tournament.cancelled", "txt", "Too few players")));
            return;
        }
        tournament.state.put("status", "in_progress");
        pair(tournament, 1L);
    }

    /** Pairs the players in order into the round's games; an odd player out gets a bye. */
    private void pair(Tournament tournament, long round) {
        Object id = tournament.state.get("id");
        String channel = "/tournament/" + id;
        tournament.state.put("currentround", round);
        server.broadcast(channel, state("TournamentState", tournament));
        List<String> players = new ArrayList<String>(tournament.players);
        for (int i = 0; i + 1 < players.size(); i += 2) {
            Games.Game game = server.games.start(map("gametype", "chess", "rated", tournament.state.get("rated"),
                    "time", tournament.state.get("time"), "tournamentid", id), players.get(i), players.get(i + 1));
            tournament.games.add(game);
            server.broadcast(channel, map("tid", "TournamentGame", "game", tournamentGame(tournament, game)));
        }
        if (players.size() % 2 == 1) {
            server.send(players.get(players.size() - 1), channel, map("tid", "TournamentBye",
                    "tournament", map("id", id, "currentround", round)));
        }
    }

    /** Scores a tournament game; when the round is over, pairs the next one or finishes the tournament. */
    void gameOver(Games.Game game) {
        Tournament tournament = tournaments.get(game.tournamentId);
        for (int i = 0; i < 2; i++) {
            String result = game.results[i];
            tournament.scores.merge(game.players[i], "win".equals(result) ? 1.0 : "agreed".equals(result) ? 0.5 : 0.0, Double::sum);
        }
        for (Games.Game played : tournament.games) {
            if (!played.isOver()) {
                server.broadcast("/tournament/" + game.tournamentId, state("TournamentState", tournament));
                return;
            }
        }
        long round = (Long) tournament.state.get("currentround");
        if (round < (Long) tournament.state.get("rounds")) {
            pair(tournament, round + 1);
        } else {
            tournament.state.put("status", "finished");
            server.broadcast("/tournament/" + game.tournamentId, state("TournamentState", tournament));
        }
    }

    private Map<String, Object> tournamentGame(Tournament tournament, Games.Game game) {
        return map("tournamentid", game.tournamentId, "gameid", game.id,
                "players", new Object[] {standing(tournament, game.players[0]), standing(tournament, game.players[1])},
                "results", game.results);
    }

    /** The player's standing: start place, score, and rating for the tournament's class (place is set by state). */
    private Map<String, Object> standing(Tournament tournament, String player) {
        return map("tournamentid", tournament.state.get("id"),
                "startplace", (long) new ArrayList<String>(tournament.players).indexOf(player) + 1,
                "score", tournament.scores.getOrDefault(player, 0.0), "opponentscore", 0.0,
                "rating", server.rating(player, Games.ratingClass("chess", (Map<String, Object>) tournament.state.get("time"))),
                "user", server.user(player));
    }

    /** Joins or withdraws the user, answers it, and tells everyone on the tournament. */
    private void answer(ServerSession session, String me, Map<String, Object> data, String tid, boolean join) {
        Tournament tournament = tournaments.get(data.get("id"));
        boolean success = tournament != null && "scheduled".equals(tournament.state.get("status"))
                && (join ? tournament.players.add(me) : tournament.players.remove(me));
        server.send(session, "/service/tournament", map("tid", tid, "tournament", map("id", data.get("id"), "rsvp", success,
                "codemessage", tid + (success ? ".ok" : ".refused"), "txt", me)));
        if (success) {
            server.broadcast("/tournament/" + data.get("id"), state("TournamentState", tournament));
        }
    }

    private Map<String, Object> tournamentMap(Tournament tournament) {
        Map<String, Object> rv = new LinkedHashMap<String, Object>(tournament.state);
        rv.put("players", tournament.players);
        return rv;
    }

    private Map<String, Object> state(String tid, Tournament tournament) {
        List<Map<String, Object>> standings = new ArrayList<Map<String, Object>>();
        for (String player : tournament.players) {
            standings.add(standing(tournament, player));
        }
        standings.sort(Comparator.comparing((Map<String, Object> standing) -> (Double) standing.get("score")).reversed());
        long place = 1;
        for (Map<String, Object> standing : standings) {
            standing.put("place", place++);
        }
        List<Object> games = new ArrayList<Object>();
        for (Games.Game game : tournament.games) {
            games.add(tournamentGame(tournament, game));
        }
        return map("tid", tid, "tournament", tournamentMap(tournament), "standings", standings, "games", games);
    }

    @Override
    void joined(ServerSession session, String me, String channel) {
        if ("/service/tournament".equals(channel)) {
            List<Object> mine = new ArrayList<Object>();
            for (Tournament tournament : tournaments.values()) {
                if (tournament.players.contains(me)) {
                    mine.add(tournamentMap(tournament));
                }
            }
            server.send(session, channel, map("tid", "TournamentList", "tournaments", mine));
        }
    }

    @Override
    void subscribed(ServerSession session, String me, String channel) {
        if (channel.matches(TOURNAMENT_CHANNEL)) {
            Tournament tournament = tournaments.get(Long.valueOf(channel.substring(12)));
            if (tournament != null) {
                server.send(session, channel, state("FullTournament", tournament));
            }
        }
    }
}
