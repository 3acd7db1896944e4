package com.dorvolio.live.rules;

/**
 *  Writes a move in a notation, for the position it is played from; the position is not changed.
 */
public interface MoveNotationGenerator {

    /**
     * No setup is passed, so the position must be held by the generator.
     */
    String getMoveNotation(GameMove move);

}
