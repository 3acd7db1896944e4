/*
 * Exercises examine boards end to end: two connected clients, alice and bob, each report their
 * listener calls to a recorder. Each test first connects both clients with connectExaminers, then
 * drives one client and waits on the recorders for the events it expects. Negative checks use poll
 * with a timeout, which returns null when no event arrives. Boards are started three ways,
 * observed, edited, shared with invited members and listed.
 */
package com.dorvolio.live.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

public class BoardTest extends StandInTest {

    /**
     * Every test calls this first, because the steps after it use aliceClient and bobClient and
     * expect examine board events to be delivered.
     */
    private void connectExaminers() throws InterruptedException {
        aliceClient = connect("alice", alice, ClientFeature.ExamineBoards, ClientFeature.GenericGameSupport);
        bobClient = connect("bob", bob, ClientFeature.ExamineBoards, ClientFeature.GenericGameSupport);
        aliceClient.subscribeToExamineBoardEvents(alice.of(ExamineBoardListener.class));
        bobClient.subscribeToExamineBoardEvents(bob.of(ExamineBoardListener.class));
    }

    /** Alice starts a board and bob observes it; returns alice's board. */
    private ExamineBoard startObservedBoard() throws InterruptedException {
        aliceClient.startExamineBoard("Study", false, false, null, alice.of(ExamineBoardListener.class));
        // The started board is the element at index 1 of the recorded call.
        ExamineBoard board = (ExamineBoard) alice.await("onExamineBoardStarted")[1];
        alice.await("onFullExamineBoardReceived");
        bobClient.observeExamineBoard(board.getId(), bob.of(ExamineBoardListener.class));
        bob.await("onFullExamineBoardReceived");
        // The member list bob receives holds two entries, alice and bob.
        assertEquals(2, ((Collection<?>) bob.await("onExamineMemberListReceived")[2]).size());
        // Alice is told of bob joining, with the Observer role.
        assertEquals(ExamineRole.Observer, ((ExamineBoardMember) alice.await("onExamineMemberStatusUpdated")[2]).getRole());
        return board;
    }

    /**
     * Returns the member at index 2 of the next member status update recorded for that user.
     */
    private ExamineBoardMember memberUpdate(Recorder recorder) throws InterruptedException {
        return (ExamineBoardMember) recorder.await("onExamineMemberStatusUpdated")[2];
    }

    @Test
    public void startsBoardsThreeWays() throws Exception {
        connectExaminers();
        // Passing true as the second argument gives a private board, as the full board event
        // shows.
        aliceClient.startExamineBoard("Study", true, false, null, alice.of(ExamineBoardListener.class));
        assertEquals("Study", ((ExamineBoard) alice.await("onExamineBoardStarted")[1]).getTitle());
        assertEquals(Boolean.TRUE, ((ExamineBoard) alice.await("onFullExamineBoardReceived")[1]).isPrivate());
        // The second way starts from a board object built by the facade.
        aliceClient.startExamineBoard(LiveChessClientFacade.createExamineBoard("Endgames", LiveChessClientFacade.createUser("alice"),
                false, true, null), alice.of(ExamineBoardListener.class));
        assertEquals("Endgames", ((ExamineBoard) alice.await("onExamineBoardStarted")[1]).getTitle());
        listenToGames();
        Game[] game = startGame(3000);
        // One move followed by resignation ends the game, so it can be opened on an examine board
        // by its id.
        move(aliceClient, game[0], "e2e4", alice, bob);
        aliceClient.makeResign(game[0], null);
        alice.await("onGameOver");
        aliceClient.startExamineBoard(game[0].getId(), false, alice.of(ExamineBoardListener.class));
        ExamineBoard board = (ExamineBoard) alice.await("onExamineBoardStarted")[1];
        // The board's move list holds the encoding of the one move played.
        assertEquals("mC", board.getMoves());
    }

    @Test
    public void observesAndLeavesABoard() throws Exception {
        connectExaminers();
        ExamineBoard board = startObservedBoard();
        // Bob's exit reaches alice as a member update with a null role.
        bobClient.exitExamineBoard(board.getId());
        ExamineBoardMember left = memberUpdate(alice);
        assertEquals("bob", left.getUser().getUsername());
        assertNull(left.getRole());
        Recorder carol = new Recorder();
        // Carol observes by username and ends up on alice's board, which the test checks by its
        // id.
        connect("carol", carol, ClientFeature.ExamineBoards, ClientFeature.GameObserve)
                .observe("alice", carol.of(GameListener.class), carol.of(ExamineBoardListener.class));
        assertEquals(board.getId(), ((ExamineBoard) carol.await("onFullExamineBoardReceived")[1]).getId());
    }

