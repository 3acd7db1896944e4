/*
 * Exercises the client's tournament calls against the server that StandInTest runs. These cover
 * scheduling from a filled TournamentImpl or from the long scheduleTournament overload, joining,
 * withdrawing, cancelling, entering, observing, querying, and playing a round at the start time.
 * Each test connects clients with the Tournaments feature and subscribes Recorder-backed
 * listeners. It then calls client methods and blocks on Recorder.await for a named callback,
 * reading the callback's arguments by index. awaitFull and awaitStatus skip events until the
 * wanted one arrives.
 */
package com.dorvolio.live.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import com.dorvolio.live.client.impl.TournamentImpl;
import com.dorvolio.live.util.GameTimeConfig;

public class TournamentTest extends StandInTest {

    /**
     * Sets the inherited aliceClient and bobClient fields, which schedule and the tests use
     * afterwards, so it must run before schedule.
     */
    private void connectOrganizers() throws InterruptedException {
        aliceClient = connect("alice", alice, ClientFeature.Tournaments);
        bobClient = connect("bob", bob, ClientFeature.Tournaments);
        aliceClient.subscribeToTournamentEvents(alice.of(TournamentListener.class));
        bobClient.subscribeToTournamentEvents(bob.of(TournamentListener.class));
    }

    /** Alice schedules a tournament, which both see; returns its id. */
    private Long schedule() throws InterruptedException {
        TournamentImpl tournament = new TournamentImpl();
        tournament.setTitle("Friday Blitz");
        // The start is 3600000 ms, one hour, ahead, so the tournament stays SCHEDULED for the
        // whole test instead of starting as in playsARoundAtTheStartTime.
        tournament.setStartTime(new Date(System.currentTimeMillis() + 3600000));
        tournament.setTimeConfig(new GameTimeConfig(3000, 20));
        tournament.setRequiredMembershipLevel(0);
        tournament.setMaxPlayers(8);
        tournament.setTotalRounds(5);
        tournament.setRated(true);
        aliceClient.scheduleTournament(tournament, alice.of(TournamentListener.class));
        // await returns the callback's arguments; index 1 holds the scheduled tournament.
        Tournament scheduled = (Tournament) alice.await("onTournamentScheduled")[1];
        assertEquals("Friday Blitz", scheduled.getTitle());
        // The status is read from the full tournament, not from the scheduled summary, and both
        // users receive that full tournament.
        assertEquals(TournamentStatus.SCHEDULED, awaitFull(alice, scheduled.getId()).getStatus());
        // Draining bob's copy here means his later awaits in the test see only events that come
        // after scheduling.
        awaitFull(bob, scheduled.getId());
        return scheduled.getId();
    }

    /** Waits for the full tournament of the id; one that the user played in an earlier test may come first. */
    private static Tournament awaitFull(Recorder recorder, Long id) throws InterruptedException {
        Tournament tournament;
        // id must not be null, since equals is called on it for every event taken.
        do {
            tournament = (Tournament) recorder.await("onFullTournamentReceived")[1];
        } while (!id.equals(tournament.getId()));
        return tournament;
    }

    @Test
    public void schedulesTournaments() throws Exception {
        connectOrganizers();
        schedule();
        // The asserts below pin the numeric arguments. 1200 and 2200 come back as min and max
        // rating, 6 as max players, 4 as rounds and 0 as required membership level.
        aliceClient.scheduleTournament("Saturday Rapid", new Date(System.currentTimeMillis() + 7200000), new GameTimeConfig(6000, 0),
                false, 1200, 2200, 6, 4, 0, alice.of(TournamentListener.class));
        // The id from onTournamentScheduled picks out this tournament, and awaitFull passes over
        // any full tournament with another id.
        Tournament full = awaitFull(alice, ((Tournament) alice.await("onTournamentScheduled")[1]).getId());
        assertEquals("Saturday Rapid", full.getTitle());
        assertEquals(Integer.valueOf(1200), full.getMinRating());
        assertEquals(Integer.valueOf(2200), full.getMaxRating());
        assertEquals(Integer.valueOf(6), full.getMaxPlayers());
        assertEquals(Integer.valueOf(4), full.getTotalRounds());
        assertEquals(Integer.valueOf(0), full.getRequiredMembershipLevel());
        assertEquals(Integer.valueOf(6000), full.getTimeConfig().getBaseTime());
    }

    @Test
    public void joinsWithdrawsAndCancels() throws Exception {
        connectOrganizers();
        Long id = schedule();
        bobClient.joinTournament(id);
        // Index 1 carries the tournament id and index 2 a Boolean telling whether the join
        // succeeded; the withdraw and cancel callbacks below use index 2 the same way.
        Object[] joined = bob.await("onTournamentJoined");
        assertEquals(id, joined[1]);
        assertEquals(Boolean.TRUE, joined[2]);
        // The organizer sees the join as a state change whose player list holds only bob.
        assertEquals(Arrays.asList("bob"), ((Tournament) alice.await("onTournamentStateChanged")[1]).getPlayers());
        bobClient.withdrawFromTournament(id);
        assertEquals(Boolean.TRUE, bob.await("onTournamentWithdrawn")[2]);
        assertEquals(0, ((Tournament) alice.await("onTournamentStateChanged")[1]).getPlayers().size());
        // bob did not schedule the tournament, so his cancel is refused with FALSE and only
        // alice's cancel leads to CANCELLED.
        bobClient.cancelTournament(id);
        assertEquals(Boolean.FALSE, bob.await("onTournamentCancelled")[2]);
        aliceClient.cancelTournament(id);
        assertEquals(Boolean.TRUE, alice.await("onTournamentCancelled")[2]);
        assertEquals(TournamentStatus.CANCELLED, ((Tournament) alice.await("onTournamentStateChanged")[1]).getStatus());
    }

