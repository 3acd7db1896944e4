/*
 * Republishes a timeout message on the UserServices channel each time doRun is invoked, until the
 * game ends or the republish cap is reached. It then cancels itself and tells the user's debug
 * game listener, if one is set. Its id depends only on the username and game id.
 */
package com.dorvolio.live.client.impl;

import java.util.Map;

/**
 * <code>TimeoutMessageResendingTask</code> class.
 */
public class TimeoutMessageResendingTask extends MessageResendingTask {

    public static final int MAX_EXECUTION_COUNT = 100;

    private final GameImpl game;

    private int executionCounter;

    public TimeoutMessageResendingTask(SystemUserImpl user, GameImpl game, Map<String, Object> cometdMessageData) {
        super(genTaskId(user, game.getId()), user, cometdMessageData);
        this.game = game;
    }

    public static String genTaskId(SystemUserImpl user, long gameId) {
        return TimeoutMessageResendingTask.class.getSimpleName() + ": " +
                "username=" + user.getUsername() + ", " +
                "gameId=" + gameId;
    }

    @Override
    public void doRun() {
        // The counter is compared before it is incremented, so at most 100 republishes happen; the
        // 101st call cancels even if the game is still running.
        if (executionCounter++ < MAX_EXECUTION_COUNT &&
                !game.isGameOver()) {
            getUser().publishMessage(ChannelDefinition.UserServices, getCometdMessageData());
            if (getUser().getDebugGameListener() != null) {
                getUser().getDebugGameListener().onTimeoutRepublished(game);
            }
        } else {
            cancel();
            if (getUser().getDebugGameListener() != null) {
                getUser().getDebugGameListener().onTimeoutRepublishCancelled(game);
            }
        }
    }

    public GameImpl getGame() {
        return game;
    }

}
