/*
 * Read-only view of a user's settings: user lists, board and sound preferences, seek and
 * seek-filter values, challenge limits, alerts and layout strings. Every scalar getter returns a
 * wrapper type, so an implementation can return null where a value is not set.
 */
package com.dorvolio.live.client;

import java.util.Collection;

/**
 * Represents the user's current settings - available channels, preferences, etc.
 */
public interface UserSettings {
    /**
     * The wildcard element type lets callers read each entry as a User, but the compiler rejects
     * adding anything but null through this reference.
     */
    Collection<? extends User> getBlockedUsers();

    Collection<? extends User> getBlockingUsers();

    Collection<? extends User> getFriends();

    Collection<? extends User> getPendingFriends();

    Long getIdleTimeout();

    String getPieceStyle();

    String getBoardColor();

    Integer getBoardSize();

    Boolean isShowCoords();

    Boolean isOutsideCoords();

    Boolean isAutoQueen();

    Boolean isSoundsEnabled();

    String getWindowConfig();

    Boolean isPlayMultipleGames();

    Boolean isHighlightLastMoves();

    /**
     * Returned as a coded Integer rather than a boolean, so callers must compare against the codes
     * the implementation uses.
     */
    Integer getAllowChallengesFrom();

    Integer getAllowChatRequestFrom();

    Boolean isPremoveEnabled();

    Boolean isNeverChat();

    Boolean isFlipBoard();

    Integer getSeekPresetIndex();

    Integer getSeekBaseTime();

    Integer getSeekIncrement();

    Integer getSeekMinRating();

    Integer getSeekMaxRating();

    Integer getSeekColor();

    Integer getSeekRated();

    Integer getSeekFilterMinTime();

    Integer getSeekFilterMaxTime();

    Integer getSeekFilterMinRating();

    Integer getSeekFilterMaxRating();

    Boolean getSeekFilterPremiumOnly();

    Boolean getSeekFilterRatedOnly();

    String getSeekFilterGameType();

    Boolean getSeekFilterHideComputers();

    Boolean getSeekGraph();

    Integer getLayout();

    Integer getChallengeMinRating();

    Integer getChallengeMaxRating();

    Integer getChallengeAlert();

    Integer getFriendAlert();

    Integer getEventAnnouncement();

    String getLayoutConfig();

    String getTabsConfig();

    /**
     * Code for "Automatically go to the top of the game (and move list) when playing or observing a game. "
     */
    Boolean getAutoTop();
}
