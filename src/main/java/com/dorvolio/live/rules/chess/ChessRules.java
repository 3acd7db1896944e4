/*
 * Implements chess on a 64-character board indexed rank*8+file, with white pieces uppercase, black
 * lowercase and ' ' for empty. isMoveLegal first runs geometric checks in isPseudoLegal, then
 * plays the move on a copy with makeMove and rejects it if the mover's own king is then attacked.
 * makeMove itself checks nothing and also keeps castling rights, the en passant square, the
 * half-move clock and the move number. hasLegalMove tries every from/to pair through isMoveLegal,
 * and all attack detection goes through isAttacked, which scans pawn, knight, king and
 * sliding-piece lines outward from the target square.
 */
package com.dorvolio.live.rules.chess;

import com.dorvolio.live.rules.GameMove;
import com.dorvolio.live.rules.GameRules;
import com.dorvolio.live.rules.GameSetup;

/**
 *  The rules of standard chess. Stateless, so one instance serves all games.
 */
public class ChessRules implements GameRules {

    /**
     * The constructor is private, so this is the only instance.
     */
    private static final ChessRules INSTANCE = new ChessRules();

    /**
     * Each pair is a (file, rank) offset; pieceAt treats offsets that leave the board as off-board
     * squares.
     */
    private static final int[][] KNIGHT_STEPS = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final int[][] KING_STEPS = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    private static final int[][] ROOK_DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] BISHOP_DIRS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    /**
     * Only lowercase letters are accepted, so an uppercase promotion such as 'Q' fails the indexOf
     * test in isPseudoLegal.
     */
    private static final String PROMOTIONS = "qrbn";

    public static ChessRules getInstance() {
        return INSTANCE;
    }

    private ChessRules() {
    }

    @Override
    public GameSetup createDefaultGameSetup() {
        ChessSetup rv = new ChessSetup();
        // The letters run from file a to file h; file 3 puts 'Q' on square 3 (d1) and 'q' on
        // square 59 (d8).
        String back = "RNBQKBNR";
        for (int file = 0; file < 8; file++) {
            rv.board[file] = back.charAt(file);
            rv.board[8 + file] = 'P';
            // Empty squares must hold ' ', since every emptiness test compares against that
            // character.
            for (int rank = 2; rank < 6; rank++) {
                rv.board[rank * 8 + file] = ' ';
            }
            rv.board[48 + file] = 'p';
            rv.board[56 + file] = Character.toLowerCase(back.charAt(file));
        }
        // Index 0 and 1 are white's kingside and queenside rights, 2 and 3 black's, as makeMove
        // clears them.
        java.util.Arrays.fill(rv.castling, true);
        return rv;
    }

    @Override
    public boolean isMoveLegal(GameMove move, GameSetup setup) {
        ChessSetup s = (ChessSetup) setup;
        if (!isPseudoLegal(move, s)) {
            return false;
        }
        // The copy keeps the caller's setup untouched; s.whiteToMove is still the mover's side,
        // while after has already switched sides.
        ChessSetup after = s.copy();
        makeMove(move, after);
        return !isInCheck(after, s.whiteToMove);
    }

    @Override
    public void makeMove(GameMove move, GameSetup setup) {
        // Applies the move without checking it, so callers pass only moves that isMoveLegal
        // accepted.
        ChessSetup s = (ChessSetup) setup;
        int from = move.getFrom();
        int to = move.getTo();
        char piece = s.board[from];
        char kind = Character.toLowerCase(piece);
        // Recorded before the board changes, because the half-move clock reset at the end depends
        // on it.
        boolean capture = s.board[to] != ' ';
        // The en passant target square is empty, so the capture flag is set here by hand; a white
        // pawn taking from 36 (e5) to 43 (d6) clears square 35.
        if (kind == 'p' && to == s.enPassant) {
            // the captured pawn stands beside the mover, on the square behind the target
            s.board[to + (s.whiteToMove ? -8 : 8)] = ' ';
            capture = true;
        }
        // A king moving two files is castling: white 4 to 6 moves the rook from 7 to 5, and 4 to 2
        // moves the rook from 0 to 3.
        if (kind == 'k' && Math.abs(to - from) == 2) {
            int rookFrom = to > from ? from + 3 : from - 4;
            int rookTo = to > from ? from + 1 : from - 1;
            s.board[rookTo] = s.board[rookFrom];
            s.board[rookFrom] = ' ';
        }
        s.board[to] = piece;
        s.board[from] = ' ';
        if (move.getPromotion() != 0) {
            // The promotion letter arrives lowercase and is uppercased only for white.
            s.board[to] = s.whiteToMove ? Character.toUpperCase(move.getPromotion()) : move.getPromotion();
        }
        // a king move, or any move from or to a corner, ends the rights of that king or rook
        for (int sq : new int[] {from, to}) {
            // Squares 4 and 60 are the kings' home squares, and 7, 0, 63 and 56 the rook corners
            // mapped to rights 0, 1, 2 and 3; the loop over both squares also clears a right when
            // a rook is captured in its corner.
            if (sq == 4) {
                s.castling[0] = s.castling[1] = false;
            } else if (sq == 60) {
                s.castling[2] = s.castling[3] = false;
            } else if (sq == 7) {
                s.castling[0] = false;
            } else if (sq == 0) {
                s.castling[1] = false;
            } else if (sq == 63) {
                s.castling[2] = false;
            } else if (sq == 56) {
                s.castling[3] = false;
            }
        }
        // After a two-rank pawn step the target is the square passed over, for example 12 (e2) to
        // 28 (e4) gives 20 (e3); every other move clears it to -1.
        s.enPassant = kind == 'p' && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
        s.halfMoveClock = kind == 'p' || capture ? 0 : s.halfMoveClock + 1;
        // Tested before the side flips, so the number rises only after black's move.
        if (!s.whiteToMove) {
            s.fullMoveNumber++;
        }
        s.whiteToMove = !s.whiteToMove;
    }

    /**
     * True when the given side's king is attacked.
     */
    boolean isInCheck(ChessSetup s, boolean white) {
        // Returns on the first king found; a board with no king of that colour counts as not in
        // check.
        char king = white ? 'K' : 'k';
        for (int sq = 0; sq < 64; sq++) {
            if (s.board[sq] == king) {
                return isAttacked(s, sq, !white);
            }
        }
        return false;
    }

    /**
     * True when the side to move has at least one legal move.
     */
    boolean hasLegalMove(ChessSetup s) {
        for (int from = 0; from < 64; from++) {
            if (isOwn(s, s.board[from])) {
                for (int to = 0; to < 64; to++) {
                    // isPseudoLegal demands a promotion letter exactly when a pawn reaches rank 0
                    // or 7, and the letter chosen does not change whether the move is legal, so
                    // 'q' stands for all four; the scan costs up to 4096 isMoveLegal calls.
                    char promotion = Character.toLowerCase(s.board[from]) == 'p' && (to >> 3 == 0 || to >> 3 == 7) ? 'q' : 0;
                    if (isMoveLegal(new GameMove(from, to, promotion), s)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isOwn(ChessSetup s, char piece) {
        // ' ' belongs to neither side; uppercase matches white to move.
        return piece != ' ' && Character.isUpperCase(piece) == s.whiteToMove;
    }

    private boolean isPseudoLegal(GameMove move, ChessSetup s) {
        int from = move.getFrom();
        int to = move.getTo();
        // Range is checked before any board access, so bad square numbers give false instead of an
        // exception.
        if (from < 0 || from > 63 || to < 0 || to > 63 || from == to) {
            return false;
        }
        char piece = s.board[from];
        char target = s.board[to];
        if (!isOwn(s, piece) || isOwn(s, target)) {
            return false;
        }
        // square & 7 is the file and square >> 3 the rank; 12 to 28 gives df 0 and dr 2.
        int df = (to & 7) - (from & 7);
        int dr = (to >> 3) - (from >> 3);
        char kind = Character.toLowerCase(piece);
        boolean lastRank = kind == 'p' && (to >> 3 == 0 || to >> 3 == 7);
        // Rejects a missing promotion on the last rank, a promotion anywhere else, and any letter
        // outside PROMOTIONS.
        if (lastRank != (move.getPromotion() != 0)
                || (lastRank && PROMOTIONS.indexOf(move.getPromotion()) < 0)) {
            return false;
        }
        switch (kind) {
            case 'p':
                int dir = s.whiteToMove ? 1 : -1;
                if (df == 0) {
                    int startRank = s.whiteToMove ? 1 : 6;
                    // A two-rank step also needs the square passed over to be empty; the target
                    // square's emptiness is checked for both step lengths.
                    return target == ' ' && (dr == dir
                            || (dr == 2 * dir && from >> 3 == startRank && s.board[from + 8 * dir] == ' '));
                }
                // A diagonal step needs a piece to take, unless it lands on the en passant square.
                return Math.abs(df) == 1 && dr == dir && (target != ' ' || to == s.enPassant);
            case 'n':
                // The product of the offsets is 2 in absolute value only for the eight knight
                // jumps; df and dr come from file and rank differences, so no jump wraps around an
                // edge.
                return Math.abs(df * dr) == 2;
            case 'b':
                return Math.abs(df) == Math.abs(dr) && isPathClear(s, from, to);
            case 'r':
                return (df == 0 || dr == 0) && isPathClear(s, from, to);
            case 'q':
                return (df == 0 || dr == 0 || Math.abs(df) == Math.abs(dr)) && isPathClear(s, from, to);
            case 'k':
                if (Math.abs(df) <= 1 && Math.abs(dr) <= 1) {
                    return true;
                }
                // Any other king move must be two files along its own rank, which is castling.
                return dr == 0 && Math.abs(df) == 2 && isCastlingPossible(s, from, to);
            default:
                return false;
        }
    }

    private boolean isCastlingPossible(ChessSetup s, int from, int to) {
        boolean kingSide = to > from;
        int home = s.whiteToMove ? 4 : 60;
        // The right index follows makeMove: 0 white kingside, 1 white queenside, 2 black kingside,
        // 3 black queenside; the rook stands on 7, 0, 63 or 56.
        int right = (s.whiteToMove ? 0 : 2) + (kingSide ? 0 : 1);
        int rook = kingSide ? home + 3 : home - 4;
        // On the queenside the path covers three squares, for white 3, 2 and 1, so the b-file
        // square must be empty too.
        if (from != home || !s.castling[right] || s.board[rook] != (s.whiteToMove ? 'R' : 'r')
                || !isPathClear(s, home, rook)) {
            return false;
        }
        // not out of, through or (checked by the caller) into check
        return !isAttacked(s, home, !s.whiteToMove) && !isAttacked(s, (home + to) / 2, !s.whiteToMove);
    }

    /**
     * Walks one square at a time toward to without testing either end; from and to must share a
     * file, rank or diagonal, which each caller checks first, or the steps would miss to.
     */
    private static boolean isPathClear(ChessSetup s, int from, int to) {
        int stepF = Integer.signum((to & 7) - (from & 7));
        int stepR = Integer.signum((to >> 3) - (from >> 3));
        for (int sq = from + stepF + 8 * stepR; sq != to; sq += stepF + 8 * stepR) {
            if (s.board[sq] != ' ') {
                return false;
            }
        }
        return true;
    }

    private static boolean isAttacked(ChessSetup s, int square, boolean byWhite) {
        int file = square & 7;
        int rank = square >> 3;
        // An attacking pawn stands one rank behind the square from its own side's view: square 28
        // (e4) is attacked by white pawns on 19 (d3) or 21 (f3).
        int pawnRank = rank + (byWhite ? -1 : 1);
        for (int df = -1; df <= 1; df += 2) {
            if (pieceAt(s, file + df, pawnRank) == (byWhite ? 'P' : 'p')) {
                return true;
            }
        }
        if (isStepAttacked(s, file, rank, KNIGHT_STEPS, byWhite ? 'N' : 'n')
                || isStepAttacked(s, file, rank, KING_STEPS, byWhite ? 'K' : 'k')) {
            return true;
        }
        // Rooks and queens are looked for along files and ranks, bishops and queens along
        // diagonals.
        return isRayAttacked(s, file, rank, ROOK_DIRS, byWhite ? "RQ" : "rq")
                || isRayAttacked(s, file, rank, BISHOP_DIRS, byWhite ? "BQ" : "bq");
    }

    private static boolean isStepAttacked(ChessSetup s, int file, int rank, int[][] steps, char attacker) {
        for (int[] step : steps) {
            if (pieceAt(s, file + step[0], rank + step[1]) == attacker) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRayAttacked(ChessSetup s, int file, int rank, int[][] dirs, String attackers) {
        for (int[] dir : dirs) {
            char piece = ' ';
            // Each ray stops at the first non-empty square; off the board pieceAt gives 0, which
            // also stops the loop and matches no attacker.
            for (int f = file + dir[0], r = rank + dir[1]; piece == ' '; f += dir[0], r += dir[1]) {
                piece = pieceAt(s, f, r);
            }
            if (attackers.indexOf(piece) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The piece on a square, or 0 off the board.
     */
    private static char pieceAt(ChessSetup s, int file, int rank) {
        // Off-board squares give 0 rather than ' ', so no attacker test matches them and ray walks
        // end at the edge.
        return file < 0 || file > 7 || rank < 0 || rank > 7 ? 0 : s.board[rank * 8 + file];
    }

}
