/*
 * Read-only snapshot of server load, passed to ConnectionListener when a connection is
 * established. It mixes plain counts with per-country figures, memory use and dispatch timing
 * values.
 */
package com.dorvolio.live.client;

import java.util.Map;

public interface ServerStats {

    public int getUsersCount();

    public int getGamesCount();

    public int getSeeksCount();

    public int getTournamentsCount();

    public int getDcUsersCount();

    public int getDcUsersProp();

    public int getDcGamesCount();

    public int getDcGamesProp();

    public Map<String, Long> getDcSpecCountries();

    public MemoryUsage getMemoryUsage();

    public int getMinDispatchedActive();

    public int getAvgDispatchedActive();

    public int getMaxDispatchedActive();

    public int getDispatchedActiveMax();

    public double getDispatchedTimeAverage();

    public int getTemplateServletResponseSenderDirectCount();

}
