/*
 * Maps game-result codes to enum constants, each carrying a code, a score and an autoFinish flag.
 * A static map built from values() serves lookups by code, and toString returns the code.
 */
package com.dorvolio.live.rules;

import java.util.HashMap;
import java.util.Map;

/**
 *  Represents game results.
 */
public enum GameResult {

    /**
     * NONE has a null code, so the HashMap stores it under the null key: getGameResultByCode(null)
     * returns NONE, and NONE.toString() returns null.
     */
    NONE(null, null, null),
    /**
     * Scores are 1.0 for WIN, 0.5 for every draw, and 0.0 for all other results except NONE.
     */
    WIN("win", 1.0, true),
    CHECKMATED("checkmated", 0.0, true),
    DRAW_AGREED("agreed", 0.5, true),
    DRAW_BY_REPETITION("repetition", 0.5, false),
    TIMEOUT("timeout", 0.0, true),
    RESIGNED("resigned", 0.0, true),
    STALEMATE("stalemate", 0.5, true),
    LOSE("lose", 0.0, true),
    DRAW_BY_INSUFFICIENT_MATERIAL("insufficient", 0.5, true),
    DRAW_BY_50_MOVE("50move", 0.5, false),
    ABANDONED("abandoned", 0.0, true),
    ABORTED("aborted", 0.0, true);

    private final String code;
    private final Double score;
    private final Boolean autoFinish;

    private static final Map<String, GameResult> map = new HashMap<String, GameResult>();

    static {
        for (GameResult gameResult : GameResult.values()) {
            map.put(gameResult.code, gameResult);
        }
    }

    GameResult(String code, Double score, Boolean autoFinish) {
        this.code = code;
        this.score = score;
        this.autoFinish = autoFinish;
    }

    /**
     * An unknown code returns null rather than throwing; compare GameType.fromCode, which throws.
     */
    public static GameResult getGameResultByCode(String code) {
        return map.get(code);
    }

    public String getCode() {
        return code;
    }

    public Double getScore() {
        return score;
    }

    public Boolean getAutoFinish() {
        return autoFinish;
    }

    @Override
    public String toString() {
        return code;
    }

}
