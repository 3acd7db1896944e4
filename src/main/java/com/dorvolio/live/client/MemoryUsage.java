package com.dorvolio.live.client;

/**
 * The server's memory usage in bytes.
 */
public interface MemoryUsage {

    /**
     * Primitive longs, so every value is present and never null.
     */
    long getInit();

    long getUsed();

    long getCommitted();

    long getMax();

}
