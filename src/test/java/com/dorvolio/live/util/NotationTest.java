/*
 * Checks Notation's conversion between coordinate moves and the live form in both directions,
 * together with code lookups for GameType and GameRatingClass and the GameTimeClass derived from a
 * GameTimeConfig.
 */
package com.dorvolio.live.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class NotationTest {

    @Test
    public void convertsMovesBothWays() {
        assertEquals("mC", Notation.coord2live("e2e4"));
        assertEquals("0~", Notation.coord2live("e7e8q"));
        assertEquals("e7d8n", Notation.live2coord(Notation.coord2live("e7d8n")));
        // Moves are joined with no separator, and movesToList and movesToString split them back
        // into coordinate moves.
        String moves = Notation.coord2live("e2e4") + Notation.coord2live("e7e5") + Notation.coord2live("b7a8r");
        assertEquals(Arrays.asList("e2e4", "e7e5", "b7a8r"), Notation.movesToList(moves));
        assertEquals("e2e4 e7e5 b7a8r", Notation.movesToString(moves, " "));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsMalformedMove() {
        // Rank 9 is off the board, so the move is refused.
        Notation.coord2live("e2e9");
    }

    @Test
    public void looksUpCodesAndTimeClasses() {
        assertEquals(GameType.Chess960, GameType.fromCode("chess960"));
        assertEquals(GameRatingClass.Blitz, GameRatingClass.fromCode("blitz"));
        assertEquals(GameRatingClass.Bughouse, GameRatingClass.fromGameTypeAndTimeClass(GameType.Bughouse, GameTimeClass.BLITZ));
        // A null time class gives no rating class instead of an error.
        assertNull(GameRatingClass.fromGameTypeAndTimeClass(GameType.Chess, null));
        // 600 with no increment is LIGHTNING, 3000 with 20 is BLITZ and 18000 with no increment is
        // STANDARD, while a null increment gives no class.
        assertEquals(GameTimeClass.LIGHTNING, new GameTimeConfig(600, 0).getGameTimeClass());
        assertEquals(GameTimeClass.BLITZ, new GameTimeConfig(3000, 20).getGameTimeClass());
        assertEquals(GameTimeClass.STANDARD, new GameTimeConfig(18000, 0).getGameTimeClass());
        assertNull(new GameTimeConfig(600, null).getGameTimeClass());
        assertEquals("blitz", GameTimeClass.BLITZ.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsBughouseOutsideBlitz() {
        // Bughouse maps to a rating class for BLITZ, but STANDARD throws IllegalArgumentException.
        GameRatingClass.fromGameTypeAndTimeClass(GameType.Bughouse, GameTimeClass.STANDARD);
    }
}
