package com.dorvolio.live.util;

import com.dorvolio.live.client.Constants;

/**
 * <code>TickTimer</code> provides a mechanism of obtaining application uptime. This is an auxiliary class for
 * internal usage and is not intended for external consumers. This timer prevents invalid behaviour on corrections
 * of system clock for both current application and/or external java software.
 */
public class TickTimer implements Constants {

	// Public constants.

	/**
	 * Time increment period in milliseconds.
	 */
	public static final long TICK_PERIOD = 15;

	/**
	 * System time difference related to the application run time which is used to check whether the application
	 * time should be increased as expected or corrected due to a system clock adjustment.
 	 */
	public static final long ACCEPTANCE_THRESHOLD = 8 * TICK_PERIOD;

	/**
	 * Returns amount of milliseconds since application has been started.
	 * @return amount of milliseconds since application has been started
	 */
	public static long getAppTimeMillis() {
		// While the thread ticks, this returns the corrected uptime. After the thread stops, it
		// adds raw wall-clock time since then, so time keeps moving but without adjustment
		// protection.
		return interruptedAt == 0 ? appTimeMillis : appTimeMillis + getSystemTimeMillis() - interruptedAt;
	}

	/**
	 * Returns amount of milliseconds since January 1 1970 using {@link System#currentTimeMillis()} java method.
	 * @return amount of milliseconds since January 1 1970
	 */
	public static long getSystemTimeMillis() {
		return System.currentTimeMillis();
	}

	// Public methods.

	/**
	 * Starts the <code>TickTimer</code> to be able to measure application time. This method invocation is mandatory to
	 * provide a correct time measurement. The call is ignored if the timer is already running.
	 */
	public static void start() {
		// A Thread can start only once, so calls while it runs or after it ended are skipped
		// instead of throwing IllegalThreadStateException.
		if (timer.getState() == Thread.State.NEW) {
			timer.start();
		}
	}

	/**
	 * Stops the <code>TickTimer</code> and completely releases internal resources being used by the timer.
	 * Note that further use of <code>TickTimer</code> isn't possible. 
	 */
	public void terminate() {
		// Ends the tick loop for good, because the same thread cannot be started again.
		timer.interrupt();
	}

	// Members.

	public static final Thread timer = createTimer();
	private static long lastSystemTimeMillis;
	private static volatile long appTimeMillis;
	private static volatile long interruptedAt;

	// Private methods.

	private static Thread createTimer() {
		Thread rv = new Thread(new Runnable() {
			public void run() {
				try {
					//noinspection InfiniteLoopStatement
					while (true) {
						Thread.sleep(TICK_PERIOD);
						doCorrectAppTime();
					}
				} catch (Exception x) {
					// Records the last stretch before setting interruptedAt, since
					// doCorrectAppTime does nothing once that value is non-zero.
					doCorrectAppTime();
					interruptedAt = getSystemTimeMillis();
					LOG.warn(Thread.currentThread().getName() + " interrupted, further time ticking is impossible");
				}
			}
		}, TickTimer.class.getName());
		// A daemon, so it never keeps the JVM alive. Top priority favours timely wakeups after
		// each sleep.
		rv.setDaemon(true);
		rv.setPriority(Thread.MAX_PRIORITY);
		return rv;
	}

	private static void doCorrectAppTime() {
		if (interruptedAt == 0) {
			// System clock is not interrupted, inspecting actual time increment and "correcting" if needed.
			if (lastSystemTimeMillis == 0) {
				// The first tick measures from itself, so it adds zero.
				lastSystemTimeMillis = getSystemTimeMillis();
			}
			long currentSystemTime = getSystemTimeMillis();
			long realPeriod = currentSystemTime - lastSystemTimeMillis;
			// Gaps of 0 to 120 ms count as real time. For example, a tick that took 17 ms adds 17,
			// while a clock set back an hour adds only 15.
			if (realPeriod >= 0 && realPeriod <= ACCEPTANCE_THRESHOLD) {
				appTimeMillis += realPeriod;
			} else {
				// System clock has been adjusted, counting a single tick instead of the real difference.
				appTimeMillis += TICK_PERIOD;
				LOG.warn("System clock adjusted: previousValue=" + lastSystemTimeMillis +
						", currentValue=" + currentSystemTime + ", realPeriod=" + realPeriod);
			}
			// Always moves the baseline, so the next tick measures from the adjusted clock.
			lastSystemTimeMillis = currentSystemTime;
		}
	}

}
