package com.dorvolio.live.client;

/**
 * A user's role in a game, which picks the game's chat room.
 */
public enum UserRoleEnum {

    /**
     * Player selects the players' chat room of a game, as in Example.
     */
    Player,
    Observer;

}
