package com.dorvolio.live.client;

/**
 * The colour asked for in a challenge, with its integer wire code.
 */
public enum PieceColor {

    /**
     * These codes are the wire values, so changing one changes what the server receives.
     */
    UNDEFINED(0),
    WHITE(1),
    BLACK(2);

    private final int code;

    private PieceColor(int code) {
        this.code = code;
    }

    public int toInteger() {
        return code;
    }

    /**
     * An unknown code gives null.
     */
    public static PieceColor fromInteger(int code) {
        for (PieceColor c : values()) {
            if (c.code == code) {
                return c;
            }
        }
        // An unknown code, such as 3, gives null; callers must check for it.
        return null;
    }

}
