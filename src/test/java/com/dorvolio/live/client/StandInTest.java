/*
 * Base for the client tests: it runs one StandInServer per test class on a free local port, builds
 * and connects a LiveChessClient for each test user, and disconnects every client after each test.
 * Its waiting helpers poll the server or a Recorder a bounded number of times, so they avoid fixed
 * delays. connectPlayers must run before startGame, move or any use of aliceClient and bobClient,
 * because it fills those fields and subscribes both players to challenge and game events.
 * startGame returns alice's copy of the game first and bob's second.
 */
package com.dorvolio.live.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.dorvolio.live.standin.StandInServer;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.GameType;

/**
 * Starts the stand-in server for a test class and connects clients to it as a caller would.
 */
public abstract class StandInTest {

    /**
     * These fields are static, so every test in a class talks to the same server and port.
     */
    protected static StandInServer server;
    protected static int port;
    /**
     * Every client built for the current test is listed here so that disconnectClients can close
     * it.
     */
    protected final List<LiveChessClient> clients = new ArrayList<LiveChessClient>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 makes the operating system pick a free port. The socket is closed so that
        // the server can bind that port.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        server = new StandInServer(port, "stubs/users.txt");
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void disconnectClients() throws InterruptedException {
        for (LiveChessClient client : clients) {
            client.disconnect();
        }
        // Waits up to 50 × 100 ms = 5 s for the server to report nobody online, so the next test
        // starts with no users connected.
        for (int i = 0; i < 50 && !server.online().isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    protected static String authUrl() {
        // The two %s placeholders stand for the username and the password.
        return "http://127.0.0.1:" + port + "/login?u=%s&p=%s";
    }

    protected LiveChessClient client(ClientFeature... features) {
        LiveChessClient client = LiveChessClientFacade.createClient(authUrl(), "127.0.0.1", port, "");
        for (ClientFeature feature : features) {
            client.setSupportedClientFeature(feature, true);
        }
        clients.add(client);
        return client;
    }

    /** Connects the user (password "name-pw") and waits until the connection is established. */
    protected LiveChessClient connect(String username, Recorder recorder, ClientFeature... features) throws InterruptedException {
        LiveChessClient client = client(features);
        // The password is derived from the username, so "alice" logs in with "alice-pw".
        client.connect(username, username + "-pw", recorder.of(ConnectionListener.class));
        recorder.await("onConnectionEstablished");
        return client;
    }

    protected final Recorder alice = new Recorder();
    protected final Recorder bob = new Recorder();
    protected LiveChessClient aliceClient;
    protected LiveChessClient bobClient;

    /** Waits until the stand-in has recorded a message with the given tid. */
    protected static Map<String, Object> recorded(String tid) throws InterruptedException {
        // Tries up to 100 times with 50 ms sleeps, about 5 s. Each pass searches all recorded
        // messages, so a message recorded before the call also matches.
        for (int i = 0; i < 100; i++) {
            for (Map<String, Object> message : server.getRecorded()) {
                if (tid.equals(message.get("tid"))) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing recorded for " + tid);
    }

    /** Waits until the stand-in has the user among the channel's subscribers. */
    protected static void awaitSubscribed(String channel, String username) throws InterruptedException {
        // Allows up to 500 × 10 ms = 5 s for the subscription to appear, then asserts that it is
        // there.
        for (int i = 0; i < 500 && !server.subscribers(channel).contains(username); i++) {
            Thread.sleep(10);
        }
        assertTrue(username + " not subscribed to " + channel, server.subscribers(channel).contains(username));
    }

    protected void connectPlayers() throws InterruptedException {
        aliceClient = connect("alice", alice, ClientFeature.GenericGameSupport);
        bobClient = connect("bob", bob, ClientFeature.GenericGameSupport);
        listenToGames();
    }

    /** Alice and bob listen to challenges and games. */
    protected void listenToGames() {
        aliceClient.subscribeToChallengeEvents(alice.of(ChallengeListener.class));
        aliceClient.subscribeToGameEvents(alice.of(GameListener.class));
        bobClient.subscribeToChallengeEvents(bob.of(ChallengeListener.class));
        bobClient.subscribeToGameEvents(bob.of(GameListener.class));
    }

    /** Alice challenges bob, playing white, with the given base time; returns both sides' game. */
    protected Game[] startGame(int baseTime) throws InterruptedException {
        aliceClient.sendChallenge(LiveChessClientFacade.createCustomSeekOrChallenge(LiveChessClientFacade.createUser("alice"),
                "bob", GameType.Chess, PieceColor.WHITE, true, new GameTimeConfig(baseTime, 0), null, null, null),
                alice.of(ChallengeListener.class));
        Challenge challenge = (Challenge) bob.await("onChallengeReceived")[1];
        // Alice's own echo is consumed so that later awaits on alice see only new challenge calls.
        alice.await("onChallengeReceived");
        bobClient.acceptChallenge(challenge, bob.of(ChallengeListener.class));
        // Index 2 of onChallengeAccepted names the player who accepted.
        assertEquals("bob", alice.await("onChallengeAccepted")[2]);
        return new Game[] {(Game) alice.await("onGameReset")[1], (Game) bob.await("onGameReset")[1]};
    }

    protected void move(LiveChessClient client, Game game, String move, Recorder... everyone) throws InterruptedException {
        // Returns only after every given recorder has received an update, so the move has reached
        // all of them before the next step.
        client.makeMove(game, move);
        for (Recorder recorder : everyone) {
            recorder.await("onGameUpdated");
        }
    }
}
