/*
 * Republishes a move message on the UserServices channel each time doRun is invoked, until a limit
 * or a stop condition ends it, and then cancels itself. The constructor passes the base class an
 * id from genTaskId together with the message data, and keeps the game, move and move count that
 * every run checks. A debug game listener on the user, when one is set, hears of each republish
 * and of the cancellation.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.util.Notation;

import java.util.Map;

/**
 * <code>MoveMessageResendingTask</code> class.
 */
public class MoveMessageResendingTask extends MessageResendingTask {

    /**
     * Caps the republishes. The counter is compared before it is incremented, so calls 1 to 100
     * can publish and the 101st call cancels.
     */
    public static final int MAX_EXECUTION_COUNT = 100;

    private final SystemUserImpl user;
    private final GameImpl game;
    private final String move;
    private final int moveCount;

    private int executionCounter;

    public MoveMessageResendingTask(SystemUserImpl user, GameImpl game, String move, int moveCount, Map<String, Object> cometdMessageData) {
        super(genTaskId(user, game.getId(), move, moveCount), user, cometdMessageData);
        this.user = user;
        this.game = game;
        this.move = move;
        this.moveCount = moveCount;
    }

    /**
     * Builds the id from only the username, game id, converted move and move count, so the same
     * four values give the same id.
     */
    public static String genTaskId(SystemUserImpl user, long gameId, String move, int moveCount) {
        return MoveMessageResendingTask.class.getSimpleName() + ": " +
                "username=" + user.getUsername() + ", " +
                "gameId=" + gameId + ", " +
                "move=" + Notation.live2coord(move) + ", " +
                "moveCount=" + moveCount;
    }

    @Override
    public void doRun() {
        // Republishes only while the game is running, the game's move count has not passed this
        // move, and the user is connected. For example, with moveCount 12 a game at move 12 still
        // resends, but at 13 it stops; any failing check cancels the task.
        if (executionCounter++ < MAX_EXECUTION_COUNT &&
                !game.isGameOver() &&
                (game.getMoveCount().intValue() <= moveCount) &&
                (user.isConnected())) {
            LOG.warn("Re-publishing Move: " +
                    "user=" + user.getUsername() + ", " +
                    "gameId=" + game.getId() + ", " +
                    "move=" + move + ", " +
                    "moveCount=" + moveCount);
            getUser().publishMessage(ChannelDefinition.UserServices, getCometdMessageData());
            if (getUser().getDebugGameListener() != null) {
                // The listener receives the move converted by Notation.live2coord, while the log
                // line above shows it unconverted.
                getUser().getDebugGameListener().onMoveRepublished(game, moveCount, Notation.live2coord(move));
            }
        } else {
            cancel();
            if (getUser().getDebugGameListener() != null) {
                getUser().getDebugGameListener().onMoveRepublishCancelled(game, moveCount, Notation.live2coord(move));
            }
        }
    }

    public GameImpl getGame() {
        return game;
    }

    public String getMove() {
        return move;
    }

    public int getMoveCount() {
        return moveCount;
    }
}
