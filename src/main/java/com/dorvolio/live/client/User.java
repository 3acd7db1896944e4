/*
 * Read view of a site member: identity, title, country, ratings per rating class, roles, live
 * status and avatar.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.util.GameRatingClass;

public interface User {

    public static enum Status {
        ONLINE,
        PLAYING,
        IDLE,
        OFFLINE,
        UNKNOWN;

        /**
         * Upper-cases the text and looks up the constant. Any runtime failure, including null
         * input or an unknown name, returns UNKNOWN, so "idle" gives IDLE and "away" gives
         * UNKNOWN.
         */
        public static Status fromString(String s) {
            try {
                return valueOf(s.toUpperCase());
            } catch (RuntimeException x) {
                return UNKNOWN;
            }
        }
    }

    String getAuthKey();

    String getUsername();

    String getChessTitle();

    String getCountryCode();

    Integer getRatingFor(GameRatingClass gameRatingClass);

    Long getMembershipLevel();

    Long getLag();

    Long getGameId();

    Status getStatus();

    Boolean isNewcomer();

    Boolean isModerator();

    Boolean isMonitor();

    Boolean isStaff();

    Boolean isComputer();

    Boolean isUsclPlayer();

    Boolean isUsclModerator();

    Boolean isAvatarPresent();

    String getAvatarUrl();

    String toShortString();

}
