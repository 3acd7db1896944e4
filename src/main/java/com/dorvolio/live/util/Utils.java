package com.dorvolio.live.util;

import java.net.URL;
import java.util.Date;

/**
 *  Small static helpers.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Returns the modification time of the class file (or of its jar), or null when it is unknown.
     */
    public static Date getClassCompileTimeStamp(Class<?> c) {
        try {
            // Any failure, including a missing resource that gives a null URL, ends in the catch
            // and returns null.
            URL url = c.getResource(c.getSimpleName() + ".class");
            long time = url.openConnection().getLastModified();
            // A connection that cannot tell reports 0, which is mapped to null.
            return time > 0 ? new Date(time) : null;
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Sleeps, keeping the interrupt flag instead of throwing.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException x) {
            // Restores the flag so code further up can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

}
