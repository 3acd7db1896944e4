package com.dorvolio.live.util;

/**
 *  Represents game time classes. The value is both the rating code and the wire form.
 */
public enum GameTimeClass {

    /**
     * Declared from shortest to longest expected game, the order GameTimeConfig uses to pick one.
     */
    LIGHTNING("lightning"),
    BLITZ("blitz"),
    STANDARD("standard");

    private final String value;

    private GameTimeClass(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

}
