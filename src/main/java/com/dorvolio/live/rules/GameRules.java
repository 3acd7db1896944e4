package com.dorvolio.live.rules;

/**
 *  The rules of a game: its starting position, which moves are legal, and how a move changes the
 *  position.
 */
public interface GameRules {

    GameSetup createDefaultGameSetup();

    /**
     * ChessRules leaves the setup unchanged, playing the trial move on a copy.
     */
    boolean isMoveLegal(GameMove move, GameSetup setup);

    /**
     * Plays the move on the setup in place.
     */
    void makeMove(GameMove move, GameSetup setup);

}
