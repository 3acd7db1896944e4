/*
 * Names the rating pools, each tied to one game type and time class and carrying a lookup code.
 * fromCode and fromGameTypeAndTimeClass both scan values() in declaration order and return the
 * first match. A null argument returns null, and no match throws IllegalArgumentException.
 */
package com.dorvolio.live.util;

/**
 *  Represents game rating classes.
 */
public enum GameRatingClass {

    /**
     * The plain chess entries take their code from GameTimeClass.getValue(), so their codes follow
     * that class; the 960 entries use literal codes.
     */
    Lightning(GameType.Chess, GameTimeClass.LIGHTNING, GameTimeClass.LIGHTNING.getValue()),
    Blitz(GameType.Chess, GameTimeClass.BLITZ, GameTimeClass.BLITZ.getValue()),
    Standard(GameType.Chess, GameTimeClass.STANDARD, GameTimeClass.STANDARD.getValue()),
    Lightning960(GameType.Chess960, GameTimeClass.LIGHTNING, "lightning960"),
    Blitz960(GameType.Chess960, GameTimeClass.BLITZ, "blitz960"),
    Standard960(GameType.Chess960, GameTimeClass.STANDARD, "standard960"),
    /**
     * Bughouse exists only with the BLITZ time class and reuses the game type code, "bughouse".
     */
    Bughouse(GameType.Bughouse, GameTimeClass.BLITZ, GameType.Bughouse.getCode());

    private final GameType gameType;
    private final GameTimeClass gameTimeClass;
    private final String code;

    private GameRatingClass(GameType gameType, GameTimeClass gameTimeClass, String code) {
        this.gameType = gameType;
        this.gameTimeClass = gameTimeClass;
        this.code = code;
    }

    public GameType getGameType() {
        return gameType;
    }

    public GameTimeClass getGameTimeClass() {
        return gameTimeClass;
    }

    public String getCode() {
        return code;
    }

    /**
     * Codes are compared with equals, so matching is case-sensitive. If two entries shared a code,
     * the one declared first would win.
     */
    public static GameRatingClass fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (GameRatingClass gameRatingClass : GameRatingClass.values()) {
            if (code.equals(gameRatingClass.code)) {
                return gameRatingClass;
            }
        }
        throw new IllegalArgumentException("No " + GameRatingClass.class.getSimpleName() + " for the code=" + code);
    }

    /**
     * For example, Chess960 with BLITZ matches Blitz960. Bughouse with LIGHTNING has no entry, so
     * it throws.
     */
    public static GameRatingClass fromGameTypeAndTimeClass(GameType gameType, GameTimeClass gameTimeClass) {
        if (gameType == null || gameTimeClass == null) {
            return null;
        }
        for (GameRatingClass gameRatingClass : GameRatingClass.values()) {
            if (gameType == gameRatingClass.gameType && gameTimeClass == gameRatingClass.gameTimeClass) {
                return gameRatingClass;
            }
        }
        throw new IllegalArgumentException("No " + GameRatingClass.class.getSimpleName() +
                " for: gameType=" + gameType + ", gameTimeClass=" + gameTimeClass);
    }

}
