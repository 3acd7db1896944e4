package com.dorvolio.live.rules;

/**
 *  A mutable position of a game; rules change it in place and try moves on copies.
 */
public interface GameSetup {

    /**
     * ChessRules plays trial moves on the copy and expects the original to stay as it was.
     */
    GameSetup copy();

}
