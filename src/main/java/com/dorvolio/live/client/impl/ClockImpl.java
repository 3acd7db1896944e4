package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Game;
import com.dorvolio.live.util.TickTimer;

/**
 * Chess game clock implementation.
 * <p/>
 * @see Game
 */
class ClockImpl implements Clock {
    /**
     * Clock status enum.
     */
    private static enum ClockStatus {
        Stopped,
        Waiting,
        Running;
    }


    /**
     * Clock type enum.
     * <p/>
     * Note: clock type is set based on current user and game players.
     */
    private static enum ClockType {
        // this is the user player clock.
        // It is updated from local values while running.
        Player,
        // this is the player opponent clock. Clock behavior is unpredictable
        // as it depends on moves that opponent makes.
        // We only can control it a bit trying to guess its state on client side.
        Opponent,
        // clock of a game the current user does not play in
        Observer
    }


    private final GameImpl game;
    /**
     * Clock type is immutable during game session.
     */
    private final ClockType type;
    private final boolean whiteClock;
    private final long initStartingDelay;

    private long serverValue;
    private ClockStatus status;
    private long switchedAt;
    private long startingDelay;
    private boolean wasRunning;

    public ClockImpl(GameImpl game, boolean whiteClock, String currentUsername) {
        this.game = game;
        this.whiteClock = whiteClock;
        UserImpl whitePlayer = game.getWhitePlayer();
        UserImpl blackPlayer = game.getBlackPlayer();
        if (whitePlayer.getUsername().equals(currentUsername)) {
            // The current user owns this clock only when the colour matches; otherwise it is the
            // opponent's clock.
            type = whiteClock ? ClockType.Player : ClockType.Opponent;
        } else if (blackPlayer.getUsername().equals(currentUsername)) {
            type = !whiteClock ? ClockType.Player : ClockType.Opponent;
        } else {
            type = ClockType.Observer;
        }
        long whiteLag = whitePlayer.getLag() != null ? whitePlayer.getLag() : 0;
        long blackLag = blackPlayer.getLag() != null ? blackPlayer.getLag() : 0;
        // Players other than the clock's owner see the clock with both players' lag added twice,
        // as a delay in 10ths of a second. Example: white lag 3 and black lag 2 give 3*2 + 2*2 =
        // 10, one second. A missing lag counts as 0.
        this.initStartingDelay = type == ClockType.Player ? 0 : whiteLag * 2 + blackLag * 2;
        this.wasRunning = false;
        this.status = ClockStatus.Stopped;
        // Before the first server message the clock shows the configured base time.
        this.serverValue = game.getGameTimeConfig().getBaseTime();
    }

    public GameImpl getGame() {
        return game;
    }

    public long getInitialValue() {
        return game.getGameTimeConfig().getBaseTime();
    }

    @Override
    public long getIncrementValue() {
        return game.getGameTimeConfig().getTimeIncrement();
    }

    public long getServerValue() {
        return serverValue;
    }

    public long getActualValueMs() {
        updateStatus();
        long rv;
        if (status == ClockStatus.Running && switchedAt != 0L && game.getGameStatus() == Game.GameStatus.InProgress) {
            // Server values are in 10ths of a second, so multiplying by 100 gives ms. Example: 600
            // with 2500 ms elapsed gives 60000 - 2500 = 57500 ms.
            rv = serverValue * 100 - (TickTimer.getAppTimeMillis() - switchedAt);
        } else {
            rv = serverValue * 100;
        }
        // never return a negative clock value
        if (rv < 0L) {
            rv = 0L;
        }
        return rv;
    }

    public long getActualValue() {
        updateStatus();
        long rv;
        if (status == ClockStatus.Running && switchedAt != 0L && game.getGameStatus() == Game.GameStatus.InProgress) {
            // Elapsed ms are divided by 100 with integer division, so partial tenths are dropped.
            // Example: 600 with 2550 ms elapsed gives 600 - 25 = 575.
            rv = serverValue - (TickTimer.getAppTimeMillis() - switchedAt) / 100;
        } else {
            rv = serverValue;
        }
        // never return a negative clock value
        if (rv < 0L) {
            rv = 0L;
        }
        return rv;
    }

    private long getActualValueInternal() {
        updateStatus();
        long rv;
        if (status == ClockStatus.Running && switchedAt != 0L && game.getGameStatus() == Game.GameStatus.InProgress) {
            // This internal value also subtracts the pending starting delay, so a waiting clock is
            // not credited with the time it has not yet started counting.
            rv = serverValue - (TickTimer.getAppTimeMillis() - switchedAt) / 100 - startingDelay;
        } else {
            rv = serverValue - startingDelay;
        }
        // never return a negative clock value
        if (rv < 0L) {
            rv = 0L;
        }
        return rv;
    }

    public boolean isWhiteClock() {
        return whiteClock;
    }

    public boolean isBlackClock() {
        return !whiteClock;
    }

    public ClockType getType() {
        return type;
    }

    private ClockStatus getStatus() {
        updateStatus();
        return status;
    }

    public long getStartingDelay() {
        return startingDelay;
    }

    /**
     * Used for a manual adjustment. A waiting clock becomes running, but a stopped one stays
     * stopped; the delay is cleared and the switch time is restarted from now.
     */
    public void resetClock(long newServerValue) {
        if (status == ClockStatus.Waiting) {
            status = ClockStatus.Running;
        }
        this.serverValue = newServerValue;
        this.switchedAt = TickTimer.getAppTimeMillis();
        this.startingDelay = 0L;
        updateStatus();
    }

    /**
     * Server values are taken as they are, with no lag compensation, so the starting delay is
     * cleared.
     */
    public void resetClock(boolean running, long newServerValue) {
        this.status = running ? ClockStatus.Running : ClockStatus.Stopped;
        this.serverValue = newServerValue;
        this.switchedAt = TickTimer.getAppTimeMillis();
        this.startingDelay = 0L;
        updateStatus();
    }

