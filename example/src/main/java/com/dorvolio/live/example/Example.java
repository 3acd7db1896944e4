/*
 * Drives two clients through one session against a server, in a fixed order. Each Player records
 * every listener callback its client makes through a dynamic proxy onto a queue. The main thread
 * blocks in await for the callback it expects before taking the next step. The order of steps
 * matters: each player subscribes only once connected, bob's seek-list subscription is in place
 * before alice seeks, and each move waits for both players' updates. The queues are the only
 * shared state; client callbacks fill them and the main thread drains them.
 */
package com.dorvolio.live.example;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.ChallengeListener;
import com.dorvolio.live.client.Chat;
import com.dorvolio.live.client.ChatListener;
import com.dorvolio.live.client.ClientFeature;
import com.dorvolio.live.client.ConnectionListener;
import com.dorvolio.live.client.Game;
import com.dorvolio.live.client.GameListener;
import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.LiveChessClientFacade;
import com.dorvolio.live.client.PieceColor;
import com.dorvolio.live.client.SeekListListener;
import com.dorvolio.live.client.UserRoleEnum;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.GameType;

/**
 * Two users meet through a seek, play a few moves, talk in the game's chat room, and one resigns.
 * Run it against the stand-in server: arguments host and port (default 127.0.0.1 8089).
 */
public class Example {

    /** One player: its client, and the listener callbacks it has received, printed as they arrive. */
    static class Player implements InvocationHandler {
        final String name;
        final LiveChessClient client;
        /**
         * Filled from whatever thread the client delivers callbacks on and drained by await; being
         * unbounded, add never blocks or fails for lack of room.
         */
        final BlockingQueue<Object[]> callbacks = new LinkedBlockingQueue<Object[]>();

        Player(String name, String host, int port) {
            this.name = name;
            // The two %s placeholders are passed on to createClient unfilled.
            String authUrl = "http://" + host + ":" + port + "/login?u=%s&p=%s";
            client = LiveChessClientFacade.createClient(authUrl, host, port, "");
            // Features are set on the new client before connect is ever called.
            client.setSupportedClientFeature(ClientFeature.GenericGameSupport, true);
            client.setSupportedClientFeature(ClientFeature.GenericChatSupport, true);
        }

        /** A listener of the given type whose every callback is printed and queued. */
        <T> T listener(Class<T> type) {
            // Every call on the proxy goes to invoke, including methods inherited from a parent
            // interface such as onPaginationInfoReceived on SeekListListener.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            // A seek arriving for bob prints as "bob <- onSeekItemAdded[subscriptionId, seek]".
            System.out.println(name + " <- " + method.getName() + (args != null ? Arrays.toString(args) : "[]"));
            // Slot 0 holds the method name and the arguments follow, so
            // onSeekItemAdded(subscriptionId, seek) becomes {"onSeekItemAdded", subscriptionId,
            // seek}; that is why the seek is read from index 2 below.
            Object[] callback = new Object[(args != null ? args.length : 0) + 1];
            callback[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, callback, 1, args.length);
            }
            callbacks.add(callback);
            // Null is an acceptable return for the void listener methods used here.
            return null;
        }

        /** Waits for the callback and returns its arguments, skipping the others. */
        Object[] await(String callback) throws InterruptedException {
            while (true) {
                // The 10-second limit restarts after each skipped callback, so the total wait can
                // run longer while unrelated callbacks keep arriving.
                Object[] next = callbacks.poll(10, TimeUnit.SECONDS);
                if (next == null) {
                    throw new IllegalStateException(name + " got no " + callback);
                }
                // Matching is by method name only, whichever listener made the call. A skipped
                // entry has already been polled off the queue, so a later await for it will not
                // find it.
                if (next[0].equals(callback)) {
                    return next;
                }
            }
        }

        void connect() throws InterruptedException {
            client.connect(name, name + "-pw", listener(ConnectionListener.class));
            // Subscriptions are made only after the connection-established callback has arrived.
            await("onConnectionEstablished");
            client.subscribeToChallengeEvents(listener(ChallengeListener.class));
            client.subscribeToGameEvents(listener(GameListener.class));
            client.subscribeToChatEvents(listener(ChatListener.class));
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        // A non-numeric second argument makes parseInt throw NumberFormatException.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        Player alice = new Player("alice", host, port);
        Player bob = new Player("bob", host, port);
        alice.connect();
        bob.connect();

        // Bob watches the seek list; alice seeks a five-minute game with white.
        bob.client.subscribeToSeekList(LiveChessClient.SeekListOrderBy.Default, 0, bob.listener(SeekListListener.class));
        // Waiting for the first page before alice seeks keeps bob's subscription ahead of her
        // seek.
        bob.await("onSeekListReceived");
        alice.client.sendChallenge(LiveChessClientFacade.createCustomSeekOrChallenge(LiveChessClientFacade.createUser("alice"),
                null, GameType.Chess, PieceColor.WHITE, false, new GameTimeConfig(3000, 0), null, null, null),
                alice.listener(ChallengeListener.class));
        // Index 2 is the seek, after the subscription id.
        Challenge seek = (Challenge) bob.await("onSeekItemAdded")[2];
        bob.client.acceptChallenge(seek, bob.listener(ChallengeListener.class));
        // Index 1 is the callback's first argument. Each player keeps its own Game object and
        // makes moves on it.
        Game aliceGame = (Game) alice.await("onGameReset")[1];
        Game bobGame = (Game) bob.await("onGameReset")[1];

        // A few moves; each reaches both players as a game update.
        String[] moves = {"e2e4", "e7e5", "g1f3", "b8c6"};
        for (int i = 0; i < moves.length; i++) {
            // Even indexes are alice's moves and odd ones are bob's; for example, i = 1 has bob
            // play "e7e5" on bobGame.
            Player mover = i % 2 == 0 ? alice : bob;
            mover.client.makeMove(i % 2 == 0 ? aliceGame : bobGame, moves[i]);
            // Both players wait on every move, so the next move is sent only after each side has
            // seen this one.
            alice.await("onGameUpdated");
            bob.await("onGameUpdated");
        }
        System.out.println("Moves: " + aliceGame.getMovesInSanNotation());

        // Both enter the players' chat room of the game, and alice says something.
        Chat aliceRoom = alice.client.enterChat(aliceGame, UserRoleEnum.Player, alice.listener(ChatListener.class));
        alice.await("onChatEntered");
        bob.client.enterChat(bobGame, UserRoleEnum.Player, bob.listener(ChatListener.class));
        bob.await("onChatEntered");
        alice.client.sendChatMessage(aliceRoom, "Good game so far!");
        // The message is sent once both players are in the room.
        bob.await("onMessageReceived");

        bob.client.makeResign(bobGame, "I give up");
        // Both sides must report the end of the game before disconnecting.
        alice.await("onGameOver");
        bob.await("onGameOver");
        System.out.println("Results: " + aliceGame.getResults());

        alice.client.disconnect();
        bob.client.disconnect();
    }
}
