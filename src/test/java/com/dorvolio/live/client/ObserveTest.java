/*
 * Checks watching games that other users play: observing a game by id, by player, by following a
 * user and by asking for the top game, plus bughouse pairing and computer-analysis requests. Alice
 * and bob play through StandInTest's helpers, while carol connects with GameObserve and
 * GenericGameSupport to watch. Several tests end their game by resigning so that no game is left
 * running on the shared server.
 */
package com.dorvolio.live.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.dorvolio.live.util.GameRatingClass;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.GameType;

public class ObserveTest extends StandInTest {

    private final Recorder carol = new Recorder();

    /**
     * Carol needs GameObserve as well as GenericGameSupport to receive observed games.
     */
    private LiveChessClient connectCarol() throws InterruptedException {
        return connect("carol", carol, ClientFeature.GameObserve, ClientFeature.GenericGameSupport);
    }

    @Test
    public void observesAGameToItsEnd() throws Exception {
        connectPlayers();
        Game[] game = startGame(3000);
        LiveChessClient carolClient = connectCarol();
        carolClient.observeGame(game[0].getId(), carol.of(GameListener.class));
        // Observing starts with onGameReset for the observed game. move() then waits for carol's
        // update too.
        assertEquals(game[0].getId(), ((Game) carol.await("onGameReset")[1]).getId());
        move(aliceClient, game[0], "e2e4", alice, bob, carol);
        aliceClient.makeResign(game[0], null);
        assertTrue(((Game) carol.await("onGameOver")[1]).isGameOver());

        game = startGame(3000);
        carolClient.observeGame(game[0].getId(), carol.of(GameListener.class));
        carol.await("onGameReset");
        // After unobserving, alice's move must not reach carol, even though both players still get
        // it.
        carolClient.unobserveGame(game[0].getId());
        move(aliceClient, game[0], "e2e4", alice, bob);
        assertNull(carol.poll("onGameUpdated", 1000));
        aliceClient.makeResign(game[0], null);
    }

    @Test
    public void observesWhatAUserPlays() throws Exception {
        connectPlayers();
        Game[] game = startGame(3000);
        // Observing bob by username delivers the game he is currently playing.
        connectCarol().observe("bob", carol.of(GameListener.class), carol.of(ExamineBoardListener.class));
        assertEquals(game[0].getId(), ((Game) carol.await("onGameReset")[1]).getId());
        aliceClient.makeResign(game[0], null);
    }

    @Test
    public void followsAUser() throws Exception {
        connectPlayers();
        LiveChessClient carolClient = connectCarol();
        carolClient.subscribeToFollowEvents(carol.of(FollowListener.class));
        carolClient.follow("alice", carol.of(FollowListener.class), carol.of(GameListener.class), carol.of(ExamineBoardListener.class));
        // The follow is confirmed with the username at index 1 and TRUE at index 2.
        Object[] confirmed = carol.await("onFollowConfirmed");
        assertEquals("alice", confirmed[1]);
        assertEquals(Boolean.TRUE, confirmed[2]);
        assertEquals("alice", ((List<? extends User>) carol.await("onFollowedUserListReceived")[1]).get(0).getUsername());
        Game[] game = startGame(3000);
        // Following alice delivers her new game to carol without any observe call.
        assertEquals(game[0].getId(), ((Game) carol.await("onGameReset")[1]).getId());
        aliceClient.makeResign(game[0], null);
        carolClient.unfollow("alice", carol.of(FollowListener.class));
        assertEquals("alice", carol.await("onUnfollowConfirmed")[1]);
        // After unfollowing, carol's followed-user list comes back empty.
        assertTrue(((List<?>) carol.await("onFollowedUserListReceived")[1]).isEmpty());
        carolClient.unsubscribeFromFollowEvents();
    }

