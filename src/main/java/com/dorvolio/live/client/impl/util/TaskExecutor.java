/*
 * Takes a Task to run; when it runs and on which thread are left to each implementation.
 */
package com.dorvolio.live.client.impl.util;

/**
 * Runs tasks.
 */
public interface TaskExecutor {

	void execute(Task task);

}