    @Test
    public void ownerActionsReachEveryone() throws Exception {
        connectExaminers();
        ExamineBoard board = startObservedBoard();
        // The position after 1. e4 c5, matching the PGN sent with it.
        String fen = "rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w KQkq c6 0 2";
        aliceClient.setupExamineBoard(board, "Sicilian", true, null, true, false, true, fen, "1. e4 c5 *", Arrays.asList("1-0"));
        ExamineBoard state = (ExamineBoard) bob.await("onExamineBoardStateUpdated")[1];
        assertEquals("Sicilian", state.getTitle());
        assertEquals(fen, state.getInitPos());
        assertEquals("1. e4 c5 *", state.getPgn());
        // The move string and the current ply 2 reach bob in one state update.
        aliceClient.makeMovesOnExamineBoard(board, "mCYI", 2);
        state = (ExamineBoard) bob.await("onExamineBoardStateUpdated")[1];
        assertEquals("mCYI", state.getMoves());
        assertEquals(Integer.valueOf(2), state.getCurrentPly());
        // The second argument adds squares and the third removes them: adding "e4 d4" and then
        // removing "d4" leaves "e4".
        aliceClient.setupExamineBoardSquares(board, "e4 d4", null);
        assertEquals("e4 d4", ((ExamineBoard) bob.await("onExamineBoardStateUpdated")[1]).getSquares());
        aliceClient.setupExamineBoardSquares(board, null, "d4");
        assertEquals("e4", ((ExamineBoard) bob.await("onExamineBoardStateUpdated")[1]).getSquares());
        aliceClient.setupExamineBoardArrows(board, "e2e4", null);
        assertEquals("e2e4", ((ExamineBoard) bob.await("onExamineBoardStateUpdated")[1]).getArrows());
    }

    @Test
    public void managesMembers() throws Exception {
        connectExaminers();
        ExamineBoard board = startObservedBoard();
        // Each owner action below reaches bob as a member update that is read right after it.
        aliceClient.grantExamineBoardRole(board, "bob", ExamineRole.Student);
        assertEquals(ExamineRole.Student, memberUpdate(bob).getRole());
        aliceClient.muteExamineBoardMember(board, "bob");
        assertEquals(Boolean.TRUE, memberUpdate(bob).isMuted());
        aliceClient.unmuteExamineBoardMember(board, "bob");
        assertEquals(Boolean.FALSE, memberUpdate(bob).isMuted());
        aliceClient.muteExamineBoardMembers(board, true, true, false);
        assertEquals(Boolean.TRUE, memberUpdate(bob).isMuted());
        aliceClient.unmuteExamineBoardMembers(board, true, false, false);
        assertEquals(Boolean.FALSE, memberUpdate(bob).isMuted());
        // A kicked member has a null role.
        aliceClient.kickExamineBoardMember(board, "bob");
        assertNull(memberUpdate(bob).getRole());
        aliceClient.makeMovesOnExamineBoard(board, "mC", 1);
        // Waiting for alice's own update first means the move was handled before bob is checked
        // for silence.
        alice.await("onExamineBoardStateUpdated");
        assertNull(bob.poll("onExamineBoardStateUpdated", 1000));
    }

    @Test
    public void invitesToABoard() throws Exception {
        connectExaminers();
        // The private board "Lesson" is reached only through the invitation flow below.
        aliceClient.startExamineBoard("Lesson", true, false, null, alice.of(ExamineBoardListener.class));
        ExamineBoard board = (ExamineBoard) alice.await("onExamineBoardStarted")[1];
        aliceClient.inviteUserToExamineBoard(board, "bob");
        assertEquals(board.getId(), ((ExamineBoard) bob.await("onInvitedToExamineBoard")[1]).getId());
        aliceClient.cancelUserInvitationToExamineBoard(board, "bob");
        // The cancel event carries the board id, not the board.
        assertEquals(board.getId(), bob.await("onInvitationToExamineBoardCancelled")[1]);
        aliceClient.inviteUserToExamineBoard(board, "bob");
        // A rejected invitation can be sent again, and accepting it makes bob receive the full
        // board.
        bobClient.rejectInvitationToExamineBoard((ExamineBoard) bob.await("onInvitedToExamineBoard")[1]);
        assertEquals("bob", ((User) alice.await("onInvitationToExamineBoardRejected")[2]).getUsername());
        aliceClient.inviteUserToExamineBoard(board, "bob");
        bobClient.acceptInvitationToExamineBoard((ExamineBoard) bob.await("onInvitedToExamineBoard")[1]);
        assertEquals("bob", ((User) alice.await("onInvitationToExamineBoardAccepted")[2]).getUsername());
        assertEquals(board.getId(), ((ExamineBoard) bob.await("onFullExamineBoardReceived")[1]).getId());
    }

    @Test
    public void listsOpenBoards() throws Exception {
        connectExaminers();
        SubscriptionId list = bobClient.subscribeToExamineBoardList(LiveChessClient.ExamineBoardListOrderBy.Default, 0,
                bob.of(ExamineBoardListListener.class));
        bob.await("onExamineBoardListReceived");
        aliceClient.startExamineBoard("Open", false, false, null, alice.of(ExamineBoardListener.class));
        // The added item carries the subscription id at index 1 and the board at index 2.
        Object[] added = bob.await("onExamineBoardItemAdded");
        assertEquals(list, added[1]);
        ExamineBoard board = (ExamineBoard) added[2];
        alice.await("onFullExamineBoardReceived");
        // Alice leaving the board removes it from bob's list.
        aliceClient.exitExamineBoard(board.getId());
        assertEquals(board.getId(), bob.await("onExamineBoardItemRemoved")[2]);
        bobClient.unsubscribeFromExamineBoardList(list);
        aliceClient.startExamineBoard("Another", false, false, null, alice.of(ExamineBoardListener.class));
        // Waiting for alice's start before polling means bob's silence shows the unsubscribe took
        // effect.
        alice.await("onExamineBoardStarted");
        assertTrue(bob.poll("onExamineBoardItemAdded", 1000) == null);
    }
}
