/*
 * Converts chess moves between coordinate form, such as "e2e4" or "e7e8q", and a two-character
 * form in which each character is looked up in tables filled once by the static block. coord2live
 * checks the format with two regexes, then encodes the source square and either the target square
 * or a promotion symbol. live2coord reverses this and rebuilds a promotion's target square from
 * the source square, a file offset and the source rank. movesToList and movesToString split a
 * string of concatenated two-character moves into pairs and decode each pair with live2coord.
 */
package com.dorvolio.live.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 *  Converts coordinate chess notation to live notation (and vice versa).
 */
public abstract class Notation {

    /**
     * The input is lowercased first, so "E2E4" is accepted. The regexes check only the format, not
     * legality, so "a1a1" also encodes. Example: "e2e4" gives 'm' for e2 and 'C' for e4, that is
     * "mC".
     */
    public static String coord2live(String move) throws NullPointerException, IllegalArgumentException {
        if (move == null) {
            throw new NullPointerException("Move is null");
        }
        move = move.toLowerCase();
        boolean simpleMove = patternForSimpleMove.matcher(move).matches();
        boolean promoMove = patternForPromotion.matcher(move).matches();
        if (!simpleMove && !promoMove) {
            throw new IllegalArgumentException("Illegal move: " + move);
        }
        String from = move.substring(0, 2);
        String to = move.substring(2, 4);

        Character toChar;
        // A promotion does not store its target square. The file offset (target file minus source
        // file, e.g. 'f' - 'e' = 1 gives 'r') joined with the piece letter selects one symbol:
        // "e7f8n" gives "rn", which is ')', producing "0)". An offset outside -1..1 finds no
        // direction, so the key begins with "null" and toChar is null.
        if (promoMove) {
            // Promotion
            toChar = encodePromos.get("" + encodeDirs.get(to.charAt(0) - from.charAt(0)) + move.substring(move.length() - 1));
        } else {
            // Simple move
            toChar = encodeMap.get(to);
        }
        // Concatenating a null toChar appends the text "null", so the length check rejects it. For
        // example, "e7c8q" builds "0null", length 5, and throws IllegalArgumentException.
        String rv = encodeMap.get(from).toString() + toChar;
        if (rv == null || rv.length() != 2) {
            throw new IllegalArgumentException("Illegal move: " + move);
        }
        return rv;
    }

    /**
     * The first character must be a square character. The second is tried as a promotion symbol
     * first; the promotion symbols and the square characters share no character, so the order
     * cannot misread a move.
     */
    public static String live2coord(String move) throws NullPointerException, IllegalArgumentException {
        if (move == null) {
            throw new NullPointerException("move is null");
        }
        if (move.length() != 2) {
            throw new IllegalArgumentException("Illegal move: " + move);
        }
        String from = decodeMap.get(move.charAt(0));
        if (from == null) {
            throw new IllegalArgumentException("Illegal move: " + move);
        }
        String to = decodePromos.get(move.charAt(1));
        if (to == null) {
            // Non-promotion move.
            to = decodeMap.get(move.charAt(1));
            if (to == null) {
                throw new IllegalArgumentException("Illegal move: " + move);
            }
        } else {
            // Promotion move.
            int dir = decodeDirs.get(to.charAt(0));
            char toFile = (char) (from.charAt(0) + dir);
            char toRank = from.charAt(1) == '7' ? '8' : '1';
            to = Character.toString(toFile) + toRank + to.charAt(1);
        }
        return from + to;
    }

    /**
     * Each two-character slice is decoded in order, so "mC0~" gives ["e2e4", "e7e8q"]. An empty
     * string gives an empty list and null throws NullPointerException. An odd length makes the
     * last substring run past the end and throw StringIndexOutOfBoundsException; an invalid pair
     * throws IllegalArgumentException.
     */
    public static List<String> movesToList(String liveMoves) {
        int length = liveMoves.length();
        List<String> rv = new ArrayList<String>(length / 2);
        for (int i = 0; i < length; i += 2) {
            rv.add(live2coord(liveMoves.substring(i, i + 2)));
        }
        return rv;
    }

