/*
 * Immutable holder for four byte counts fixed in the constructor; the getters return them
 * unchanged and toString prints all four in one line for logs.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.MemoryUsage;

/**
 * The server's memory usage in bytes.
 */
public class MemoryUsageImpl implements MemoryUsage {

	private final long init;
	private final long used;
	private final long committed;
	private final long max;

	public MemoryUsageImpl(long init, long used, long committed, long max) {
		this.init = init;
		this.used = used;
		this.committed = committed;
		this.max = max;
	}

	public long getInit() {
		return init;
	}

	public long getUsed() {
		return used;
	}

	public long getCommitted() {
		return committed;
	}

	public long getMax() {
		return max;
	}

	@Override
	public String toString() {
		// The format is for reading only; nothing shown parses it back.
		return "MemoryUsage{init=" + init + ", used=" + used + ", committed=" + committed + ", max=" + max + "}";
	}

}
