/*
 * Exercises seeks, challenges and played games end to end. Each test connects clients to the
 * StandInServer that StandInTest starts, acts through LiveChessClient and checks the listener
 * callbacks recorded by Recorder proxies. Recorder hands back the earliest unconsumed call of a
 * callback with the method name at index 0, so array indices here are listener argument positions
 * plus one. Many steps await a callback only to consume it, so that a later await cannot pick up a
 * stale earlier call. A poll that returns null within one second shows that a callback never
 * arrived.
 */
package com.dorvolio.live.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.Test;

import com.dorvolio.live.client.impl.ChallengeImpl;
import com.dorvolio.live.rules.GameResult;

public class GameTest extends StandInTest {

    @Test
    public void seekListFollowsSeeks() throws Exception {
        // connectPlayers connects alice and bob with GenericGameSupport and subscribes both to
        // challenge and game events.
        connectPlayers();
        Recorder carol = new Recorder();
        LiveChessClient carolClient = connect("carol", carol, ClientFeature.GenericGameSupport);
        // The initial list arrives in onSeekListReceived as the collection at index 2, and it is
        // empty because nobody has seeked yet.
        SubscriptionId seeks = carolClient.subscribeToSeekList(LiveChessClient.SeekListOrderBy.Default, 0, carol.of(SeekListListener.class));
        assertEquals(0, ((Collection<?>) carol.await("onSeekListReceived")[2]).size());
        // Alice's seek reaches carol as onSeekItemAdded, tagged at index 1 with the id that
        // subscribeToSeekList returned.
        aliceClient.sendChallenge(LiveChessClientFacade.createSimpleSeek(LiveChessClientFacade.createUser("alice")), alice.of(ChallengeListener.class));
        Object[] added = carol.await("onSeekItemAdded");
        assertEquals(seeks, added[1]);
        Challenge seek = (Challenge) added[2];
        assertEquals("alice", seek.getFrom().getUsername());
        assertTrue(seek.isSeek());
        // Alice's own onChallengeReceived echo carries the challenge she can cancel. Cancelling it
        // removes the seek, and the removed seek's id arrives at index 2.
        aliceClient.cancelChallenge((Challenge) alice.await("onChallengeReceived")[1]);
        assertEquals(seek.getId(), carol.await("onSeekItemRemoved")[2]);
        // After unsubscribing, bob's seek must not reach carol. Bob's echo is awaited first so
        // that the seek surely exists before the one-second poll.
        carolClient.unsubscribeFromSeekList(seeks);
        bobClient.sendChallenge(LiveChessClientFacade.createSimpleSeek(LiveChessClientFacade.createUser("bob")), bob.of(ChallengeListener.class));
        bob.await("onChallengeReceived");
        assertNull(carol.poll("onSeekItemAdded", 1000));
    }

    @Test
    public void seekListMovesToSeeksWhileAGameIsPlayed() throws Exception {
        connectPlayers();
        // Bob subscribes before any game starts, and the test checks that his subscription id
        // still tags new seeks while he plays.
        SubscriptionId seeks = bobClient.subscribeToSeekList(LiveChessClient.SeekListOrderBy.Time, 0, bob.of(SeekListListener.class));
        bob.await("onSeekListReceived");
        startGame(3000);
        Recorder carol = new Recorder();
        // Carol connects only after the game has started, so her seek is created while bob is in a
        // game.
        connect("carol", carol, ClientFeature.GenericGameSupport)
                .sendChallenge(LiveChessClientFacade.createSimpleSeek(LiveChessClientFacade.createUser("carol")), carol.of(ChallengeListener.class));
        assertEquals(seeks, bob.await("onSeekItemAdded")[1]);
    }