    /**
     * The delimiter goes before every move except the first, so "mC0~" with ", " gives "e2e4,
     * e7e8q". Errors follow the same rules as movesToList.
     */
    public static String movesToString(String liveMoves, String delimiter) {
        int length = liveMoves.length();
        StringBuilder rv = new StringBuilder();
        for (int i = 0; i < length; i += 2) {
            rv.append(i != 0 ? delimiter : "").append(live2coord(liveMoves.substring(i, i + 2)));
        }
        return rv.toString();
    }

    private static final Logger LOG = Logger.getLogger(Notation.class);

    /**
     * These two maps are inverses over all 64 squares. Keys are case-sensitive, so 'a' is a1 while
     * 'A' is c4.
     */
    private static final Map<Character, String> decodeMap = new HashMap<Character, String>();
    private static final Map<String, Character> encodeMap = new HashMap<String, Character>();
    /**
     * These two are inverses over the 12 promotion symbols, keyed by a direction letter followed
     * by a piece letter.
     */
    private static final Map<Character, String> decodePromos = new HashMap<Character, String>();
    private static final Map<String, Character> encodePromos = new HashMap<String, Character>();
    private static final Map<Character, Integer> decodeDirs = new HashMap<Character, Integer>();
    private static final Map<Integer, Character> encodeDirs = new HashMap<Integer, Character>();

    /**
     * Both patterns are anchored. The promotion pattern adds one piece letter from b, r, n or q.
     * Uppercase input still matches because the move is lowercased before matching.
     */
    private static final Pattern patternForSimpleMove = Pattern.compile("^[a-h][1-8][a-h][1-8]$");
    private static final Pattern patternForPromotion = Pattern.compile("^[a-h][1-8][a-h][1-8][brnq]$");

