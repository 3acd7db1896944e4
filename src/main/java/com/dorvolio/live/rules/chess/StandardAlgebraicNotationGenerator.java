/*
 * Builds the standard algebraic notation of one move from the position held in the shared
 * ChessSetup. The moving piece is read from board[from], so the setup must still hold the position
 * before the move. A king moving two files becomes castling. Other pieces get their letter plus
 * any disambiguation, and pawns show their origin file only when capturing. The move is then
 * played on a copy to add "+" or "#".
 */
package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameRules;
import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.rules.MoveNotationGenerator;

/**
 *  Writes moves in standard algebraic notation (SAN) for the position of the shared setup.
 */
public class StandardAlgebraicNotationGenerator implements MoveNotationGenerator {

    /**
     * Shared with the caller and only read here; the move is played on a copy, never on this
     * setup.
     */
    private final ChessSetup setup;
    private final ChessRules rules;

    /**
     * Casts at once, so non-chess setup or rules objects fail here with ClassCastException.
     */
    public StandardAlgebraicNotationGenerator(GameSetup setup, GameRules rules) {
        this.setup = (ChessSetup) setup;
        this.rules = (ChessRules) rules;
    }

    @Override
    public String getMoveNotation(GameMove move) {
        int from = move.getFrom();
        int to = move.getTo();
        char kind = Character.toLowerCase(setup.board[from]);
        StringBuilder rv = new StringBuilder();
        // Squares are numbered rank * 8 + file, so a king going from 4 (e1) to 6 (g1) gives "O-O"
        // and to 2 (c1) gives "O-O-O".
        if (kind == 'k' && Math.abs(to - from) == 2) {
            rv.append(to > from ? "O-O" : "O-O-O");
        } else {
            // An en passant capture lands on an empty square, so it is caught by comparing the
            // target with enPassant.
            boolean capture = setup.board[to] != ' ' || (kind == 'p' && to == setup.enPassant);
            if (kind == 'p') {
                if (capture) {
                    rv.append(file(from));
                }
            } else {
                rv.append(Character.toUpperCase(kind)).append(disambiguation(move));
            }
            // The target 28 gives file 28 & 7 = 4, which is 'e', and rank 28 >> 3 = 3, which is
            // '4', so "e4".
            rv.append(capture ? "x" : "").append(file(to)).append((char) ('1' + (to >> 3)));
            if (move.getPromotion() != 0) {
                rv.append('=').append(Character.toUpperCase(move.getPromotion()));
            }
        }
        ChessSetup after = setup.copy();
        rules.makeMove(move, after);
        // Checks the side to move in the resulting position; being in check with no legal move
        // gives mate.
        if (rules.isInCheck(after, after.whiteToMove)) {
            rv.append(rules.hasLegalMove(after) ? "+" : "#");
        }
        return rv.toString();
    }

    /**
     * File, rank or both of the origin, where another piece of the same kind can go to the same square.
     */
    private String disambiguation(GameMove move) {
        int from = move.getFrom();
        boolean other = false;
        boolean sameFile = false;
        boolean sameRank = false;
        for (int sq = 0; sq < 64; sq++) {
            // Matching the board character means the same kind and the same colour; legality is
            // tested in the current position.
            if (sq != from && setup.board[sq] == setup.board[from]
                    && rules.isMoveLegal(new GameMove(sq, move.getTo(), (char) 0), setup)) {
                other = true;
                sameFile |= (sq & 7) == (from & 7);
                sameRank |= sq >> 3 == from >> 3;
            }
        }
        if (!other) {
            return "";
        }
        String rank = String.valueOf((char) ('1' + (from >> 3)));
        // The file is preferred, then the rank, then both. Rooks on a1 and a5 both reaching a3
        // share a file, so the rook from a1 gets "1" and the move is written "R1a3".
        return !sameFile ? String.valueOf(file(from)) : !sameRank ? rank : file(from) + rank;
    }

    private static char file(int square) {
        return (char) ('a' + (square & 7));
    }

}