    @Test
    public void seekListIsOrderedByRating() throws Exception {
        connectPlayers();
        // Each echo is awaited so that both seeks exist before carol subscribes and both appear in
        // her initial list.
        bobClient.sendChallenge(LiveChessClientFacade.createSimpleSeek(LiveChessClientFacade.createUser("bob")), bob.of(ChallengeListener.class));
        bob.await("onChallengeReceived");
        aliceClient.sendChallenge(LiveChessClientFacade.createSimpleSeek(LiveChessClientFacade.createUser("alice")), alice.of(ChallengeListener.class));
        alice.await("onChallengeReceived");
        Recorder carol = new Recorder();
        connect("carol", carol).subscribeToSeekList(LiveChessClient.SeekListOrderBy.Rating, 0, carol.of(SeekListListener.class));
        Iterator<?> seeks = ((Collection<?>) carol.await("onSeekListReceived")[2]).iterator();
        // Rating order puts alice's seek ahead of bob's even though bob seeked first.
        assertEquals("alice", ((Challenge) seeks.next()).getFrom().getUsername());
        assertEquals("bob", ((Challenge) seeks.next()).getFrom().getUsername());
    }

    @Test
    public void challengesReachBothSides() throws Exception {
        connectPlayers();
        aliceClient.sendChallenge(LiveChessClientFacade.createSimpleChallenge(LiveChessClientFacade.createUser("alice"), "bob"), alice.of(ChallengeListener.class));
        Challenge challenge = (Challenge) bob.await("onChallengeReceived")[1];
        assertEquals("bob", challenge.getTo());
        // The cancel is reported differently to each side: alice gets the canceller's name at
        // index 2, bob gets the challenge id at index 1.
        aliceClient.cancelChallenge((Challenge) alice.await("onChallengeReceived")[1]);
        assertEquals("alice", alice.await("onChallengeCancelled")[2]);
        assertEquals(challenge.getId(), bob.await("onChallengeCancelled")[1]);

        aliceClient.sendChallenge(LiveChessClientFacade.createSimpleChallenge(LiveChessClientFacade.createUser("alice"), "bob"), alice.of(ChallengeListener.class));
        challenge = (Challenge) bob.await("onChallengeReceived")[1];
        alice.await("onChallengeReceived");
        // Rejection tells alice who rejected at index 2, while bob's own copy of the challenge is
        // reported as cancelled by bob.
        bobClient.rejectChallenge(challenge, bob.of(ChallengeListener.class));
        assertEquals("bob", alice.await("onChallengeRejected")[2]);
        assertEquals("bob", bob.await("onChallengeCancelled")[2]);

        // the client sends only its own user's challenges
        aliceClient.sendChallenge(LiveChessClientFacade.createSimpleChallenge(LiveChessClientFacade.createUser("bob"), "alice"), alice.of(ChallengeListener.class));
        assertNull(alice.poll("onChallengeReceived", 1000));

        // a user who blocks the challenger is not challenged
        bobClient.blockUser(LiveChessClientFacade.createUser("alice"));
        // Waits until the server has recorded the Block message, so the block is in force before
        // alice challenges again.
        recorded("Block");
        aliceClient.sendChallenge(LiveChessClientFacade.createSimpleChallenge(LiveChessClientFacade.createUser("alice"), "bob"), alice.of(ChallengeListener.class));
        // Alice still receives her own echo, but the blocked challenge never reaches bob.
        alice.await("onChallengeReceived");
        assertNull(bob.poll("onChallengeReceived", 1000));
        bobClient.unblockUser(LiveChessClientFacade.createUser("alice"));
        // The block is lifted and awaited because the server is shared by every test in the class.
        recorded("Unblock");
    }

    @Test
    public void challengesWithTheSameIdAreOneKey() {
        // Two challenges differing only in their target but sharing id 7 collapse to one HashSet
        // entry, so equality and hash code depend on the id alone.
        ChallengeImpl sent = (ChallengeImpl) LiveChessClientFacade.createSimpleChallenge(LiveChessClientFacade.createUser("alice"), "bob");
        ChallengeImpl changed = (ChallengeImpl) LiveChessClientFacade.createSimpleChallenge(LiveChessClientFacade.createUser("alice"), "carol");
        sent.setId(7L);
        changed.setId(7L);
        assertEquals(1, new HashSet<Challenge>(Arrays.asList(sent, changed)).size());
    }

