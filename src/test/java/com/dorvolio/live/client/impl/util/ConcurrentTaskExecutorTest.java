/*
 * Checks that a Timer-mode ConcurrentTaskExecutor runs a task with a 10 ms getPeriod repeatedly:
 * the latch needs three runs within 5 seconds, after which the executor is terminated.
 */
package com.dorvolio.live.client.impl.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConcurrentTaskExecutorTest {

	@Test
	public void timerTaskWithAPeriodRepeatsFromTheStart() throws Exception {
		final CountDownLatch runs = new CountDownLatch(3);
		ConcurrentTaskExecutor executor = new ConcurrentTaskExecutor("Repeat", ConcurrentTaskExecutor.ExecuteMethod.Timer);
		executor.execute(new AbstractTask("Tick") {
			public void execute() {
				runs.countDown();
			}

			@Override
			public long getPeriod() {
				return 10;
			}
		});
		assertTrue(runs.await(5, TimeUnit.SECONDS));
		executor.terminate();
	}
}
