/*
 * Holds one user's client preferences and social lists as nullable fields keyed by a required
 * username, which alone decides equality and hash code. Every accessor stores or returns the value
 * as given, with no range checks, defaults or copies, so null means the setting was never
 * supplied. The user collections hold UserImpl objects. toString prints each of them through
 * UserImpl.toShortString, which limits every entry to its username and ratings.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.UserSettings;

import java.util.Collection;

public class UserSettingsImpl implements UserSettings {

    // Contracts

    public UserSettingsImpl(String username) {
        // Only null is rejected; unlike UserImpl, an empty username is accepted here. The username
        // has no setter, so it stays fixed after construction.
        if (username == null) {
            throw new NullPointerException("Username is null");
        }

        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public Collection<UserImpl> getBlockedUsers() {
        // Returns the stored collection itself, possibly null, so callers see and can change the
        // same instance that was set.
        return blockedUsers;
    }

    public void setBlockedUsers(Collection<UserImpl> blockedUsers) {
        // Keeps the caller's collection by reference, so later changes the caller makes show up
        // here and in toString.
        this.blockedUsers = blockedUsers;
    }

    public Collection<UserImpl> getBlockingUsers() {
        // Shared by reference in the same way as blocked users; the two lists are not linked, so
        // one user may appear in both.
        return blockingUsers;
    }

    public void setBlockingUsers(Collection<UserImpl> blockingUsers) {
        this.blockingUsers = blockingUsers;
    }

    public Collection<UserImpl> getFriends() {
        return friends;
    }

    public void setFriends(Collection<UserImpl> friends) {
        // Friends and pending friends are independent; setting one does not move entries out of
        // the other.
        this.friends = friends;
    }

    public Collection<UserImpl> getPendingFriends() {
        return pendingFriends;
    }

    public void setPendingFriends(Collection<UserImpl> pendingFriends) {
        this.pendingFriends = pendingFriends;
    }

    public Long getIdleTimeout() {
        // Stored exactly as set, null included; this class fixes no unit for it.
        return idleTimeout;
    }

    public void setIdleTimeout(Long idleTimeout) {
        // Any Long, whether zero, negative or null, is stored unchanged.
        this.idleTimeout = idleTimeout;
    }

    public String getPieceStyle() {
        return pieceStyle;
    }

    public void setPieceStyle(String pieceStyle) {
        // Piece style and board color are free strings; no list of allowed names is checked.
        this.pieceStyle = pieceStyle;
    }

    public String getBoardColor() {
        return boardColor;
    }

    public void setBoardColor(String boardColor) {
        this.boardColor = boardColor;
    }

    public Integer getBoardSize() {
        // Not bounded here; zero or negative sizes are stored as given.
        return boardSize;
    }

    public void setBoardSize(Integer boardSize) {
        this.boardSize = boardSize;
    }

    public Boolean isShowCoords() {
        // Returns the raw Boolean, so it can be null, unlike UserImpl's flags, which map null to
        // false. The same holds for every Boolean getter in this class, so callers that unbox must
        // handle null.
        return showCoords;
    }

    public void setShowCoords(Boolean showCoords) {
        this.showCoords = showCoords;
    }

    public Boolean isOutsideCoords() {
        return outsideCoords;
    }

    public void setOutsideCoords(Boolean outsideCoords) {
        this.outsideCoords = outsideCoords;
    }

    public Boolean isAutoQueen() {
        return autoQueen;
    }

    public void setAutoQueen(Boolean autoQueen) {
        this.autoQueen = autoQueen;
    }

    public Boolean isSoundsEnabled() {
        return soundsEnabled;
    }

    public void setSoundsEnabled(Boolean soundsEnabled) {
        this.soundsEnabled = soundsEnabled;
    }

    public String getWindowConfig() {
        // Opaque string kept as given; this class neither parses nor validates it.
        return windowConfig;
    }

    public void setWindowConfig(String windowConfig) {
        this.windowConfig = windowConfig;
    }

    public Boolean isPlayMultipleGames() {
        return playMultipleGames;
    }

    public void setPlayMultipleGames(Boolean playMultipleGames) {
        this.playMultipleGames = playMultipleGames;
    }

    public Boolean isHighlightLastMoves() {
        return highlightLastMoves;
    }

    public void setHighlightLastMoves(Boolean highlightLastMoves) {
        this.highlightLastMoves = highlightLastMoves;
    }

    public Integer getAllowChallengesFrom() {
        // An integer code whose meaning is not defined in this class; no range is checked. The
        // other integer code fields, such as seekColor and seekRated, are treated the same way.
        return allowChallengesFrom;
    }

    public void setAllowChallengesFrom(Integer allowChallengesFrom) {
        this.allowChallengesFrom = allowChallengesFrom;
    }

    public Integer getAllowChatRequestFrom() {
        // Same unchecked integer handling as allowChallengesFrom.
        return allowChatRequestFrom;
    }

    public void setAllowChatRequestFrom(Integer allowChatRequestFrom) {
        this.allowChatRequestFrom = allowChatRequestFrom;
    }

    public Boolean isPremoveEnabled() {
        return premoveEnabled;
    }

    public void setPremoveEnabled(Boolean premoveEnabled) {
        this.premoveEnabled = premoveEnabled;
    }

    public Boolean isNeverChat() {
        return neverChat;
    }

    public void setNeverChat(Boolean neverChat) {
        this.neverChat = neverChat;
    }

    public Boolean isFlipBoard() {
        return flipBoard;
    }

    public void setFlipBoard(Boolean flipBoard) {
        this.flipBoard = flipBoard;
    }

    public Integer getSeekPresetIndex() {
        // Stored independently of seekBaseTime and seekIncrement; setting a preset index does not
        // fill those fields in.
        return seekPresetIndex;
    }

    public void setSeekPresetIndex(Integer seekPresetIndex) {
        this.seekPresetIndex = seekPresetIndex;
    }

    public Integer getSeekBaseTime() {
        return seekBaseTime;
    }

    public void setSeekBaseTime(Integer seekBaseTime) {
        this.seekBaseTime = seekBaseTime;
    }

    public Integer getSeekIncrement() {
        return seekIncrement;
    }

    public void setSeekIncrement(Integer seekIncrement) {
        this.seekIncrement = seekIncrement;
    }

    public Integer getSeekMinRating() {
        return seekMinRating;
    }

    public void setSeekMinRating(Integer seekMinRating) {
        // No order against seekMaxRating is enforced, so a minimum above the maximum is kept as
        // given.
        this.seekMinRating = seekMinRating;
    }

    public Integer getSeekMaxRating() {
        return seekMaxRating;
    }

    public void setSeekMaxRating(Integer seekMaxRating) {
        this.seekMaxRating = seekMaxRating;
    }

    public Integer getSeekColor() {
        return seekColor;
    }

    public void setSeekColor(Integer seekColor) {
        this.seekColor = seekColor;
    }

    public Integer getSeekRated() {
        return seekRated;
    }

    public void setSeekRated(Integer seekRated) {
        this.seekRated = seekRated;
    }

    public Integer getSeekFilterMinTime() {
        return seekFilterMinTime;
    }

    public void setSeekFilterMinTime(Integer seekFilterMinTime) {
        // Min and max time are independent fields; nothing here requires min to be at most max.
        this.seekFilterMinTime = seekFilterMinTime;
    }

    public Integer getSeekFilterMaxTime() {
        return seekFilterMaxTime;
    }

    public void setSeekFilterMaxTime(Integer seekFilterMaxTime) {
        this.seekFilterMaxTime = seekFilterMaxTime;
    }

    public Integer getSeekFilterMinRating() {
        return seekFilterMinRating;
    }

    public void setSeekFilterMinRating(Integer seekFilterMinRating) {
        // Like the other min and max pairs, these filter ratings are not checked against each
        // other.
        this.seekFilterMinRating = seekFilterMinRating;
    }

    public Integer getSeekFilterMaxRating() {
        return seekFilterMaxRating;
    }

    public void setSeekFilterMaxRating(Integer seekFilterMaxRating) {
        this.seekFilterMaxRating = seekFilterMaxRating;
    }

    public Boolean getSeekFilterPremiumOnly() {
        // Uses a get prefix rather than is, like the other seek filter flags and autoTop; the
        // value is still a nullable Boolean.
        return seekFilterPremiumOnly;
    }

    public void setSeekFilterPremiumOnly(Boolean seekFilterPremiumOnly) {
        this.seekFilterPremiumOnly = seekFilterPremiumOnly;
    }

    public Boolean getSeekFilterRatedOnly() {
        return seekFilterRatedOnly;
    }

    public void setSeekFilterRatedOnly(Boolean seekFilterRatedOnly) {
        this.seekFilterRatedOnly = seekFilterRatedOnly;
    }

    public String getSeekFilterGameType() {
        return seekFilterGameType;
    }

    public void setSeekFilterGameType(String seekFilterGameType) {
        // A free string with no checked set of values; null means it was never set.
        this.seekFilterGameType = seekFilterGameType;
    }

    public Boolean getSeekFilterHideComputers() {
        return seekFilterHideComputers;
    }

    public void setSeekFilterHideComputers(Boolean seekFilterHideComputers) {
        this.seekFilterHideComputers = seekFilterHideComputers;
    }

    public Boolean getSeekGraph() {
        return seekGraph;
    }

    public void setSeekGraph(Boolean seekGraph) {
        this.seekGraph = seekGraph;
    }

    public Integer getLayout() {
        return layout;
    }

    public void setLayout(Integer layout) {
        this.layout = layout;
    }

    public Integer getChallengeMinRating() {
        return challengeMinRating;
    }

    public void setChallengeMinRating(Integer challengeMinRating) {
        // Stored independently of challengeMaxRating, with no order check between them.
        this.challengeMinRating = challengeMinRating;
    }

    public Integer getChallengeMaxRating() {
        return challengeMaxRating;
    }

    public void setChallengeMaxRating(Integer challengeMaxRating) {
        this.challengeMaxRating = challengeMaxRating;
    }

    public Integer getChallengeAlert() {
        return challengeAlert;
    }

    public void setChallengeAlert(Integer challengeAlert) {
        // Alert and announcement settings are plain integers stored unchanged; no value is
        // rejected.
        this.challengeAlert = challengeAlert;
    }

    public Integer getFriendAlert() {
        return friendAlert;
    }

    public void setFriendAlert(Integer friendAlert) {
        this.friendAlert = friendAlert;
    }

    public Integer getEventAnnouncement() {
        return eventAnnouncement;
    }

    public void setEventAnnouncement(Integer eventAnnouncement) {
        this.eventAnnouncement = eventAnnouncement;
    }

    public String getLayoutConfig() {
        return layoutConfig;
    }

    public void setLayoutConfig(String layoutConfig) {
        // Kept as an opaque string; toString prints it without quotes, unlike pieceStyle or
        // windowConfig.
        this.layoutConfig = layoutConfig;
    }

    public String getTabsConfig() {
        return tabsConfig;
    }

    public void setTabsConfig(String tabsConfig) {
        this.tabsConfig = tabsConfig;
    }

    public Boolean getAutoTop() {
        // Null when never set, like every other preference here.
        return autoTop;
    }

    public void setAutoTop(Boolean autoTop) {
        this.autoTop = autoTop;
    }

    @Override
    public String toString() {
        // Builds one line with every field. Null collections print as null, and the others print
        // through UserImpl.toShortString, so an empty list shows as []. Username, pieceStyle,
        // boardColor and windowConfig are quoted when present; seekFilterGameType, layoutConfig
        // and tabsConfig are printed bare.
        return getClass().getSimpleName() + "{" +
                "username=" + (username != null ? "\"" + username + "\"" : null) +
                ", blockedUsers=" + (blockedUsers != null ? UserImpl.toShortString(blockedUsers) : null) +
                ", blockingUsers=" + (blockingUsers != null ? UserImpl.toShortString(blockingUsers) : null) +
                ", friends=" + (friends != null ? UserImpl.toShortString(friends) : null) +
                ", pendingFriends=" + (pendingFriends != null ? UserImpl.toShortString(pendingFriends) : null) +
                ", idleTimeout=" + idleTimeout +
                ", pieceStyle=" + (pieceStyle != null ? "\"" + pieceStyle + "\"" : null) +
                ", boardColor=" + (boardColor != null ? "\"" + boardColor + "\"" : null) +
                ", boardSize=" + boardSize +
                ", showCoords=" + showCoords +
                ", outsideCoords=" + outsideCoords +
                ", autoQueen=" + autoQueen +
                ", soundsEnabled=" + soundsEnabled +
                ", windowConfig=" + (windowConfig != null ? "\"" + windowConfig + "\"" : null) +
                ", playMultipleGames=" + playMultipleGames +
                ", highlightLastMoves=" + highlightLastMoves +
                ", allowChallengesFrom=" + allowChallengesFrom +
                ", allowChatRequestFrom=" + allowChatRequestFrom +
                ", premoveEnabled=" + premoveEnabled +
                ", neverChat=" + neverChat +
                ", flipBoard=" + flipBoard +
                ", seekPresetIndex=" + seekPresetIndex +
                ", seekBaseTime=" + seekBaseTime +
                ", seekIncrement=" + seekIncrement +
                ", seekMinRating=" + seekMinRating +
                ", seekMaxRating=" + seekMaxRating +
                ", seekColor=" + seekColor +
                ", seekRated=" + seekRated +
                ", seekFilterMinTime=" + seekFilterMinTime +
                ", seekFilterMaxTime=" + seekFilterMaxTime +
                ", seekFilterMinRating=" + seekFilterMinRating +
                ", seekFilterMaxRating=" + seekFilterMaxRating +
                ", seekFilterPremiumOnly=" + seekFilterPremiumOnly +
                ", seekFilterRatedOnly=" + seekFilterRatedOnly +
                ", seekFilterGameType=" + seekFilterGameType +
                ", seekFilterHideComputers=" + seekFilterHideComputers +
                ", seekGraph=" + seekGraph +
                ", layout=" + layout +
                ", challengeMinRating=" + challengeMinRating +
                ", challengeMaxRating=" + challengeMaxRating +
                ", challengeAlert=" + challengeAlert +
                ", friendAlert=" + friendAlert +
                ", eventAnnouncement=" + eventAnnouncement +
                ", layoutConfig=" + layoutConfig +
                ", tabsConfig=" + tabsConfig +
                ", autoTop=" + autoTop +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact runtime class, so a subclass instance is never equal.
        if (o == null || getClass() != o.getClass()) return false;

        UserSettingsImpl that = (UserSettingsImpl) o;

        // Only the username is compared, so two settings objects for one user with different
        // preferences are equal, which matches hashCode. The constructor rules out a null
        // username, so no null check is needed here.
        if (!username.equals(that.username)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return username.hashCode();
    }

    // Data members

    private String username;
    /**
     * Null until set; toString prints null for an unset list and [] for an empty one.
     */
    private Collection<UserImpl> blockedUsers;
    private Collection<UserImpl> blockingUsers;
    private Collection<UserImpl> friends;
    private Collection<UserImpl> pendingFriends;
    private Long idleTimeout;

    private String pieceStyle;
    private String boardColor;
    private Integer boardSize;
    private Boolean showCoords;
    private Boolean outsideCoords;
    private Boolean autoQueen;
    private Boolean soundsEnabled;
    private String windowConfig;

    private Boolean playMultipleGames;
    private Boolean highlightLastMoves;
    private Integer allowChallengesFrom;
    private Integer allowChatRequestFrom;
    private Boolean premoveEnabled;
    private Boolean neverChat;
    private Boolean flipBoard;

    private Integer seekPresetIndex;
    private Integer seekBaseTime;
    private Integer seekIncrement;
    private Integer seekMinRating;
    private Integer seekMaxRating;
    private Integer seekColor;
    private Integer seekRated;
    private Integer seekFilterMinTime;
    private Integer seekFilterMaxTime;
    private Integer seekFilterMinRating;
    private Integer seekFilterMaxRating;
    private Boolean seekFilterPremiumOnly;
    private Boolean seekFilterRatedOnly;
    private String seekFilterGameType;
    private Boolean seekFilterHideComputers;
    private Boolean seekGraph;

    private Integer layout;
    /**
     * Paired with challengeMaxRating below; both are optional and their order is not checked.
     */
    private Integer challengeMinRating;
    private Integer challengeMaxRating;
    private Integer challengeAlert;
    private Integer friendAlert;
    private Integer eventAnnouncement;
    private String layoutConfig;
    private String tabsConfig;
    private Boolean autoTop;

}
