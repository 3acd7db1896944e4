package com.dorvolio.live.client.impl;

import java.util.Map;
import java.util.TimerTask;

import com.dorvolio.live.client.Constants;

/**
 * Republishes a critical message until its subclass decides it arrived. Runs on a timer shared by
 * all users, so nothing may escape run().
 */
public abstract class MessageResendingTask extends TimerTask implements Constants {

	private final String taskId;
	private final SystemUserImpl user;
	private final Map<String, Object> cometdMessageData;

	protected MessageResendingTask(String taskId, SystemUserImpl user, Map<String, Object> cometdMessageData) {
		this.taskId = taskId;
		this.user = user;
		this.cometdMessageData = cometdMessageData;
	}

	public abstract void doRun();

	/**
	 * Synchronized on the task, so two calls to run on one task never overlap.
	 */
	@Override
	public synchronized void run() {
		try {
			doRun();
		} catch (Throwable x) {
			LOG.error("Resending failed: " + taskId, x);
		}
	}

	public SystemUserImpl getUser() {
		return user;
	}

	public Map<String, Object> getCometdMessageData() {
		return cometdMessageData;
	}

	@Override
	public String toString() {
		// The task id is what the failure log line names.
		return taskId;
	}

}