    @Test
    public void entersAnAnnouncedTournamentOnce() throws Exception {
        connectOrganizers();
        Long id = schedule();
        // Entering first subscribes bob to this tournament's state changes, and the join that
        // follows must reach him exactly once.
        bobClient.enterTournament(id, bob.of(TournamentListener.class));
        bobClient.joinTournament(id);
        assertEquals(Arrays.asList("bob"), ((Tournament) bob.await("onTournamentStateChanged")[1]).getPlayers());
        // A second state change within 1000 ms would mean the join was delivered twice.
        assertNull(bob.poll("onTournamentStateChanged", 1000));
    }

    /** Waits for the state change that brings the tournament to the status. */
    private static Tournament awaitStatus(Recorder recorder, TournamentStatus status) throws InterruptedException {
        Tournament tournament;
        do {
            // Join events for each player also arrive as state changes, so these are skipped until
            // the status matches.
            tournament = (Tournament) recorder.await("onTournamentStateChanged")[1];
        } while (tournament.getStatus() != status);
        return tournament;
    }

    @Test
    public void playsARoundAtTheStartTime() throws Exception {
        // Three entrants with both Tournaments and GenericGameSupport, so each receives tournament
        // events and the game events of the paired game.
        Recorder carol = new Recorder();
        Recorder[] recorders = {alice, bob, carol};
        LiveChessClient[] players = new LiveChessClient[3];
        for (int i = 0; i < 3; i++) {
            players[i] = connect(new String[] {"alice", "bob", "carol"}[i], recorders[i], ClientFeature.Tournaments, ClientFeature.GenericGameSupport);
            players[i].subscribeToTournamentEvents(recorders[i].of(TournamentListener.class));
            players[i].subscribeToGameEvents(recorders[i].of(GameListener.class));
        }
        // Starts 3000 ms from now with a single round, room for 8 and null min and max rating, so
        // the round starts on its own while the test waits.
        players[0].scheduleTournament("Quick", new Date(System.currentTimeMillis() + 3000), new GameTimeConfig(3000, 0),
                true, null, null, 8, 1, 0, alice.of(TournamentListener.class));
        Long id = ((Tournament) alice.await("onTournamentScheduled")[1]).getId();
        for (int i = 0; i < 3; i++) {
            players[i].joinTournament(id);
            assertEquals(Boolean.TRUE, recorders[i].await("onTournamentJoined")[2]);
        }
        // With three entrants and one round, alice and bob are paired and carol is left out, which
        // the bye event below checks.
        assertEquals(Integer.valueOf(1), awaitStatus(carol, TournamentStatus.IN_PROGRESS).getCurrentRound());
        for (Recorder player : new Recorder[] {alice, bob}) {
            assertEquals(id, ((TournamentGame) player.await("onTournamentGameReceived")[1]).getTournamentId());
        }
        assertEquals(1, carol.await("onTournamentBye")[2]);
        Game game = (Game) alice.await("onGameReset")[1];
        assertEquals(id, game.getTournamentId());
        // alice resigns the only game, so bob wins it and the single round ends the tournament.
        players[0].makeResign(game, null);
        Tournament finished = awaitStatus(carol, TournamentStatus.FINISHED);
        // The first standing must be the winner, bob, with score 1 and rating 1600.
        TournamentUserStanding first = finished.getStandings().get(0);
        assertEquals("bob", first.getUser().getUsername());
        assertEquals(Float.valueOf(1), first.getScore());
        assertEquals(Integer.valueOf(1600), first.getRating());
    }

    @Test
    public void entersObservesAndQueries() throws Exception {
        connectOrganizers();
        Long id = schedule();
        Recorder carol = new Recorder();
        // carol connects without the Tournaments feature yet still enters, queries and observes.
        LiveChessClient carolClient = connect("carol", carol);
        carolClient.enterTournament(id, carol.of(TournamentListener.class));
        assertEquals(id, ((Tournament) carol.await("onFullTournamentReceived")[1]).getId());
        carolClient.queryTournamentState(id);
        assertEquals(id, ((Tournament) carol.await("onTournamentStateChanged")[1]).getId());
        // After exitTournament, carol must get no state change for bob's join; awaiting bob's own
        // change first makes sure the update was sent before carol is polled for 1000 ms.
        carolClient.exitTournament(id);
        bobClient.joinTournament(id);
        bob.await("onTournamentStateChanged");
        assertNull(carol.poll("onTournamentStateChanged", 1000));
        // Observing sends the full tournament again, now listing bob.
        carolClient.observeTournament(id, carol.of(TournamentListener.class));
        assertEquals(Arrays.asList("bob"), ((Tournament) carol.await("onFullTournamentReceived")[1]).getPlayers());
        // unobserveTournament stops the updates as exitTournament did, checked the same way with
        // bob's withdrawal.
        carolClient.unobserveTournament(id);
        bobClient.withdrawFromTournament(id);
        bob.await("onTournamentWithdrawn");
        assertNull(carol.poll("onTournamentStateChanged", 1000));
    }
}
