/*
 * Callback for broadcast announcements, plus an enum that sorts each announcement by kind.
 */
package com.dorvolio.live.client;

public interface AnnounceListener {

    void onAnnounceMessageReceived(final User sender,
                           final AnnounceType announceType,
                           final String message,
                           final String subtype,
                           final Object additionalData);

    public static enum AnnounceType {
        System,
        Client,
        Game,
        Tournament,
        Shutdown;

        /**
         * Matches without regard to case by comparing the lowercased text with each constant's
         * lowercased name, so "game" and "GAME" both give Game. Null input returns null, and so
         * does text that matches no constant.
         */
        public static AnnounceType fromString(final String s) {
            if (s == null)
                return null;

            AnnounceType rv = null;

            for (AnnounceType o : values()) {
                if (s.toLowerCase().equals(o.name().toLowerCase())) {
                    rv = o;
                    break;
                }
            }

            return rv;
        }
    }
}