    @Test
    public void observesTheTopGame() throws Exception {
        connectPlayers();
        startGame(3000);
        // mod (1800) and dave (1700) play a blitz game rated higher than alice's and bob's
        Recorder mod = new Recorder();
        Recorder dave = new Recorder();
        LiveChessClient daveClient = connect("dave", dave, ClientFeature.GenericGameSupport);
        daveClient.subscribeToChallengeEvents(dave.of(ChallengeListener.class));
        daveClient.subscribeToGameEvents(dave.of(GameListener.class));
        // Mod challenges dave directly, with mod as white and the same 3000 base time that
        // startGame uses.
        connect("mod", mod, ClientFeature.GenericGameSupport).sendChallenge(LiveChessClientFacade.createCustomSeekOrChallenge(
                LiveChessClientFacade.createUser("mod"), "dave", GameType.Chess, PieceColor.WHITE, true, new GameTimeConfig(3000, 0),
                null, null, null), mod.of(ChallengeListener.class));
        daveClient.acceptChallenge((Challenge) dave.await("onChallengeReceived")[1], dave.of(ChallengeListener.class));
        Long topId = ((Game) dave.await("onGameReset")[1]).getId();
        LiveChessClient carolClient = connectCarol();
        // The top game is the mod-dave game rather than alice-bob's, and it is marked as
        // top-observed.
        carolClient.observeTopGame(carol.of(GameListener.class));
        Game top = (Game) carol.await("onGameReset")[1];
        assertEquals(topId, top.getId());
        assertTrue(top.isTopObserved());
        carolClient.unobserveGame(top.getId());
        // The top game is not Standard, so the Standard request gets no reset within one second.
        // The Blitz request then returns the same game.
        carolClient.observeTopGame(GameRatingClass.Standard, carol.of(GameListener.class));
        assertNull(carol.poll("onGameReset", 1000));
        carolClient.observeTopGame(GameRatingClass.Blitz, carol.of(GameListener.class));
        assertEquals(topId, ((Game) carol.await("onGameReset")[1]).getId());
    }

    @Test
    public void pairsForBughouse() throws Exception {
        connectPlayers();
        aliceClient.subscribeToBughouseEvents(alice.of(BughouseListener.class));
        bobClient.subscribeToBughouseEvents(bob.of(BughouseListener.class));
        aliceClient.requestBughousePair("bob", alice.of(BughouseListener.class));
        for (Recorder recorder : new Recorder[] {alice, bob}) {
            // Both players are told of the pair request, with the requester at index 1 and the
            // requested user at index 2.
            Object[] requested = recorder.await("onBughousePairRequested");
            assertEquals("alice", ((User) requested[1]).getUsername());
            assertEquals("bob", ((User) requested[2]).getUsername());
        }
        aliceClient.cancelBughousePairRequest("bob", alice.of(BughouseListener.class));
        alice.await("onBughousePairRequestCanceled");
        bob.await("onBughousePairRequestCanceled");
        bobClient.acceptBughousePairRequest("alice", bob.of(BughouseListener.class));
        for (Recorder recorder : new Recorder[] {alice, bob}) {
            Object[] accepted = recorder.await("onBughousePairRequestAccepted");
            assertEquals("alice", ((User) accepted[1]).getUsername());
            assertEquals("bob", ((User) accepted[2]).getUsername());
        }
        bobClient.declineBughousePairRequest("alice", bob.of(BughouseListener.class));
        alice.await("onBughousePairRequestDeclined");
        bob.await("onBughousePairRequestDeclined");
        aliceClient.unsubscribeFromBughouseEvents();
    }

    @Test
    public void requestsComputerAnalysis() throws Exception {
        connectPlayers();
        Game[] game = startGame(3000);
        aliceClient.requestGameComputerAnalysis(game[0].getId());
        // Analysis asked for while the game is still running is answered with FALSE at index 2.
        assertEquals(Boolean.FALSE, alice.await("onGameComputerAnalysisRequested")[2]);
        aliceClient.makeResign(game[0], null);
        alice.await("onGameOver");
        aliceClient.requestGameComputerAnalysis(game[0].getId());
        // After the game is over, the same request is answered with the game id at index 1 and
        // TRUE at index 2.
        Object[] requested = alice.await("onGameComputerAnalysisRequested");
        assertEquals(game[0].getId(), requested[1]);
        assertEquals(Boolean.TRUE, requested[2]);
    }
}
