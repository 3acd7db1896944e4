/*
 * Mutable holder for server statistics that satisfies ServerStats: setters fill each value and the
 * matching getters return it unchanged.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.MemoryUsage;
import com.dorvolio.live.client.ServerStats;

import java.util.Map;

/**
 * <code>ServerStatsImpl</code> class.
 */
public class ServerStatsImpl implements ServerStats {

    /**
     * Int fields start at 0, so a count that was never set reads the same as a real zero.
     */
    private int usersCount;
    private int gamesCount;
    private int seeksCount;
    private int tournamentsCount;

    private int dcUsersCount;
    private int dcUsersProp;

    private int dcGamesCount;
    private int dcGamesProp;

    /**
     * Stored and returned as the same map reference, so changes made by the caller through either
     * side show up in this object.
     */
    private Map<String, Long> dcSpecCountries;

    /**
     * Stays null until setMemoryUsage is called, and toString then prints "null".
     */
    private MemoryUsage memoryUsage;

    /**
     * The min, avg and max values and dispatchedActiveMax are separate fields; no setter keeps
     * them consistent with one another.
     */
    private int minDispatchedActive;
    private int avgDispatchedActive;
    private int maxDispatchedActive;
    private int dispatchedActiveMax;

    private double dispatchedTimeAverage;
    private int templateServletResponseSenderDirectCount;

    @Override
    public int getUsersCount() {
        return usersCount;
    }

    /**
     * None of the setters check ranges, so negative or out-of-order values are stored as given.
     */
    public void setUsersCount(int usersCount) {
        this.usersCount = usersCount;
    }

    @Override
    public int getGamesCount() {
        return gamesCount;
    }

    public void setGamesCount(int gamesCount) {
        this.gamesCount = gamesCount;
    }

    @Override
    public int getSeeksCount() {
        return seeksCount;
    }

    public void setSeeksCount(int seeksCount) {
        this.seeksCount = seeksCount;
    }

    @Override
    public int getTournamentsCount() {
        return tournamentsCount;
    }

    public void setTournamentsCount(int tournamentsCount) {
        this.tournamentsCount = tournamentsCount;
    }

    @Override
    public int getDcUsersCount() {
        return dcUsersCount;
    }

    public void setDcUsersCount(int dcUsersCount) {
        this.dcUsersCount = dcUsersCount;
    }

    @Override
    public int getDcUsersProp() {
        return dcUsersProp;
    }

    public void setDcUsersProp(int dcUsersProp) {
        this.dcUsersProp = dcUsersProp;
    }

    @Override
    public int getDcGamesCount() {
        return dcGamesCount;
    }

    public void setDcGamesCount(int dcGamesCount) {
        this.dcGamesCount = dcGamesCount;
    }

    @Override
    public int getDcGamesProp() {
        return dcGamesProp;
    }

    public void setDcGamesProp(int dcGamesProp) {
        this.dcGamesProp = dcGamesProp;
    }

    @Override
    public Map<String, Long> getDcSpecCountries() {
        return dcSpecCountries;
    }

    /**
     * No copy is made, so a map passed in here can still be changed by whoever passed it.
     */
    public void setDcSpecCountries(Map<String, Long> dcSpecCountries) {
        this.dcSpecCountries = dcSpecCountries;
    }

    @Override
    public MemoryUsage getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(MemoryUsage memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    @Override
    public int getMinDispatchedActive() {
        return minDispatchedActive;
    }

    public void setMinDispatchedActive(int minDispatchedActive) {
        this.minDispatchedActive = minDispatchedActive;
    }

    @Override
    public int getAvgDispatchedActive() {
        return avgDispatchedActive;
    }

    public void setAvgDispatchedActive(int avgDispatchedActive) {
        this.avgDispatchedActive = avgDispatchedActive;
    }

    @Override
    public int getMaxDispatchedActive() {
        return maxDispatchedActive;
    }

    public void setMaxDispatchedActive(int maxDispatchedActive) {
        this.maxDispatchedActive = maxDispatchedActive;
    }

    @Override
    public int getDispatchedActiveMax() {
        return dispatchedActiveMax;
    }

    public void setDispatchedActiveMax(int dispatchedActiveMax) {
        this.dispatchedActiveMax = dispatchedActiveMax;
    }

    @Override
    public double getDispatchedTimeAverage() {
        return dispatchedTimeAverage;
    }

    /**
     * Kept as a double, unlike the other statistics, so fractional averages are kept rather than
     * cut off.
     */
    public void setDispatchedTimeAverage(double dispatchedTimeAverage) {
        this.dispatchedTimeAverage = dispatchedTimeAverage;
    }

    @Override
    public int getTemplateServletResponseSenderDirectCount() {
        return templateServletResponseSenderDirectCount;
    }

    public void setTemplateServletResponseSenderDirectCount(int templateServletResponseSenderDirectCount) {
        this.templateServletResponseSenderDirectCount = templateServletResponseSenderDirectCount;
    }

    @Override
    public String toString() {
        // Lists every field except dcSpecCountries and relies on MemoryUsage's own toString for
        // that entry.
        return getClass().getSimpleName() + "{" +
                "usersCount=" + usersCount +
                ", gamesCount=" + gamesCount +
                ", seeksCount=" + seeksCount +
                ", tournamentsCount=" + tournamentsCount +
                ", dcUsersCount=" + dcUsersCount +
                ", dcUsersProp=" + dcUsersProp +
                ", dcGamesCount=" + dcGamesCount +
                ", dcGamesProp=" + dcGamesProp +
                ", memoryUsage=" + memoryUsage +
                ", minDispatchedActive=" + minDispatchedActive +
                ", avgDispatchedActive=" + avgDispatchedActive +
                ", maxDispatchedActive=" + maxDispatchedActive +
                ", dispatchedActiveMax=" + dispatchedActiveMax +
                ", dispatchedTimeAverage=" + dispatchedTimeAverage +
                ", templateServletResponseSenderDirectCount=" + templateServletResponseSenderDirectCount +
                "}";
    }
}
