package com.dorvolio.live.util;

/**
 *  A game's time control: base time and increment, both in tenths of a second. Either part may be
 *  null when the server left it out.
 */
public class GameTimeConfig {

    /**
     * Expected game length, base plus 40 increments, below which a game is lightning or blitz.
     */
    private static final int LIGHTNING_LIMIT = 3 * 600;
    /**
     * 15 * 600 tenths is 15 minutes; the lightning limit of 3 * 600 is 3 minutes.
     */
    private static final int BLITZ_LIMIT = 15 * 600;

    private Integer baseTime;
    private Integer timeIncrement;

    public GameTimeConfig() {
    }

    public GameTimeConfig(Integer baseTime, Integer timeIncrement) {
        this.baseTime = baseTime;
        this.timeIncrement = timeIncrement;
    }

    public Integer getBaseTime() {
        return baseTime;
    }

    public void setBaseTime(Integer baseTime) {
        this.baseTime = baseTime;
    }

    public Integer getTimeIncrement() {
        return timeIncrement;
    }

    public void setTimeIncrement(Integer timeIncrement) {
        this.timeIncrement = timeIncrement;
    }

    public GameTimeClass getGameTimeClass() {
        // With either part missing there is no class, so callers must handle null.
        if (baseTime == null || timeIncrement == null) {
            return null;
        }
        // E.g. base 1800 (3 minutes) and increment 20 (2 seconds): 1800 + 800 = 2600, at least
        // 1800 but under 9000, so blitz.
        int estimate = baseTime + 40 * timeIncrement;
        return estimate < LIGHTNING_LIMIT ? GameTimeClass.LIGHTNING
                : estimate < BLITZ_LIMIT ? GameTimeClass.BLITZ : GameTimeClass.STANDARD;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GameTimeConfig)) {
            return false;
        }
        GameTimeConfig other = (GameTimeConfig) o;
        return (baseTime == null ? other.baseTime == null : baseTime.equals(other.baseTime))
                && (timeIncrement == null ? other.timeIncrement == null : timeIncrement.equals(other.timeIncrement));
    }

    @Override
    public int hashCode() {
        // Null parts hash as 0, matching equals, which treats two nulls as equal.
        return 31 * (baseTime != null ? baseTime.hashCode() : 0) + (timeIncrement != null ? timeIncrement.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Missing parts print as "null", e.g. "1800|null".
        return baseTime + "|" + timeIncrement;
    }

}
