package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.Game;

/**
 * Chess clock interface.
 * <p/>
 * @see Game
 */
interface Clock extends Constants {
    /**
     * Returns associated game.
     *
     * @return game
     */
    Game getGame();

    /**
     * Returns the value of the initial clock setting, expressed in 10ths of a second
     *
     * @return game clock base time setting in 10ths of a second
     */
    long getInitialValue();


    /**
     * Returns clock increment value(in 10't of second), is a value that is added to the clock whenever a player makes a move
     *
     * @return time increment (in 10'ts of second)
     */
    long getIncrementValue();

    /**
     * Returns clock value received with a server message.
     * <p/>
     * It is expressed in 10ths of a second.
     * It is not the actual current game clock value (clock decreases constantly).
     * But it is updated in the moment of receiving a game state change.
     *
     * @return clock value received with a server message in 10ths of a second
     */
    long getServerValue();

    /**
     * Returns the current actual clock value.
     * It is calculated from time passed from the clock switch, server value of the clock and the status of the clock.
     * In rare cases it can be inaccurate due to undetected slow server responses, network lags or unsynchronized clock values.
     *
     * @return the current actual clock value in 10ths of a second
     */
    long getActualValue();

    /**
     * White pieces clock.
     *
     * @return true if it is white clock.
     */
    boolean isWhiteClock();

    /**
     * Black pieces clock.
     *
     * @return true if it is black clock
     */
    boolean isBlackClock();


    /**
     * The number of 10ths of a second by which the clock should be delayed at the beginning.
     * This is based on network lag values of both players.
     *
     * @return the number of 10ths of a second by which the clock should be delayed at the beginning
     */
    long getStartingDelay();

    /**
     * Clock reset method for server values change.
     * <p/>
     * It sets up the clock status and initial value and resets starting delay.
     *
     * @param running         true to start the clock, false to stop it
     * @param newServerValue  server value of the clock in 10ths of a second
     */
    void resetClock(boolean running, long newServerValue);

    /**
     * Clock switch method for a move send or a server message.
     * <p/>
     * It updates the clock status and value according to the clock type.
     *
     * @param running         true to start the clock, false to stop it
     * @param newServerValue  server value of the clock in 10ths of a second
     */
    void switchClock(boolean running, long newServerValue);
}