    @Test
    public void playsAGameToMate() throws Exception {
        connectPlayers();
        Recorder debug = new Recorder();
        // The debug listener reports each published move, with the move text at index 3 of
        // onMovePublished.
        aliceClient.subscribeToDebugGameEvents(debug.of(DebugGameListener.class));
        // game[0] is alice's copy of the game and game[1] is bob's, and alice plays white.
        Game[] game = startGame(3000);
        assertEquals("alice", game[1].getWhitePlayer().getUsername());
        move(aliceClient, game[0], "f2f3", alice, bob);
        assertEquals("f2f3", debug.await("onMovePublished")[3]);
        move(bobClient, game[1], "e7e5", alice, bob);
        try {
            // A king cannot move from e1 to e3, so the client refuses the move with
            // IllegalArgumentException.
            aliceClient.makeMove(game[0], "e1e3");
            fail("an illegal move is refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // After e7e5 it is white's turn, so bob's move is refused. Any RuntimeException is
            // accepted here.
            bobClient.makeMove(game[1], "d7d5");
            fail("a move out of turn is refused");
        } catch (RuntimeException expected) {
        }
        move(aliceClient, game[0], "g2g4", alice, bob);
        move(bobClient, game[1], "d8h4", alice, bob);
        // f3, e5, g4, Qh4# is the fastest possible mate, and both players' copies must hold the
        // same SAN text.
        assertEquals("f3 e5 g4 Qh4#", game[0].getMovesInSanNotation().trim());
        assertEquals("f3 e5 g4 Qh4#", game[1].getMovesInSanNotation().trim());
        // Resigning after the mate ends the game. Results and ratings are listed with white,
        // alice, first, so alice gets RESIGNED and bob gets WIN.
        aliceClient.makeResign(game[0], null);
        for (Recorder recorder : new Recorder[] {alice, bob}) {
            Game over = (Game) recorder.await("onGameOver")[1];
            assertTrue(over.isGameOver());
            assertEquals(GameResult.RESIGNED, over.getResults().get(0));
            assertEquals(GameResult.WIN, over.getResults().get(1));
            assertEquals(Arrays.asList(1500, 1600), over.getRatings());
        }
    }

    @Test
    public void drawOfferedByBothEndsTheGame() throws Exception {
        connectPlayers();
        Game[] game = startGame(3000);
        // Bob's copy shows alice's offer as pending, and alice's own update is consumed so the
        // next await sees a fresh one.
        aliceClient.makeDraw(game[0], "draw?");
        assertTrue(((Game) bob.await("onGameUpdated")[1]).isDrawOfferedByPlayer("alice"));
        alice.await("onGameUpdated");
        // Rejecting the draw clears alice's pending offer in her copy.
        bobClient.rejectDraw(game[1], null);
        assertTrue(!((Game) alice.await("onGameUpdated")[1]).isDrawOfferedByPlayer("alice"));
        bob.await("onGameUpdated");
        // A fresh offer from alice followed by bob's own offer ends the game as DRAW_AGREED for
        // both players.
        aliceClient.makeDraw(game[0], null);
        bob.await("onGameUpdated");
        bobClient.makeDraw(game[1], null);
        assertEquals(GameResult.DRAW_AGREED, ((Game) alice.await("onGameOver")[1]).getResultForPlayer("alice"));
        assertEquals(GameResult.DRAW_AGREED, ((Game) bob.await("onGameOver")[1]).getResultForPlayer("bob"));
    }

    @Test
    public void abortAndFlagFallEndTheGame() throws Exception {
        connectPlayers();
        Game[] game = startGame(3000);
        // Bob aborts, and alice's game-over copy records ABORTED as bob's result.
        bobClient.abortGame(game[1], null);
        assertEquals(GameResult.ABORTED, ((Game) alice.await("onGameOver")[1]).getResultForPlayer("bob"));
        bob.await("onGameOver");
        Recorder debug = new Recorder();
        aliceClient.subscribeToDebugGameEvents(debug.of(DebugGameListener.class));
        // A base time of 10 runs out almost at once. The debug listener subscribed just before
        // sees the timeout, and the asserts show that alice, as white, is the one who runs out of
        // time.
        startGame(10);
        debug.await("onTimeoutPublished");
        Game over = (Game) bob.await("onGameOver")[1];
        assertEquals(GameResult.TIMEOUT, over.getResultForPlayer("alice"));
        assertEquals(GameResult.WIN, over.getResultForPlayer("bob"));
    }

    @Test
    public void clocksStateAndExit() throws Exception {
        connectPlayers();
        Game[] game = startGame(3000);
        // Alice sets bob's clock to 2000. onGameClockAdjusted carries the adjusted user at index 2
        // and the new time at index 5.
        aliceClient.adjustClocks(game[0].getId(), "bob", 2000, null);
        Object[] adjusted = bob.await("onGameClockAdjusted");
        assertEquals("bob", ((User) adjusted[2]).getUsername());
        assertEquals(Integer.valueOf(2000), adjusted[5]);
        // The state query is answered through onGameReset for the same game.
        bobClient.queryGameState(game[1].getId());
        assertEquals(game[1].getId(), ((Game) bob.await("onGameReset")[1]).getId());
        // After bob exits, alice still receives the update for her move but bob does not.
        bobClient.exitGame(game[1]);
        aliceClient.makeMove(game[0], "e2e4");
        alice.await("onGameUpdated");
        assertNull(bob.poll("onGameUpdated", 1000));
    }

    @Test
    public void opponentsClockStopsWhileItWaitsToStart() throws Exception {
        connectPlayers();
        Game[] game = startGame(3000);
        // bob's lag of 1 s makes alice's copy of his clock wait 2 s before it counts down
        move(aliceClient, game[0], "e2e4", alice, bob);
        move(bobClient, game[1], "e7e5", alice, bob);
        // Bob has moved, so it is alice's turn. Two readings of bob's clock taken 300 ms apart on
        // alice's copy must match, so that clock is not running.
        Thread.sleep(2500);
        long stopped = game[0].getActualClockForPlayerMs("bob");
        Thread.sleep(300);
        assertEquals(stopped, (long) game[0].getActualClockForPlayerMs("bob"));
    }

    @Test
    public void gameListAndArchive() throws Exception {
        connectPlayers();
        Recorder carol = new Recorder();
        LiveChessClient carolClient = connect("carol", carol, ClientFeature.GenericGameSupport);
        // Carol subscribes to game events as well as to the game list before any game starts.
        carolClient.subscribeToGameEvents(carol.of(GameListener.class));
        SubscriptionId list = carolClient.subscribeToGameList(LiveChessClient.GameListOrderBy.Default, 0, carol.of(GameListListener.class));
        carol.await("onGameListReceived");
        Game[] game = startGame(3000);
        // The new game appears in carol's list, tagged with her subscription id at index 1.
        Object[] added = carol.await("onGameItemAdded");
        assertEquals(list, added[1]);
        assertEquals(game[0].getId(), ((Game) added[2]).getId());
        aliceClient.makeResign(game[0], null);
        // Resigning removes the game from the list, and the removed game's id arrives at index 2.
        assertEquals(game[0].getId(), carol.await("onGameItemRemoved")[2]);
        carolClient.queryGameArchive("alice");
        Object[] archive = carol.await("onGameArchiveReceived");
        assertEquals("alice", ((User) archive[1]).getUsername());
        // The archive for alice must hold at least the game she has just resigned.
        assertTrue(((Collection<?>) archive[2]).size() >= 1);
    }
}
