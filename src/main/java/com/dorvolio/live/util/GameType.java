/*
 * Lists the supported game types, each with a lookup code, a display name and a player count.
 * fromCode scans values() and throws on an unknown code.
 */
package com.dorvolio.live.util;

/**
 *  Represents game types.
 */
public enum GameType {

    Chess("chess", "Standard Chess", 2),
    Chess960("chess960", "Chess960", 2),
    Bughouse("bughouse", "Bughouse", 4);

    private final String code;
    private final String name;
    private final int playerCount;

    private GameType(String code, String name, int playerCount) {
        this.code = code;
        this.name = name;
        this.playerCount = playerCount;
    }

    /**
     * Null returns null; any other code must equal a code exactly, case included.
     */
    public static GameType fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (GameType gameType : GameType.values()) {
            if (code.equals(gameType.code)) {
                return gameType;
            }
        }
        throw new IllegalArgumentException("No " + GameType.class.getSimpleName() + " for the code=" + code);
    }

    public String getCode() {
        return code;
    }

    /**
     * This returns the display name, for example "Standard Chess" for Chess; Enum.name() still
     * returns the constant name, "Chess".
     */
    public String getName() {
        return name;
    }

    public int getPlayerCount() {
        return playerCount;
    }
}