    public void switchClock(boolean running, long newServerValue) {
        updateStatus();
        // The initial delay is applied only on the first transition to running, once per clock
        // lifetime.
        if (running && !wasRunning) {
            wasRunning = true;
            startingDelay = initStartingDelay;
        }
        long currentTime = TickTimer.getAppTimeMillis();
        long oldSwitchedAt = switchedAt;
        long oldServerValue = serverValue;
        // This must be read after the delay above is set and before any field changes, because the
        // update methods compare the new server value with it.
        long localActualValue = getActualValueInternal();
        long oldStartingDelay = startingDelay;
        ClockStatus oldStatus = status;
        ClockStatus newStatus = running ? ClockStatus.Running : ClockStatus.Stopped;

        if (type == ClockType.Player) {
            updatePlayerClock(oldStatus, newStatus, localActualValue, newServerValue, currentTime);
        } else {
            updateOpponentOrObserverClock(oldStatus, newStatus, localActualValue, oldServerValue,
                    newServerValue, oldStartingDelay, oldSwitchedAt, currentTime);
        }
    }

    private void updatePlayerClock(ClockStatus oldStatus, ClockStatus newStatus,
                                   long localActualValue, long newServerValue, long currentTime) {
        // a player clock that was running keeps its local value when stopped,
        // a stopped one takes the server value
        if (type != ClockType.Player) {
            return;
        }

        if (oldStatus == ClockStatus.Stopped && newStatus == ClockStatus.Stopped) {
            status = newStatus;
            serverValue = newServerValue;
        } else if (oldStatus == ClockStatus.Stopped && newStatus == ClockStatus.Running) {
            status = newStatus;
            serverValue = newServerValue;
            switchedAt = currentTime;
        } else if (oldStatus == ClockStatus.Running && newStatus == ClockStatus.Stopped) {
            status = newStatus;
            // A player clock that stops keeps the time counted down locally rather than the server
            // value, because local time is more exact for the own moves.
            serverValue = localActualValue;
            switchedAt = currentTime;
        } else if (oldStatus == ClockStatus.Running && newStatus == ClockStatus.Running) {
            // nothing to do for a clock that keeps running
        }
    }

    private void updateOpponentOrObserverClock(ClockStatus oldStatus, ClockStatus newStatus,
                                               long localActualValue, long oldServerValue, long newServerValue,
                                               long startingDelay, long oldSwitchedAt, long currentTime) {
        // do not update player clock here, it has own update rules, processed above
        if (type == ClockType.Player) {
            return;
        }

        updateStatus();

        if (oldStatus == ClockStatus.Stopped && newStatus == ClockStatus.Running) {
            // starting the clock
            if (startingDelay <= 0L) {
                this.startingDelay = 0L;
                status = ClockStatus.Running;
            } else {
                this.startingDelay = startingDelay;
                status = ClockStatus.Waiting;
            }
            this.switchedAt = currentTime;
        } else {
            // The increment is expected only when the clock stops after it was running or waiting,
            // meaning a move was completed.
            boolean moveCompleted = (oldStatus == ClockStatus.Running || oldStatus == ClockStatus.Waiting)
                    && newStatus == ClockStatus.Stopped;
            long increment = moveCompleted ? getIncrementValue() : 0L;
            // A positive difference means the server shows more time than the local guess.
            // Example: server 305, increment 0, local 300 gives svDif 5.
            long svDif = newServerValue - increment - localActualValue;
            boolean bounceUp = svDif > 0;
            // Only a small upward jump, under 10 seconds, with both values above 10 seconds, is
            // kept as a new starting delay. Larger jumps are accepted without a delay.
            boolean recomputeStartingDelay = bounceUp
                    && localActualValue > 100L && newServerValue > 100L
                    && svDif < 100L;

            serverValue = newServerValue;
            // A waiting clock that goes on running keeps its switch time and status, so its pending
            // start moment is not moved; one that the server stops, stops.
            if (oldStatus != ClockStatus.Waiting || newStatus == ClockStatus.Stopped) {
                this.switchedAt = currentTime;
                status = newStatus;
            }
            this.startingDelay = recomputeStartingDelay ? svDif : 0L;
        }

        updateStatus();
    }

    private void updateStatus() {
        // A player clock never enters the waiting status, so there is nothing to move forward.
        if (type == ClockType.Player) {
            return;
        }

        // work on local copies of the fields, then move a waiting clock
        // to running once its starting delay has passed
        long switchedAt = this.switchedAt;
        long startingDelay = this.startingDelay;
        long startingDelayMs = startingDelay * 100;
        ClockStatus status = this.status;
        long currentTime = TickTimer.getAppTimeMillis();

        if (switchedAt != 0L && status == ClockStatus.Waiting) {
            // Once the delay has passed, the switch time moves forward by the delay, so elapsed
            // time is counted from the moment the clock really started and not from when the delay
            // began.
            if (currentTime - switchedAt >= startingDelayMs) {
                this.switchedAt = switchedAt + startingDelayMs;
                this.status = ClockStatus.Running;
            }
        }
    }

    @Override
    public String toString() {
        String color = whiteClock ? "white" : "black";
        StringBuilder rv = new StringBuilder(getClass().getSimpleName());
        rv.append('{').append("gameId=").append(game.getId()).append(", ")
          .append("type=").append(type).append(", ")
          .append("status=").append(getStatus()).append(", ")
          .append(color).append("Clock=").append(serverValue).append('/').append(getActualValue())
          .append(", startingDelay=").append(startingDelay).append('}');
        return rv.toString();
    }
}
