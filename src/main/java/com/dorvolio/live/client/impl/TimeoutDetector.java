/*
 * Schedules one delayed check per user and game on a shared daemon Timer to catch a player's clock
 * running out. detectTimeout replaces any earlier check for the same key with a new task timed to
 * the player's remaining clock. When that task runs for a game that is not over and finds the
 * clock at or below zero, it asks the user to send a timeout. Tasks are tracked in a static
 * concurrent map keyed by auth key and game id.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <code>TimeoutDetector</code> class.
 */
public class TimeoutDetector implements Constants {

    public static void detectTimeout(SystemUserImpl user, GameImpl game) {
        if (!user.isGameTimeoutDetectionEnabled() ||
                game.isGameOver()) {
            return;
        }
        // Scales the clock by 100 and adds 100 ms, e.g. clock 300 gives 30100 ms; a clock of -1 or
        // less gives 0 or less, and then nothing is scheduled.
        long scheduleIn = game.getActualClockForPlayer(user.getUsername()) * 100L + 100L;
        // The upper bound is twice the base time, scaled the same way: a base time of 300 allows
        // up to 60000 ms, and longer delays are not scheduled.
        if (scheduleIn > 0 &&
                scheduleIn <= game.getGameTimeConfig().getBaseTime().intValue() * 100L * 2L) {
            String taskKey = genDetectionTaskKey(user, game);
            // Cancelling first leaves at most one registered task per key.
            cancelDetection(taskKey);
            DetectionTask newTask = new DetectionTask(user, game);
            detector.schedule(newTask, scheduleIn);
            detectionTasks.put(taskKey, newTask);
        }
    }

    public static void cancelDetection(SystemUserImpl user, GameImpl game) {
        if (!user.isGameTimeoutDetectionEnabled()) {
            return;
        }
        // Does nothing when detection is disabled, matching detectTimeout.
        cancelDetection(genDetectionTaskKey(user, game));
    }

    public static int getDetectionTaskCount() {
        return detectionTasks.size();
    }

    protected static void cancelDetection(String detectionTaskKey) {
        // Removing the task before cancelling it means a task already running still finishes, but
        // its identity check then finds it unregistered and it does nothing.
        DetectionTask detectionTask = detectionTasks.remove(detectionTaskKey);
        if (detectionTask != null) {
            detectionTask.cancel();
        }
    }

    protected static class DetectionTask extends TimerTask {

        private SystemUserImpl user;
        private GameImpl game;

        public DetectionTask(SystemUserImpl user, GameImpl game) {
            this.user = user;
            this.game = game;
        }

        @Override
        public void run() {
            Long actualClock = null;
            try {
                if (!game.isGameOver()) {
                    // The identity check ensures a task replaced by a newer schedule does nothing
                    // if it still runs, and leaves the newer task registered.
                    DetectionTask detectionTask = detectionTasks.get(genDetectionTaskKey(user, game));
                    if (detectionTask != null &&
                            detectionTask == this) {
                        actualClock = game.getActualClockForPlayer(user.getUsername());
                        if (actualClock != null && actualClock <= 0) {
                            LOG.warn("Timeout detected: user=" + user.getUsername() + ", " +
                                    "gameId=" + game.getId() + ", " +
                                    "gameSeq=" + game.getMoveCount() + ", " +
                                    "actualClock=" + actualClock);
                            user.sendTimeout(game);
                        }
                    }
                }
            } catch (Exception x) {
                LOG.warn("Timeout detection task failed: user=" + user.getUsername() + ", " +
                        "gameId=" + game.getId() + ", " +
                        "gameSeq=" + game.getMoveCount() + ", " +
                        "actualClock=" + actualClock, x);
            }
            // Runs even after an exception. Only this task is removed, so a newer task registered
            // under the same key meanwhile stays.
            detectionTasks.remove(genDetectionTaskKey(user, game), this);
        }
    }

    protected static String genDetectionTaskKey(SystemUserImpl user, GameImpl game) {
        // Joins the auth key and game id with '-', e.g. "k-42", so each user has separate keys for
        // separate games.
        return new StringBuilder(user.getAuthKey()).append('-').append(game.getId()).toString();
    }

    /**
     * A single daemon thread runs every task, so one slow check delays the others and the timer
     * does not keep the JVM alive.
     */
    private static final Timer detector = new Timer(TimeoutDetector.class.getSimpleName(), true);

    private static final ConcurrentHashMap<String, DetectionTask> detectionTasks = new ConcurrentHashMap<>();

}
