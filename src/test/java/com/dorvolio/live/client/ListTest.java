/*
 * Checks the user list, list pagination, public events and the ping services through
 * LiveChessClient, with Recorder proxies capturing the callbacks as in the game tests. Each test
 * connects its own users to the server shared by the class, and StandInTest disconnects them after
 * each test.
 */
package com.dorvolio.live.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class ListTest extends StandInTest {

    /**
     * A single recorder for carol lets order() await her list callbacks. Each await consumes one
     * onUserListReceived call.
     */
    private final Recorder carol = new Recorder();

    /**
     * Casts the callback's collection to User elements and returns their usernames in the list's
     * own order.
     */
    private static List<String> names(Object users) {
        List<String> rv = new ArrayList<String>();
        for (Object user : (Collection<?>) users) {
            rv.add(((User) user).getUsername());
        }
        return rv;
    }

    /**
     * Subscribes again on every call and returns the order as text, for example "[alice, bob,
     * carol]". Index 3 of the callback is the total count, which must be 3 because alice, bob and
     * carol are connected.
     */
    private String order(LiveChessClient client, LiveChessClient.UserListOrderBy orderBy) throws InterruptedException {
        client.subscribeToUserList(orderBy, 0, carol.of(UserListListener.class));
        Object[] list = carol.await("onUserListReceived");
        assertEquals(Integer.valueOf(3), list[3]);
        return names(list[2]).toString();
    }

    @Test
    public void listsUsersInEachOrder() throws Exception {
        connect("alice", alice);
        connect("bob", bob);
        LiveChessClient carolClient = connect("carol", carol);
        assertEquals("[alice, bob, carol]", order(carolClient, LiveChessClient.UserListOrderBy.Username));
        // Each rating order is checked separately because the three users rank differently in
        // blitz, quick and standard ratings.
        assertEquals("[bob, alice, carol]", order(carolClient, LiveChessClient.UserListOrderBy.BlitzRating));
        assertEquals("[carol, alice, bob]", order(carolClient, LiveChessClient.UserListOrderBy.QuickRating));
        assertEquals("[alice, bob, carol]", order(carolClient, LiveChessClient.UserListOrderBy.StandardRating));
    }

    @Test
    public void followsUsersComingAndGoing() throws Exception {
        LiveChessClient aliceClient = connect("alice", alice);
        LiveChessClient carolClient = connect("carol", carol);
        SubscriptionId list = carolClient.subscribeToUserList(LiveChessClient.UserListOrderBy.Username, 0, carol.of(UserListListener.class));
        carol.await("onUserListReceived");
        connect("bob", bob);
        // Bob connecting after the subscription arrives as an added item tagged with carol's
        // subscription id.
        Object[] added = carol.await("onUserItemAdded");
        assertEquals(list, added[1]);
        assertEquals("bob", ((User) added[2]).getUsername());
        // Disconnecting alice removes her, and her username arrives at index 2.
        aliceClient.disconnect();
        assertEquals("alice", carol.await("onUserItemRemoved")[2]);
        carolClient.unsubscribeFromUserList(list);
        // After unsubscribing, carol must not hear of mod connecting, so the poll must return
        // null.
        connect("mod", new Recorder());
        assertNull(carol.poll("onUserItemAdded", 1000));
    }

    @Test
    public void answersPaginationInfo() throws Exception {
        connect("alice", alice);
        LiveChessClient carolClient = connect("carol", carol);
        SubscriptionId list = carolClient.subscribeToUserList(LiveChessClient.UserListOrderBy.Username, 0, carol.of(UserListListener.class));
        carol.await("onUserListReceived");
        carolClient.requestPaginationInfo("c");
        // The answer repeats the subscription id and the requested prefix before the two numbers
        // that the test checks.
        Object[] info = carol.await("onPaginationInfoReceived");
        assertEquals(list, info[1]);
        assertEquals("c", info[2]);
        assertEquals(Integer.valueOf(0), info[3]);
        assertEquals(Integer.valueOf(2), info[4]);
    }

    @Test
    public void listsPublicEvents() throws Exception {
        LiveChessClient carolClient = connect("carol", carol);
        SubscriptionId events = carolClient.subscribeToPublicEventList(LiveChessClient.PublicEventListOrderBy.Default, 0,
                carol.of(PublicEventListListener.class));
        Object[] list = carol.await("onPublicEventListReceived");
        assertEquals(events, list[1]);
        // The first event in the list is expected to be the tournament titled "Winter Open".
        PublicEvent first = ((Collection<? extends PublicEvent>) list[2]).iterator().next();
        assertEquals(PublicEventType.TOURNAMENT, first.getType());
        assertEquals("Winter Open", first.getTitle());
        carolClient.unsubscribeFromPublicEventList(events);
    }

    @Test
    public void pingsTheServer() throws Exception {
        Recorder mod = new Recorder();
        LiveChessClient modClient = connect("mod", mod, ClientFeature.PingService);
        // Waits until mod is among the subscribers of /cometd-ping, so the ping is not sent before
        // the server can answer it.
        awaitSubscribed("/cometd-ping", "mod");
        modClient.pingCometd(mod.of(PingListener.class));
        // The elapsed time reported at index 1 must not be negative.
        assertTrue((Long) mod.await("onCometdPinged")[1] >= 0);
        String base = "http://127.0.0.1:" + port;
        modClient.pingHttp("127.0.0.1", port, "/ping", base + "/ping", mod.of(PingListener.class));
        assertTrue((Long) mod.await("onHttpPinged")[1] >= 0);
        // A path the server does not serve makes the ping fail, with an error text that contains
        // 404.
        modClient.pingHttp("127.0.0.1", port, "/ping/missing", base + "/ping/missing", mod.of(PingListener.class));
        assertTrue(((String) mod.await("onHttpPingError")[1]).contains("404"));
    }
}
