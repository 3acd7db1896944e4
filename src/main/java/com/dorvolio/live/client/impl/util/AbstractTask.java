package com.dorvolio.live.client.impl.util;

import java.util.TimerTask;

import com.dorvolio.live.client.Constants;

/**
 * A task that runs once, at once: nothing to prepare, failures logged.
 */
public abstract class AbstractTask implements Task, Constants {

	private final String name;
	private TimerTask timerTask;

	public AbstractTask(String name) {
		this.name = name;
	}

	public void prepare() {
	}

	/**
	 * Narrows Task.execute to throw no checked exception, so subclasses must handle or wrap them.
	 */
	public abstract void execute();

	/**
	 * Logs and returns; subclasses may rethrow.
	 */
	public void handleException(Exception x) {
		// The message may be null; the stack trace is logged alongside.
		LOG.error("Task " + name + " failed: " + x.getMessage(), x);
	}

	/**
	 * A delay and period of 0 mean run at once, and run only once.
	 */
	public long getDelay() {
		return 0;
	}

	public long getPeriod() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public void setTimerTask(TimerTask timerTask) {
		this.timerTask = timerTask;
	}

}
