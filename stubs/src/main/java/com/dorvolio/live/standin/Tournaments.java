/*
 * Part of the plain stand-in of the game's server: scheduled tournaments and their players.
 */
package com.dorvolio.live.standin;

import static com.dorvolio.live.standin.StandInServer.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cometd.bayeux.server.ServerSession;

class Tournaments extends StandInServer.Service {

    private static final String TOURNAMENT_CHANNEL = "^/tournament/\\d+$";

    static class Tournament {
        final Map<String, Object> state = new LinkedHashMap<String, Object>();
        final Set<String> players = new LinkedHashSet<String>();
    }

    private final Map<Long, Tournament> tournaments = new LinkedHashMap<Long, Tournament>();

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
            server.sendToJoined("/service/tournament", map("tid", "Tournament", "tournament", tournamentMap(tournament)));
        });
        server.on("JoinTournament", (from, me, data) -> answer(from, me, data, "TournamentJoined", true));
        server.on("WithdrawFromTournament", (from, me, data) -> answer(from, me, data, "TournamentWithdrawn", false));
        server.on("CancelTournament", (from, me, data) -> {
            Tournament tournament = tournaments.get(data.get("id"));
            boolean owner = tournament != null && me.equals(((Map) tournament.state.get("owner")).get("uid"));
            Map<String, Object> event = map("tid", "TournamentCancelled", "tournament", map("id", data.get("id"), "rsvp", owner,
                    "codemessage", owner ? "tournament.cancelled" : "tournament.not.owner", "txt", "Cancelled by " + me));
            server.send(from, "/service/tournament", event);
            if (owner) {
                tournament.state.put("status", "cancelled");
                for (String player : tournament.players) {
                    server.send(player, "/service/tournament", event);
                }
                server.broadcast("/tournament/" + data.get("id"), state("TournamentState", tournament));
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
        List<Object> standings = new ArrayList<Object>();
        long place = 1;
        for (String player : tournament.players) {
            standings.add(map("tournamentid", tournament.state.get("id"), "startplace", place, "place", place++,
                    "score", 0.0, "opponentscore", 0.0, "rating", 1500L, "user", server.user(player)));
        }
        return map("tid", tid, "tournament", tournamentMap(tournament), "standings", standings, "games", new Object[0]);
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
