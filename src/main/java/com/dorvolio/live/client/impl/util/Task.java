package com.dorvolio.live.client.impl.util;

/**
 * A unit of work for a TaskExecutor: prepared on the caller's thread, then executed.
 */
public interface Task {

	void prepare();

	/**
	 * May throw any checked exception.
	 */
	void execute() throws Exception;

	void handleException(Exception x);

	/**
	 * Delay and period carry no unit here; AbstractTask returns 0 for both.
	 */
	long getDelay();

	long getPeriod();

	String getName();

}
