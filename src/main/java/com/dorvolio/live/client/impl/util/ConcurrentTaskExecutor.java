package com.dorvolio.live.client.impl.util;

import com.dorvolio.live.client.Constants;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Basic TaskExecutor implementation using external Threading mechanisms to run concurrent tasks.
 * <code>ConcurrentTaskExecutor</code>'s instance may use one of the following ways to schedule
 * and run tasks:
 * <ul>
 * 	<li><code>ExecuteMethod.Timer</code> - internal implementation using <code>Timers</code></li>
 * 	<li><code>ExecuteMethod.Thread</code> - additional <code>Thread</code>'s instances will be
 * 			used to execute incoming tasks in parallel/concurrently</li>
 * 	<li><code>ExecuteMethod.Synchronous</code> - incoming tasks will be executed in a synchronous
 * 			manner on a thread that called the <code>execute()</code> method</li>
 * </ul>
 */
public class ConcurrentTaskExecutor implements TaskExecutor, Constants {

	// Public constants.

	/**
	 * Specifies possible task execution ways.
	 */
	public enum ExecuteMethod {
		/**
		 * Use internal implementation using <code>Timers</code>.
		 */
		Timer,
		/**
		 * Use additional <code>Thread</code>'s instances to execute incoming tasks in parallel/concurrently.
		 */
		Thread,
		/**
		 * Use the thread on which the <code>execute()</code> method has been called.
		 */
		Synchronous
	}

	/**
	 * Default task execution way.
	 */
	public static final ExecuteMethod DEFAULT_EXECUTE_METHOD = ExecuteMethod.Timer;

	// Private members.

	private Timer timer;
	private final ExecuteMethod executeMethod;
	private final String name;

	// Public methods.

	/**
	 * Creates new <code>ConcurrentTaskExecutor</code> instance that uses default way to execute tasks.
	 * @param executorName name to assign to the <code>TaskExecutor</code>
	 */
	public ConcurrentTaskExecutor(String executorName) {
		this(executorName, DEFAULT_EXECUTE_METHOD);
	}

	/**
	 * Creates new <code>ConcurrentTaskExecutor</code> instance that uses specified <code>executeMethod</code>
	 * to execute tasks.
	 * @param executorName name to assign to the <code>TaskExecutor</code>
	 * @param executeMethod <code>ExecuteMethod</code> value represents the execution method
	 */
	public ConcurrentTaskExecutor(String executorName, ExecuteMethod executeMethod) {
		// A null name falls back to the class name plus a running counter, so the first unnamed
		// executor ends in 0.
		this.name = executorName != null ? executorName : ConcurrentTaskExecutor.class.getName() + (serialNumber++);
		this.executeMethod = executeMethod != null ? executeMethod : DEFAULT_EXECUTE_METHOD;
		// Started at once, so a Timer executor can schedule tasks straight after construction.
		start();
	}

	/**
	 * Returns <code>TaskExecutor</code> assigned name.
	 * @return <code>TaskExecutor</code> assigned name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns execution method value selected for the <code>TaskExecutor</code>.
	 * @return execution method value selected for the <code>TaskExecutor</code>
 	 */
	public ExecuteMethod getExecuteMethod() {
		return executeMethod;
	}

	/**
	 * Indicates whether this <code>TaskExecutor</code> has already been started.
	 * @return true if <code>TaskExecutor</code> has already been started
	 */
	public boolean isStarted() {
		// Only the Timer method needs setup, so the other two methods always report started.
		return executeMethod != ExecuteMethod.Timer || timer != null;
	}

	/**
	 * Starts the <code>TaskExecutor</code> to be able to accept/execute incoming tasks. This method invocation is
	 * only important for <code>ExecuteMethod.Timer</code> approach because it initializes internal mechanisms that
	 * are used to run and schedule tasks.
	 */
	public void start() {
		if (timer != null) {
			timer.cancel();
		}
		// Calling start again cancels the old Timer and drops its pending tasks. The new Timer
		// thread is a daemon, so it does not keep the JVM alive.
		timer = executeMethod == ExecuteMethod.Timer ? new Timer(name, true) : null;
	}

	/**
	 * Stops the <code>TaskExecutor</code> and release the resources being used by it.
	 */
	public void terminate() {
		// After this, a Timer-mode execute fails on the missing timer, and that error goes to the
		// task's handleException.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void execute(final Task task) {
		try {
			// Runs on the caller's thread in every mode. If it fails, the task never executes and
			// the error goes to handleException.
			task.prepare();
			TimerTask runnable = new TimerTask() {
				public void run() {
					try {
						task.execute();
					}
					catch (Exception x) {
						task.handleException(x);
					}
				}
			};
			if (executeMethod == ExecuteMethod.Synchronous) {
				// Runs directly rather than through the wrapper. An exception still reaches
				// handleException through the outer catch.
				task.execute();
			}
			else if (executeMethod == ExecuteMethod.Timer) {
				if (task instanceof AbstractTask) {
					((AbstractTask) task).setTimerTask(runnable);
				}
				long delay = task.getDelay();
				// Repeats when the period is positive, starting at once for a zero delay.
				if (delay >= 0 && task.getPeriod() > 0) {
					timer.schedule(runnable, delay, task.getPeriod());
				}
				else {
					// Timer rejects a negative delay, so it is clamped to zero.
					timer.schedule(runnable, delay >= 0 ? delay : 0);
				}
			}
			else if (executeMethod == ExecuteMethod.Thread) {
				final String taskName = name + "-" + task.getName();
				// Starts one new thread per task, named after the executor, a dash and the task
				// name.
				new Thread(runnable, taskName).start();
			}
		}
		catch (Exception x) {
			task.handleException(x);
		}
	}

	// Private members.

	private static int serialNumber = 0;

}
