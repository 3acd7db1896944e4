/*
 * Read-only view of a game offer, which is either a seek or a direct challenge. The rematch game
 * id is its only settable value.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.util.GameRatingClass;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.GameType;

public interface Challenge {

    Long getId();

    User getFrom();

    String getTo();

    GameType getGameType();

    GameTimeConfig getGameTimeConfig();

    GameRatingClass getGameRatingClass();

    PieceColor getColor();

    Boolean isRated();

    Integer getMinMembershipLevel();

    Integer getMinRating();

    Integer getMaxRating();

    /**
     * Tells an open seek apart from a challenge addressed to the user returned by getTo.
     */
    boolean isSeek();

    String getBy();

    Long getRematchGameId();

    void setRematchGameId(final Long rematchGameId);
}
