/*
 * Starts a game between alice and bob with startGame(10) and runs a TimeoutDetector.DetectionTask
 * for alice's logged-in user by hand. It expects the debug listener to see the timeout published
 * and bob to receive a game over with TIMEOUT for alice.
 */
package com.dorvolio.live.client.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dorvolio.live.client.DebugGameListener;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.Recorder;
import com.dorvolio.live.client.StandInTest;
import com.dorvolio.live.rules.GameResult;

public class TimeoutDetectorTest extends StandInTest {

	@Test
	public void anOlderTaskLeavesTheNewerDetectionInPlace() throws Exception {
		connectPlayers();
		Recorder debug = new Recorder();
		aliceClient.subscribeToDebugGameEvents(debug.of(DebugGameListener.class));
		Game[] game = startGame(10);
		// alice's detection is registered before onGameReset; a task from before it fires now
		new TimeoutDetector.DetectionTask(((LiveChessClientImpl) aliceClient).getLoggedInUser(), (GameImpl) game[0]).run();
		debug.await("onTimeoutPublished");
		assertEquals(GameResult.TIMEOUT, ((Game) bob.await("onGameOver")[1]).getResultForPlayer("alice"));
	}
}
