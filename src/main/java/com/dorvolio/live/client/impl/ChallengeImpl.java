/*
 * Mutable challenge model. A challenge with no addressee is treated as a seek. Each shorter
 * constructor fills the missing arguments from the DEFAULT_ constants and calls the full
 * constructor, which routes from, gameType and color through their setters. As a result, from is
 * never null, gameType falls back to Chess and color falls back to UNDEFINED. Equality and hashing
 * depend only on the id when one is set, and on the other fields otherwise. The by field is left
 * out of both. The rating class is derived on demand from the game type and the time class of the
 * time config.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.PieceColor;
import com.dorvolio.live.client.User;
import com.dorvolio.live.util.GameRatingClass;
import com.dorvolio.live.util.GameTimeClass;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.GameType;

public class ChallengeImpl implements Challenge {

    public static final Long DEFAULT_ID = null;
    public static final String DEFAULT_TO = null;
    public static final GameType DEFAULT_GAME_TYPE = GameType.Chess;
    public static final PieceColor DEFAULT_COLOR = PieceColor.UNDEFINED;
    public static final Boolean DEFAULT_RATED = true;
    public static final Integer DEFAULT_BASE_TIME = 50;
    public static final Integer DEFAULT_TIME_INCREMENT = 3;
    /**
     * One shared instance is passed to every challenge built with the default time settings.
     */
    public static final GameTimeConfig DEFAULT_GAME_TIME_CONFIG = new GameTimeConfig(DEFAULT_BASE_TIME,
            DEFAULT_TIME_INCREMENT);
    public static final Integer DEFAULT_MIN_MEMBERSHIP_LEVEL = null;
    public static final Integer DEFAULT_MIN_RATING = null;
    public static final Integer DEFAULT_MAX_RATING = null;
    public static final Long DEFAULT_REMATCH_GAME_ID = null;


    /**
     * The challenge id
     */
    private Long id;

    /**
     * The user who created the challenge - from property
     */
    private User from;
    /**
     * The user the challenge is addressed to - to property
     */
    private String to;

    /**
     * Never null after construction or setGameType, which both replace null with Chess.
     */
    private GameType gameType;

    /**
     * Never null after construction or setColor, which both replace null with UNDEFINED.
     */
    private PieceColor color;

    /**
     * Rated indicates whether the client wants the game played
     * to count towards its ratings
     */
    private Boolean rated;

    /**
     * May be null. getGameRatingClass then passes a null time class on.
     */
    private GameTimeConfig gameTimeConfig;

    private Integer minMembershipLevel;

    private Integer minRating;

    private Integer maxRating;

    /**
     * The user who responded to the challenge - by property
     */
    private String by;

    /**
     * Compared in equals and hashed in hashCode like the other fields, so it takes part in
     * identity only when no id is set.
     */
    private Long rematchGameId;

    //------------------------ CONSTRUCTORS ---------------------------

    public ChallengeImpl(User from) {
        // With no addressee this builds a seek that uses the default settings.
        this(DEFAULT_ID, from);
    }

    public ChallengeImpl(User from, String to) {
        // DEFAULT_ID is null, so challenges built here compare field by field until setId gives
        // them an id.
        this(DEFAULT_ID, from, to, DEFAULT_GAME_TYPE, DEFAULT_COLOR, DEFAULT_RATED, DEFAULT_GAME_TIME_CONFIG,
                DEFAULT_MIN_MEMBERSHIP_LEVEL, DEFAULT_MIN_RATING, DEFAULT_MAX_RATING, DEFAULT_REMATCH_GAME_ID);
    }

    public ChallengeImpl(Long id, User from) {
        this(id, from, DEFAULT_TO, DEFAULT_GAME_TYPE, DEFAULT_COLOR, DEFAULT_RATED, DEFAULT_GAME_TIME_CONFIG,
                DEFAULT_MIN_MEMBERSHIP_LEVEL, DEFAULT_MIN_RATING, DEFAULT_MAX_RATING, DEFAULT_REMATCH_GAME_ID);
    }

    public ChallengeImpl(User from, String to, GameType gameType, PieceColor color, Boolean rated,
                         GameTimeConfig gameTimeConfig, Integer minMembershipLevel, Integer minRating, Integer maxRating) {
        this(DEFAULT_ID, from, to, gameType, color, rated, gameTimeConfig, minMembershipLevel, minRating, maxRating,
                DEFAULT_REMATCH_GAME_ID);
    }

    public ChallengeImpl(Long id, User from, String to, GameType gameType, PieceColor color, Boolean rated,
                         GameTimeConfig gameTimeConfig, Integer minMembershipLevel, Integer minRating, Integer maxRating) {
        this(id, from, to, gameType, color, rated, gameTimeConfig, minMembershipLevel, minRating, maxRating,
                DEFAULT_REMATCH_GAME_ID);
    }

    public ChallengeImpl(Long id, User from, String to, GameType gameType, PieceColor color, Boolean rated,
                         GameTimeConfig gameTimeConfig, Integer minMembershipLevel, Integer minRating,
                         Integer maxRating, Long rematchGameId) {
        this.id = id;
        // The setter rejects a null from with a NullPointerException, so construction fails before
        // any later field is assigned.
        setFrom(from);
        // Stored directly rather than through setTo, so an empty string passed here stays empty
        // and isSeek returns false for it.
        this.to = to;
        setGameType(gameType);
        setColor(color);
        this.rated = rated;
        this.gameTimeConfig = gameTimeConfig;
        this.minMembershipLevel = minMembershipLevel;
        this.minRating = minRating;
        this.maxRating = maxRating;
        this.rematchGameId = rematchGameId;
    }

    //------------------------ INTERFACE METHODS ---------------------------

    //------------------------ Interface Challenge -------------------

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public User getFrom() {
        return from;
    }

    public void setFrom(User from) {
        if(from == null)
            throw new NullPointerException("The user-initiator (the from property) must not be null");
        this.from = from;
    }

    @Override
    public String getTo() {
        return to;
    }

    /**
     *
     * @param to to may be null
     */
    public void setTo(String to) {
        // An empty name is turned into null so that it counts as a seek. For example, setTo("")
        // stores null and isSeek then returns true.
        if(to != null && to.length() == 0)
            to = null;
        this.to = to;
    }

    @Override
    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType != null ? gameType : GameType.Chess;
    }

    @Override
    public GameTimeConfig getGameTimeConfig() {
        return gameTimeConfig;
    }

    public void setGameTimeConfig(GameTimeConfig gameTimeConfig) {
        this.gameTimeConfig = gameTimeConfig;
    }

    @Override
    public GameRatingClass getGameRatingClass() {
        // The type comes from this challenge and the time class from its config. With no config,
        // the time class passed on is null.
        GameTimeClass gameTimeClass = gameTimeConfig != null ? gameTimeConfig.getGameTimeClass() : null;
        return GameRatingClass.fromGameTypeAndTimeClass(gameType, gameTimeClass);
    }

    @Override
    public PieceColor getColor() {
        return color;
    }

    public void setColor(PieceColor color) {
        this.color = color != null ? color : PieceColor.UNDEFINED;
    }

    @Override
    public Boolean isRated() {
        return rated;
    }

    public void setRated(Boolean rated) {
        this.rated = rated;
    }

    @Override
    public Integer getMinMembershipLevel() {
        return minMembershipLevel;
    }

    public void setMinMembershipLevel(Integer minMembershipLevel) {
        this.minMembershipLevel = minMembershipLevel;
    }

    @Override
    public Integer getMinRating() {
        return minRating;
    }

    public void setMinRating(Integer minRating) {
        this.minRating = minRating;
    }

    @Override
    public Integer getMaxRating() {
        return maxRating;
    }

    public void setMaxRating(Integer maxRating) {
        this.maxRating = maxRating;
    }

    @Override
    public boolean isSeek() {
        // The only test for a seek is a missing addressee, whatever the other fields hold.
        return to == null;
    }

    @Override
    public String getBy() {
        return by;
    }

    public void setBy(String by) {
        this.by = by;
    }

    @Override
    public Long getRematchGameId() {
        return rematchGameId;
    }

    @Override
    public void setRematchGameId(Long rematchGameId) {
        this.rematchGameId = rematchGameId;
    }

    //------------------------ OVERRIDDEN METHODS ----------------------------

    @Override
    public String toString() {
        // Names are quoted so that an empty name can be told apart from a null, which prints as a
        // bare null.
        return getClass().getSimpleName() + '{' +
                "id=" + id +
                ", from=" + (from != null && from.getUsername() != null ? '\"' + from.getUsername() + '\"' : null) +
                ", to=" + (to != null ? '\"' + to + '\"' : null) +
                ", gameType=" + gameType +
                ", color=" + color +
                ", rated=" + rated +
                ", gameTimeConfig=" + gameTimeConfig +
                ", minMembershipLevel=" + minMembershipLevel +
                ", minRating=" + minRating +
                ", maxRating=" + maxRating +
                ", isSeek=" + isSeek() +
                ", by=" + (by != null ? '\"' + by + '\"' : null) +
                ", rematchGameId=" + rematchGameId +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChallengeImpl challenge = (ChallengeImpl) o;

        // if either object has an id, the ids alone decide
        if ((this.id != null || challenge.id != null))
        {
            if (this.id == null || !this.id.equals(challenge.id))
                return false;
            return true;
        }

        // else all other fields must be equal
        if (gameType != null ? !gameType.equals(challenge.gameType) : challenge.gameType != null) return false;
        if (color != null ? !color.equals(challenge.color) : challenge.color != null) return false;
        // Needs no null guard, because setFrom keeps from non-null.
        if (!from.equals(challenge.from)) return false;
        if (gameTimeConfig != null ? !gameTimeConfig.equals(challenge.gameTimeConfig) : challenge.gameTimeConfig != null)
            return false;
        if (minMembershipLevel != null ? !minMembershipLevel.equals(challenge.minMembershipLevel) : challenge.minMembershipLevel != null)
            return false;
        if (minRating != null ? !minRating.equals(challenge.minRating) : challenge.minRating != null) return false;
        if (maxRating != null ? !maxRating.equals(challenge.maxRating) : challenge.maxRating != null) return false;
        if (rated != null ? !rated.equals(challenge.rated) : challenge.rated != null) return false;
        if (to != null ? !to.equals(challenge.to) : challenge.to != null) return false;
        if (rematchGameId != null ? !rematchGameId.equals(challenge.rematchGameId) : challenge.rematchGameId != null) return false;

        // The by field is not compared, so recording who responded does not change equality.
        return true;
    }

    @Override
    public int hashCode() {
        // Equal ids make equal challenges, so an id is the whole hash.
        if (id != null) return id.hashCode();
        // Uses the same fields as the field-by-field branch of equals, so equal challenges hash
        // alike. Setters change the hash, so a challenge should not be changed while it is held as
        // a key in a hash-based collection.
        int result = 0;
        result = 31 * result + from.hashCode();
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (gameType != null ? gameType.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (rated != null ? rated.hashCode() : 0);
        result = 31 * result + (gameTimeConfig != null ? gameTimeConfig.hashCode() : 0);
        result = 31 * result + (minMembershipLevel != null ? minMembershipLevel.hashCode() : 0);
        result = 31 * result + (minRating != null ? minRating.hashCode() : 0);
        result = 31 * result + (maxRating != null ? maxRating.hashCode() : 0);
        result = 31 * result + (rematchGameId != null ? rematchGameId.hashCode() : 0);
        return result;
    }

}
