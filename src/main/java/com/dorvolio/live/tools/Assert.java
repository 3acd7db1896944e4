/*
 * Static checks that throw IllegalStateException with a fixed message on a null value or an
 * unexpected boolean. Unlike the assert keyword, they run whether or not the JVM enables
 * assertions.
 */
package com.dorvolio.live.tools;

/**
 *  Checks that throw IllegalStateException, so callers catching Exception see them.
 */
public final class Assert {

    private Assert() {
    }

    public static void assertNotNull(Object o) {
        if (o == null) {
            throw new IllegalStateException("Assertion failed: value is null");
        }
    }

    public static void assertTrue(boolean b) {
        if (!b) {
            throw new IllegalStateException("Assertion failed: condition is false");
        }
    }

    public static void assertFalse(boolean b) {
        if (b) {
            throw new IllegalStateException("Assertion failed: condition is true");
        }
    }

}
