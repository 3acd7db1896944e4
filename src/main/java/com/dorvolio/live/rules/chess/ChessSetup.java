package com.dorvolio.live.rules.chess;

import java.util.Arrays;

import com.dorvolio.live.rules.GameSetup;

/**
 *  A chess position: pieces by square (upper case white, lower case black, ' ' empty), side to
 *  move, castling rights, en passant square and move counters.
 */
public class ChessSetup implements GameSetup {

    /**
     * Index is rank * 8 + file, so 0 is a1, 7 is h1 and 63 is h8; the notation writer and move
     * decoder both rely on this layout.
     */
    final char[] board = new char[64];
    boolean whiteToMove = true;
    /**
     * Castling rights: white king side, white queen side, black king side, black queen side.
     */
    final boolean[] castling = new boolean[4];
    /**
     * The square a pawn passed over with its double step just played, or -1.
     */
    int enPassant = -1;
    int halfMoveClock;
    int fullMoveNumber = 1;

    @Override
    public ChessSetup copy() {
        // Arrays are copied element by element, so playing a move on the copy leaves this position
        // unchanged.
        ChessSetup rv = new ChessSetup();
        System.arraycopy(board, 0, rv.board, 0, 64);
        System.arraycopy(castling, 0, rv.castling, 0, 4);
        rv.whiteToMove = whiteToMove;
        rv.enPassant = enPassant;
        rv.halfMoveClock = halfMoveClock;
        rv.fullMoveNumber = fullMoveNumber;
        return rv;
    }

    @Override
    public String toString() {
        return new String(board) + (whiteToMove ? " w " : " b ") + Arrays.toString(castling) + " " + enPassant;
    }

}
