/*
 * Tests ChessRules legality checks and the SAN that StandardAlgebraicNotationGenerator writes, on
 * one GameSetup per test. JUnit creates a new instance for each test method, so every test starts
 * from the default position. play checks each coordinate move, takes its SAN and then applies it
 * with makeMove. decode turns coordinate text into a GameMove through Notation.coord2live and
 * StandardChessMoveEncoder.
 */
package com.dorvolio.live.rules.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.util.Notation;

public class ChessRulesTest {

    private final ChessRules rules = ChessRules.getInstance();
    private final GameSetup setup = rules.createDefaultGameSetup();
    private final StandardAlgebraicNotationGenerator san = new StandardAlgebraicNotationGenerator(setup, rules);

    /** Plays the moves, failing on an illegal one, and returns their SAN. */
    private String play(String... moves) {
        StringBuilder rv = new StringBuilder();
        for (String move : moves) {
            GameMove m = decode(move);
            assertTrue(move, rules.isMoveLegal(m, setup));
            // The notation is taken before makeMove, from the position the move is played in.
            rv.append(san.getMoveNotation(m)).append(' ');
            rules.makeMove(m, setup);
        }
        return rv.toString().trim();
    }

    private GameMove decode(String move) {
        return StandardChessMoveEncoder.decodeMove(Notation.coord2live(move), setup);
    }

    private boolean legal(String move) {
        return rules.isMoveLegal(decode(move), setup);
    }

    @Test
    public void pinnedPieceCannotMove() {
        // After Bb4+ is blocked by Nc3, the knight is pinned to the king on e1, so c3d5 is illegal
        // while the other knight's g1e2 stays legal.
        play("e2e4", "e7e5", "d2d3", "f8b4", "b1c3", "a7a6");
        assertFalse(legal("c3d5"));
        assertTrue(legal("g1e2"));
    }

    @Test
    public void castlingRefusedAfterKingMoved() {
        play("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "f8c5");
        assertTrue(legal("e1g1"));
        // The king goes out and back to the same square, which still costs the castling right.
        play("e1e2", "g8f6", "e2e1", "d7d6");
        assertFalse(legal("e1g1"));
    }

    @Test
    public void castlingRefusedThroughAttackedSquare() {
        // The bishop on a6 covers f1, which the white bishop has left, so the king may not pass
        // through it.
        play("e2e4", "b7b6", "g2g3", "c8a6", "g1f3", "e7e6", "f1h3", "d7d6");
        assertFalse(legal("e1g1"));
    }

    @Test
    public void enPassantOnlyRightAfterDoubleStep() {
        // Black's double step lands beside the e5 pawn, so the capture on d6 is allowed straight
        // away.
        play("e2e4", "a7a6", "e4e5", "d7d5");
        assertEquals("exd6", play("e5d6"));
    }

    @Test
    public void enPassantRefusedAMoveLater() {
        play("e2e4", "a7a6", "e4e5", "d7d5", "h2h3", "h7h6");
        assertFalse(legal("e5d6"));
    }

    @Test
    public void promotion() {
        // The trailing letter of b7a8n picks the promotion piece, which SAN writes as =N.
        assertEquals("e4 d5 exd5 c6 dxc6 Qc7 cxb7 Kd8 bxa8=N",
                play("e2e4", "d7d5", "e4d5", "c7c6", "d5c6", "d8c7", "c6b7", "e8d8", "b7a8n"));
    }

    @Test
    public void sanDisambiguationAndCastling() {
        // Knights on c3 and d4 can both reach b5, so SAN adds the d file; e1g1 is written O-O.
        assertEquals("Nf3 Nf6 Nc3 Nc6 Nd4 Nb4 Ndb5 a6 e4 d5 Bc4 Bg4 O-O",
                play("g1f3", "g8f6", "b1c3", "b8c6", "f3d4", "c6b4", "d4b5", "a7a6", "e2e4", "d7d5", "f1c4", "c8g4", "e1g1"));
    }

    @Test
    public void sanCheck() {
        assertEquals("e4 f6 Qh5+", play("e2e4", "f7f6", "d1h5"));
    }

    @Test
    public void sanMate() {
        assertEquals("e4 e5 Bc4 Nc6 Qh5 Nf6 Qxf7#", play("e2e4", "e7e5", "f1c4", "b8c6", "d1h5", "g8f6", "h5f7"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void decodeRefusesMoveOfTheWrongSide() {
        // e7e5 moves a black pawn while white is to move, so decodeMove throws
        // IllegalArgumentException.
        decode("e7e5");
    }
}
