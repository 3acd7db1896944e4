/*
 * Dispatches tournament channel events to the user's tournament listener. Full and state events
 * parse the tournament, standings and games from one data map and attach the two lists to the
 * tournament; the full event then registers it with the user, while the state event merges it into
 * the copy the user already holds, found by id. Game and bye events pass on a single parsed game,
 * or a tournament id and round number.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.TournamentGameImpl;
import com.dorvolio.live.client.impl.TournamentImpl;
import com.dorvolio.live.client.impl.TournamentUserStandingImpl;
import com.dorvolio.live.tools.Assert;

import java.util.List;
import java.util.Map;

public class TournamentChannelHandler
        extends GenericMultiEventChannelHandler {
    protected static final String EVENT_FULL_TOURNAMENT = "FullTournament";
    protected static final String EVENT_TOURNAMENT_STATE = "TournamentState";
    protected static final String EVENT_TOURNAMENT_GAME = "TournamentGame";
    protected static final String EVENT_TOURNAMENT_BYE = "TournamentBye";

    /**
     * Inner, non-static classes, so each instance belongs to the handler that creates it in
     * initEventHandlers.
     */
    protected class FullTournamentEventHandler
            extends GenericEventHandler {
        @Override
        protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
            TournamentImpl tournament = ParseUtils.parseTournament(data.get("tournament"), user);
            List<TournamentUserStandingImpl> standings = ParseUtils.parseTournamentStandings(data.get("standings"));
            List<TournamentGameImpl> games = ParseUtils.parseTournamentGames(data.get("games"), user);
            // Standings and games are attached before the user and listener see the tournament, so
            // both get it complete.
            tournament.setStandings(standings);
            tournament.setGames(games);
            // Registration happens before the listener check, so the user records the tournament
            // even when no listener is set.
            user.notifyTournamentEntered(tournament);
            if (user.getTournamentListener() != null) {
                user.getTournamentListener().onFullTournamentReceived(tournament);
            }
        }
    }

    protected class TournamentStateEventHandler
            extends GenericEventHandler {
        @Override
        protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
            TournamentImpl tournament = ParseUtils.parseTournament(data.get("tournament"), user);
            List<TournamentUserStandingImpl> standings = ParseUtils.parseTournamentStandings(data.get("standings"));
            List<TournamentGameImpl> games = ParseUtils.parseTournamentGames(data.get("games"), user);
            tournament.setStandings(standings);
            tournament.setGames(games);
            // A known tournament is updated in place and that existing instance, not the fresh
            // parse, goes to the listener.
            TournamentImpl userTournament = user.getTournamentById(tournament.getId());
            if (userTournament != null) {
                userTournament.update(tournament);
            } else {
                // An unknown id passes the freshly parsed tournament on without registering it
                // with the user.
                userTournament = tournament;
            }
            if (user.getTournamentListener() != null) {
                user.getTournamentListener().onTournamentStateChanged(userTournament);
            }
        }
    }

    protected class TournamentGameEventHandler
            extends GenericEventHandler {
        @Override
        protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
            // Unlike the tournament parses, the single game is parsed without the user.
            TournamentGameImpl game = ParseUtils.parseTournamentGame(data.get("game"));
            if (user.getTournamentListener() != null) {
                user.getTournamentListener().onTournamentGameReceived(game);
            }
        }
    }

    protected class TournamentByeEventHandler
            extends GenericEventHandler {
        @Override
        protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
            Map tournament = (Map) data.get("tournament");
            // Both values come from the nested "tournament" map and are asserted non-null before
            // any listener call.
            Long id = (Long) tournament.get("id");
            Long currentround = (Long) tournament.get("currentround");
            Assert.assertNotNull(id);
            Assert.assertNotNull(currentround);
            if (user.getTournamentListener() != null) {
                // intValue narrows the round to int, so a value above 2147483647 would wrap to a
                // negative number.
                user.getTournamentListener().onTournamentBye(id, currentround.intValue());
            }
        }
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        // The four tournament events are added on top of the parent's handlers, replacing any with
        // the same name.
        Map<String, EventHandler> rv = super.initEventHandlers();
        rv.put(EVENT_FULL_TOURNAMENT, new FullTournamentEventHandler());
        rv.put(EVENT_TOURNAMENT_STATE, new TournamentStateEventHandler());
        rv.put(EVENT_TOURNAMENT_GAME, new TournamentGameEventHandler());
        rv.put(EVENT_TOURNAMENT_BYE, new TournamentByeEventHandler());
        return rv;
    }
}
