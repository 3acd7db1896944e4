package com.dorvolio.live.rules;

/**
 *  A move from one square to another, squares numbered 0 (a1) to 63 (h8) file first, with the
 *  piece a pawn promotes to ('q', 'r', 'b' or 'n'), or 0 for none.
 */
public class GameMove {

    /**
     * Squares are not range-checked here; ChessRules rejects anything outside 0 to 63.
     */
    private final int from;
    private final int to;
    /**
     * Given lowercase; ChessRules rejects an uppercase letter and uppercases it itself for white.
     */
    private final char promotion;

    public GameMove(int from, int to, char promotion) {
        this.from = from;
        this.to = to;
        this.promotion = promotion;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public char getPromotion() {
        return promotion;
    }

}