    static {
        // Squares.
        encodeMap.put("a1", 'a');
        // Each square has its own character, and each entry must be mirrored in decodeMap below or
        // a move will not round-trip through coord2live and live2coord.
        encodeMap.put("a2", 'i');
        encodeMap.put("a3", 'q');
        encodeMap.put("a4", 'y');
        encodeMap.put("a5", 'G');
        encodeMap.put("a6", 'O');
        encodeMap.put("a7", 'W');
        encodeMap.put("a8", '4');

        encodeMap.put("b1", 'b');
        encodeMap.put("b2", 'j');
        encodeMap.put("b3", 'r');
        encodeMap.put("b4", 'z');
        encodeMap.put("b5", 'H');
        encodeMap.put("b6", 'P');
        encodeMap.put("b7", 'X');
        encodeMap.put("b8", '5');

        encodeMap.put("c1", 'c');
        encodeMap.put("c2", 'k');
        encodeMap.put("c3", 's');
        encodeMap.put("c4", 'A');
        encodeMap.put("c5", 'I');
        encodeMap.put("c6", 'Q');
        encodeMap.put("c7", 'Y');
        encodeMap.put("c8", '6');

        encodeMap.put("d1", 'd');
        encodeMap.put("d2", 'l');
        encodeMap.put("d3", 't');
        encodeMap.put("d4", 'B');
        encodeMap.put("d5", 'J');
        encodeMap.put("d6", 'R');
        encodeMap.put("d7", 'Z');
        encodeMap.put("d8", '7');

        encodeMap.put("e1", 'e');
        encodeMap.put("e2", 'm');
        encodeMap.put("e3", 'u');
        encodeMap.put("e4", 'C');
        encodeMap.put("e5", 'K');
        encodeMap.put("e6", 'S');
        encodeMap.put("e7", '0');
        encodeMap.put("e8", '8');

        encodeMap.put("f1", 'f');
        encodeMap.put("f2", 'n');
        encodeMap.put("f3", 'v');
        encodeMap.put("f4", 'D');
        encodeMap.put("f5", 'L');
        encodeMap.put("f6", 'T');
        encodeMap.put("f7", '1');
        encodeMap.put("f8", '9');

        encodeMap.put("g1", 'g');
        encodeMap.put("g2", 'o');
        encodeMap.put("g3", 'w');
        encodeMap.put("g4", 'E');
        encodeMap.put("g5", 'M');
        encodeMap.put("g6", 'U');
        encodeMap.put("g7", '2');
        encodeMap.put("g8", '!');

        encodeMap.put("h1", 'h');
        encodeMap.put("h2", 'p');
        encodeMap.put("h3", 'x');
        encodeMap.put("h4", 'F');
        encodeMap.put("h5", 'N');
        encodeMap.put("h6", 'V');
        encodeMap.put("h7", '3');
        encodeMap.put("h8", '?');

        // Squares.
        decodeMap.put('a', "a1");
        decodeMap.put('i', "a2");
        decodeMap.put('q', "a3");
        decodeMap.put('y', "a4");
        decodeMap.put('G', "a5");
        decodeMap.put('O', "a6");
        decodeMap.put('W', "a7");
        decodeMap.put('4', "a8");

        decodeMap.put('b', "b1");
        decodeMap.put('j', "b2");
        decodeMap.put('r', "b3");
        decodeMap.put('z', "b4");
        decodeMap.put('H', "b5");
        decodeMap.put('P', "b6");
        decodeMap.put('X', "b7");
        decodeMap.put('5', "b8");

        decodeMap.put('c', "c1");
        decodeMap.put('k', "c2");
        decodeMap.put('s', "c3");
        decodeMap.put('A', "c4");
        decodeMap.put('I', "c5");
        decodeMap.put('Q', "c6");
        decodeMap.put('Y', "c7");
        decodeMap.put('6', "c8");

        decodeMap.put('d', "d1");
        decodeMap.put('l', "d2");
        decodeMap.put('t', "d3");
        decodeMap.put('B', "d4");
        decodeMap.put('J', "d5");
        decodeMap.put('R', "d6");
        decodeMap.put('Z', "d7");
        decodeMap.put('7', "d8");

        decodeMap.put('e', "e1");
        decodeMap.put('m', "e2");
        decodeMap.put('u', "e3");
        decodeMap.put('C', "e4");
        decodeMap.put('K', "e5");
        decodeMap.put('S', "e6");
        decodeMap.put('0', "e7");
        decodeMap.put('8', "e8");

        decodeMap.put('f', "f1");
        decodeMap.put('n', "f2");
        decodeMap.put('v', "f3");
        decodeMap.put('D', "f4");
        decodeMap.put('L', "f5");
        decodeMap.put('T', "f6");
        decodeMap.put('1', "f7");
        decodeMap.put('9', "f8");

        decodeMap.put('g', "g1");
        decodeMap.put('o', "g2");
        decodeMap.put('w', "g3");
        decodeMap.put('E', "g4");
        decodeMap.put('M', "g5");
        decodeMap.put('U', "g6");
        decodeMap.put('2', "g7");
        decodeMap.put('!', "g8");

        decodeMap.put('h', "h1");
        decodeMap.put('p', "h2");
        decodeMap.put('x', "h3");
        decodeMap.put('F', "h4");
        decodeMap.put('N', "h5");
        decodeMap.put('V', "h6");
        decodeMap.put('3', "h7");
        decodeMap.put('?', "h8");

        // Promos.
        encodeDirs.put(-1, 'l');
        // The keys are target-file minus source-file offsets. Only -1, 0 and 1 exist, covering a
        // straight push and the two diagonal captures.
        encodeDirs.put(0, 's');
        encodeDirs.put(1, 'r');

        // For example, "lq" is a queen promotion onto the file to the left of the source file,
        // i.e. offset -1.
        encodePromos.put("lq", '{');
        encodePromos.put("sq", '~');
        encodePromos.put("rq", '}');
        encodePromos.put("ln", '(');
        encodePromos.put("sn", '^');
        encodePromos.put("rn", ')');
        encodePromos.put("lr", '[');
        encodePromos.put("sr", '_');
        encodePromos.put("rr", ']');
        encodePromos.put("lb", '@');
        encodePromos.put("sb", '#');
        encodePromos.put("rb", '$');

        // Promos.
        decodeDirs.put('l', -1);
        // This is the inverse of encodeDirs; live2coord adds the value to the source file
        // character.
        decodeDirs.put('s', 0);
        decodeDirs.put('r', 1);

        // Each symbol must decode to the same two-letter key that encodePromos maps to it, so that
        // a promotion round-trips.
        decodePromos.put('{', "lq");
        decodePromos.put('~', "sq");
        decodePromos.put('}', "rq");
        decodePromos.put('(', "ln");
        decodePromos.put('^', "sn");
        decodePromos.put(')', "rn");
        decodePromos.put('[', "lr");
        decodePromos.put('_', "sr");
        decodePromos.put(']', "rr");
        decodePromos.put('@', "lb");
        decodePromos.put('#', "sb");
        decodePromos.put('$', "rb");
    }

}
