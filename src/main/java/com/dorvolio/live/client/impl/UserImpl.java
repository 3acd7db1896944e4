/*
 * Models one chess-server user as mostly nullable, mutable fields around a required non-empty
 * username, which alone decides equality and hash code. The long constructor fills every field.
 * The username and ratings go through their setters, so the same checks and merge apply; the
 * shorter constructors feed it nulls. update merges a newer snapshot into an existing instance
 * under that instance's lock, keeping current values where the snapshot has nulls for most fields.
 * Boolean flags read as false when unset, and the string forms show either every field or just the
 * username and ratings.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.User;
import com.dorvolio.live.util.GameRatingClass;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserImpl implements User, Constants {

    // Contracts

    public UserImpl(String username) {
        // Delegates with no ratings, so the rating map starts empty.
        this(username, null);
    }

    public UserImpl(String username, Map<GameRatingClass, Integer> ratings) {
        // Every field other than username and ratings is passed as null, so the flag getters
        // report false and the other getters return null.
        this(username, null, null, ratings, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    public UserImpl(String username, String chessTitle, String countryCode,
                    Map<GameRatingClass, Integer> ratings,
                    Boolean newcomer, Boolean moderator, Boolean monitor, Boolean computer,
                    Boolean usclPlayer, Boolean usclModerator,
                    Boolean avatarPresent, String avatarUrl, Long membershipLevel,
                    Long lag, Long gameId, Long examineBoardId,
                    Status status) {
        // Goes through the setter, so a null or empty username fails here, before any other field
        // is assigned.
        setUsername(username);
        this.chessTitle = chessTitle;
        this.countryCode = countryCode;
        // Entries are merged into the field map, which is created empty at declaration, so the
        // caller's map object itself is not kept; null or empty leaves the ratings empty.
        setRatings(ratings);
        this.newcomer = newcomer;
        this.moderator = moderator;
        this.monitor = monitor;
        this.computer = computer;
        this.usclPlayer = usclPlayer;
        this.usclModerator = usclModerator;
        this.avatarPresent = avatarPresent;
        this.avatarUrl = avatarUrl;
        this.membershipLevel = membershipLevel;
        this.lag = lag;
        this.gameId = gameId;
        this.examineBoardId = examineBoardId;
        this.status = status;
    }

    public String getAuthKey() {
        // Always null for this class.
        return null;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username)
            throws NullPointerException, IllegalArgumentException {
        // Null and empty are rejected with distinct exception types; any other string, including
        // whitespace, is stored as is.
        if (username == null) {
            throw new NullPointerException("Username must not be null");
        }
        if (username.length() == 0) {
            throw new IllegalArgumentException("Username must not be empty");
        }
        this.username = username;
    }

    public String getChessTitle() {
        return chessTitle;
    }

    public void setChessTitle(String chessTitle) {
        this.chessTitle = chessTitle;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Integer getRatingFor(GameRatingClass grc) {
        // Null when no rating is held for that class.
        return ratings.get(grc);
    }

    public void setRatingFor(GameRatingClass grc, Integer rating) {
        ratings.put(grc, rating);
    }

    public Map<GameRatingClass, Integer> getRatings() {
        // Hands out the internal map itself, so changes the caller makes alter this user's
        // ratings.
        return ratings;
    }

    public void setRatings(Map<GameRatingClass, Integer> ratings) {
        // Merges rather than replaces: entries for other rating classes stay, and equal keys are
        // overwritten. For example, holding {A=1500} and merging {B=1600} yields {A=1500, B=1600}.
        if (ratings != null && !ratings.isEmpty()) {
            this.ratings.putAll(ratings);
        }
    }

    public Boolean isNewcomer() {
        // A null field, meaning never set, reads as false; every is-getter here follows this
        // pattern except isStaff.
        return (newcomer != null && newcomer);
    }

    public void setNewcomer(Boolean newcomer) {
        this.newcomer = newcomer;
    }

    public Boolean isModerator() {
        return (moderator != null && moderator);
    }

    public void setModerator(Boolean moderator) {
        this.moderator = moderator;
    }

    public Boolean isMonitor() {
        return (monitor != null && monitor);
    }

    public void setMonitor(Boolean monitor) {
        this.monitor = monitor;
    }

    public Boolean isStaff() {
        // Derived from membershipLevel rather than stored: null or anything below 90 gives false,
        // so 89 is false and 90 is true.
        return (membershipLevel != null && membershipLevel >= 90);
    }

    public Boolean isComputer() {
        return (computer != null && computer);
    }

    public void setComputer(Boolean computer) {
        this.computer = computer;
    }

    public Boolean isUsclPlayer() {
        return (usclPlayer != null && usclPlayer);
    }

    public void setUsclPlayer(Boolean usclPlayer) {
        this.usclPlayer = usclPlayer;
    }

    public Boolean isUsclModerator() {
        return (usclModerator != null && usclModerator);
    }

    public void setUsclModerator(Boolean usclModerator) {
        this.usclModerator = usclModerator;
    }

    public Boolean isAvatarPresent() {
        return (avatarPresent != null && avatarPresent);
    }

    public void setAvatarPresent(Boolean avatarPresent) {
        this.avatarPresent = avatarPresent;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Long getMembershipLevel() {
        return membershipLevel;
    }

    public void setMembershipLevel(Long membershipLevel) {
        this.membershipLevel = membershipLevel;
    }

    public Long getLag() {
        return lag;
    }

    public void setLag(Long lag) {
        this.lag = lag;
    }

    public Long getGameId() {
        return gameId;
    }

    public void setGameId(Long gameId) {
        this.gameId = gameId;
    }

    public Long getExamineBoardId() {
        return examineBoardId;
    }

    public void setExamineBoardId(Long examineBoardId) {
        this.examineBoardId = examineBoardId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void update(UserImpl user) {
        // Locks on this instance; the individual setters do not synchronize.
        synchronized (this) {
            // For the fields up to membershipLevel, a null in the source means unknown and the
            // current value is kept; the username test always passes, since setUsername never
            // stores null.
            if (user.username != null) setUsername(user.username);
            if (user.chessTitle != null) setChessTitle(user.chessTitle);
            if (user.countryCode != null) setCountryCode(user.countryCode);
            // The source map is never null, so this always runs and merges, leaving rating classes
            // absent from the source untouched.
            if (user.ratings != null) setRatings(user.ratings);
            if (user.newcomer != null) setNewcomer(user.newcomer);
            if (user.moderator != null) setModerator(user.moderator);
            if (user.monitor != null) setMonitor(user.monitor);
            if (user.computer != null) setComputer(user.computer);
            if (user.usclPlayer != null) setUsclPlayer(user.usclPlayer);
            if (user.usclModerator != null) setUsclModerator(user.usclModerator);
            if (user.avatarPresent != null) setAvatarPresent(user.avatarPresent);
            if (user.avatarUrl != null) setAvatarUrl(user.avatarUrl);
            if (user.membershipLevel != null) setMembershipLevel(user.membershipLevel);
            // These four are copied unconditionally, so a null in the source clears the current
            // lag, game id, examine board id and status.
            setLag(user.lag);
            setGameId(user.gameId);
            setExamineBoardId(user.examineBoardId);
            setStatus(user.status);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals a UserImpl.
        if (o == null || getClass() != o.getClass()) return false;

        UserImpl user = (UserImpl) o;
        // Only the username counts: two snapshots of one user with different ratings or flags are
        // equal, and hashCode agrees.
        return username.equals(user.username);
    }

    @Override
    public int hashCode() {
        return username.hashCode();
    }

    // Data members
    
    private String username;
    private String chessTitle;
    private String countryCode;
    /**
     * Final and created here, so it is never null; insertion order is kept when it is printed.
     */
    private final Map<GameRatingClass, Integer> ratings = new LinkedHashMap<GameRatingClass, Integer>();

    private Boolean newcomer;
    private Boolean moderator;
    private Boolean monitor;
    private Boolean computer;
    private Boolean usclPlayer;
    private Boolean usclModerator;

    private Boolean avatarPresent;
    private String avatarUrl;
    private Long membershipLevel;

    private Long lag;

    private Long gameId;
    private Long examineBoardId;

    private Status status;

    // toString()

    @Override
    public String toString() {
        StringBuilder rv = new StringBuilder(getClass().getSimpleName());
        // Subclasses can change what appears between the braces by overriding doToString.
        rv.append("{").append(doToString()).append("}");
        return rv.toString();
    }

    protected String doToString() {
        StringBuilder rv = new StringBuilder();
        String username = getUsername();
        String chessTitle = getChessTitle();
        String countryCode = getCountryCode();
        
        rv.append("username=");
        // String fields are quoted when present and printed bare as null otherwise.
        if (username != null)
            rv.append("\"").append(username).append("\"");
        else
            rv.append("null");
        rv.append(", chessTitle=");
        if (chessTitle != null)
            rv.append("\"").append(chessTitle).append("\"");
        else
            rv.append("null");
        rv.append(", countryCode=");
        if (countryCode != null)
            rv.append("\"").append(countryCode).append("\"");
        else
            rv.append("null");

        rv.append(", ratings=").append(ratings);

        // Flags print through their getters, so unset values show as false, and staff appears even
        // though no field backs it.
        rv.append(", newcomer=").append(isNewcomer());
        rv.append(", moderator=").append(isModerator());
        rv.append(", monitor=").append(isMonitor());
        rv.append(", staff=").append(isStaff());
        rv.append(", computer=").append(isComputer());
        rv.append(", usclPlayer=").append(isUsclPlayer());
        rv.append(", usclModerator=").append(isUsclModerator());

        rv.append(", avatarPresent=").append(isAvatarPresent());
        rv.append(", avatarUrl=").append(getAvatarUrl());
        rv.append(", membershipLevel=").append(getMembershipLevel());

        rv.append(", lag=").append(getLag());
        rv.append(", gameId=").append(getGameId());
        rv.append(", examineBoardId=").append(getExamineBoardId());
        rv.append(", status=").append(getStatus());

        return rv.toString();
    }

    public String toShortString() {
        StringBuilder rv = new StringBuilder(getClass().getSimpleName());
        rv.append("{username=").append(getUsername());
        rv.append(", ratings=").append(getRatings());
        rv.append("}");

        return rv.toString();
    }

    public static String toShortString(Collection<? extends User> users) {
        StringBuilder rv = new StringBuilder("[");
        // Empty before the first element and a comma after it, so no trailing separator is
        // written; an empty collection gives "[]".
        String pref = "";
        for (User user : users) {
            rv.append(pref).append(user.toShortString());
            pref = ", ";
        }
        rv.append("]");
        return rv.toString();
    }
}
