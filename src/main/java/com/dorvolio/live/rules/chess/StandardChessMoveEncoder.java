package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameSetup;
import com.dorvolio.live.util.Notation;

/**
 *  Reads moves in the two-character live encoding of {@link Notation}.
 */
public final class StandardChessMoveEncoder {

    private StandardChessMoveEncoder() {
    }

    /**
     * Throws IllegalArgumentException for a code that is not a move of a piece of the side to move.
     * A king taken onto its own rook on the home rank is read as castling to that side.
     */
    public static GameMove decodeMove(String move, GameSetup setup) {
        ChessSetup s = (ChessSetup) setup;
        String coord = Notation.live2coord(move);
        int from = square(coord, 0);
        int to = square(coord, 2);
        char piece = s.board[from];
        // Rejects an empty square and a piece of the side not to move.
        if (piece == ' ' || Character.isUpperCase(piece) != s.whiteToMove) {
            throw new IllegalArgumentException("No piece of the side to move: " + coord);
        }
        // The king lands two files from its origin toward the rook, the form the notation writer
        // reads as castling.
        if (Character.toLowerCase(piece) == 'k' && s.board[to] == (s.whiteToMove ? 'R' : 'r')) {
            to = to > from ? from + 2 : from - 2;
        }
        // An optional fifth character is the promotion piece; 0 means none.
        return new GameMove(from, to, coord.length() > 4 ? coord.charAt(4) : 0);
    }

    private static int square(String coord, int index) {
        // E.g. "e4": ('4' - '1') * 8 + ('e' - 'a') = 24 + 4 = 28.
        return (coord.charAt(index + 1) - '1') * 8 + coord.charAt(index) - 'a';
    }

}
