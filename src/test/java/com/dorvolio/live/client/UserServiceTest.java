/*
 * Checks user-level client calls against the server that StandInTest runs: lag queries, idle and
 * error notices, settings and blocks that outlast a reconnect, friend requests, admin messages and
 * announcements. Tests either read the fields of a request the client sent, through recorded, or
 * wait on Recorder callbacks and read their arguments by index. Several tests disconnect and
 * connect again through a client from client(). This lets the UserSettings at index 2 of
 * onConnectionEstablished show what the server kept.
 */
package com.dorvolio.live.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.Test;

import com.dorvolio.live.client.impl.UserSettingsImpl;

public class UserServiceTest extends StandInTest {

    /**
     * Anything that is not a User fails the test with a ClassCastException.
     */
    private static String name(Object user) {
        return ((User) user).getUsername();
    }

    @Test
    public void queriesLagInfo() throws Exception {
        connect("bob", bob);
        connect("alice", alice).queryLagInfo("bob");
        Object[] lag = alice.await("onLagInfoReceived");
        assertEquals("bob", name(lag[1]));
        assertEquals(Long.valueOf(40), lag[2]);
    }

    @Test
    public void sendsIdleNoticeAndErrors() throws Exception {
        LiveChessClient client = connect("alice", alice);
        // 60000 passed here is recorded as 600 in the idletimeout field, a factor of 100 smaller.
        client.notifyOnIdle(60000);
        assertEquals(600L, recorded("Idle").get("idletimeout"));
        client.sendErrorMessage(LiveChessClient.ErrorType.Disconnect, "gone");
        // The Disconnect constant goes out as the lower-case string disconnect.
        assertEquals("disconnect", recorded("ClientError").get("errortype"));
    }

    @Test
    public void keepsSettingsAndBlocks() throws Exception {
        // An unconnected client, so the ConnectionListener can be passed to connect and the
        // settings read from its callback.
        LiveChessClient client = client();
        client.connect("alice", "alice-pw", alice.of(ConnectionListener.class));
        UserSettingsImpl settings = (UserSettingsImpl) alice.await("onConnectionEstablished")[2];
        settings.setPieceStyle("wood");
        client.saveSettings(settings);
        client.blockUser(LiveChessClientFacade.createUser("bob"));
        // The results are unused; the settings save and the block are checked only through the
        // reconnect that follows.
        recorded("SaveSettings");
        recorded("Block");
        client.disconnect();
        client.connect("alice", "alice-pw", alice.of(ConnectionListener.class));
        UserSettings again = (UserSettings) alice.await("onConnectionEstablished")[2];
        assertEquals("wood", again.getPieceStyle());
        assertEquals("bob", name(again.getBlockedUsers().iterator().next()));
        // The block is seen from both sides: bob's settings list alice among the users blocking
        // him.
        client().connect("bob", "bob-pw", bob.of(ConnectionListener.class));
        UserSettings bobs = (UserSettings) bob.await("onConnectionEstablished")[2];
        assertEquals("alice", name(bobs.getBlockingUsers().iterator().next()));
        client.unblockUser(LiveChessClientFacade.createUser("bob"));
        recorded("Unblock");
        client.disconnect();
        client.connect("alice", "alice-pw", alice.of(ConnectionListener.class));
        Collection<? extends User> blocked = ((UserSettings) alice.await("onConnectionEstablished")[2]).getBlockedUsers();
        // After the unblock, the server may send no blocked list or an empty one, and both pass.
        assertTrue(blocked == null || blocked.isEmpty());
    }

    @Test
    public void makesAndEndsFriendships() throws Exception {
        LiveChessClient aliceClient = connect("alice", alice);
        LiveChessClient bobClient = connect("bob", bob);
        aliceClient.subscribeToFriendStatusEvents(alice.of(FriendStatusListener.class));
        bobClient.subscribeToFriendStatusEvents(bob.of(FriendStatusListener.class));
        User aliceUser = LiveChessClientFacade.createUser("alice");
        User bobUser = LiveChessClientFacade.createUser("bob");
        // A request raises onFriendRequested for both users, and alice's copy is drained so her
        // next await sees the decline.
        aliceClient.requestFriend(bobUser, alice.of(FriendStatusListener.class));
        assertEquals("bob", name(bob.await("onFriendRequested")[2]));
        alice.await("onFriendRequested");
        bobClient.declineFriendRequest(aliceUser, bob.of(FriendStatusListener.class));
        assertEquals("bob", name(alice.await("onFriendRequestDeclined")[1]));
        bob.await("onFriendRequestDeclined");
        aliceClient.requestFriend(bobUser, alice.of(FriendStatusListener.class));
        bob.await("onFriendRequested");
        alice.await("onFriendRequested");
        // Accepting tells alice and then sends each side the other's status.
        bobClient.acceptFriendRequest(aliceUser, bob.of(FriendStatusListener.class));
        assertEquals("alice", name(alice.await("onFriendRequestAccepted")[2]));
        assertEquals("bob", name(alice.await("onFriendStatusReceived")[1]));
        assertEquals("alice", name(bob.await("onFriendStatusReceived")[1]));
        bobClient.disconnect();
        // Disconnecting bob pushes his OFFLINE status to alice as a friend status.
        assertEquals(User.Status.OFFLINE, ((User) alice.await("onFriendStatusReceived")[1]).getStatus());
        aliceClient.deleteFriend(bobUser, alice.of(FriendStatusListener.class));
        assertEquals("bob", name(alice.await("onFriendDeleted")[2]));
        // a request made while bob is away is pending when he signs in
        aliceClient.requestFriend(bobUser, alice.of(FriendStatusListener.class));
        alice.await("onFriendRequested");
        // A new client is needed because bobClient was disconnected; the request made meanwhile
        // arrives in the pending friends of his settings.
        LiveChessClient bobAgain = client();
        bobAgain.connect("bob", "bob-pw", bob.of(ConnectionListener.class));
        UserSettings settings = (UserSettings) bob.await("onConnectionEstablished")[2];
        assertEquals("alice", name(settings.getPendingFriends().iterator().next()));
        bobAgain.declineFriendRequest(aliceUser, bob.of(FriendStatusListener.class));
        bob.await("onFriendRequestDeclined");
    }

    @Test
    public void sendsAdminMessages() throws Exception {
        Recorder mod = new Recorder();
        // Only the moderator connects with AdminService.
        LiveChessClient modClient = connect("mod", mod, ClientFeature.AdminService);
        modClient.subscribeToAdminEvents(mod.of(AdminEventListener.class));
        LiveChessClient aliceClient = connect("alice", alice);
        aliceClient.subscribeToAdminEvents(alice.of(AdminEventListener.class));
        // Warn and Mute take the same path. Index 1 is the sender, 3 the type, 4 the text and 5
        // the target. The moderator's own copy names the target at index 2.
        for (LiveChessClient.AdminMessageType type : new LiveChessClient.AdminMessageType[] {
                LiveChessClient.AdminMessageType.Warn, LiveChessClient.AdminMessageType.Mute}) {
            modClient.sendAdminMessage(type, "alice", "behave", 10L);
            Object[] message = alice.await("onAdminMessageReceived");
            assertEquals("mod", name(message[1]));
            assertEquals(type, message[3]);
            assertEquals("behave", message[4]);
            assertEquals("alice", message[5]);
            assertEquals("alice", name(mod.await("onAdminMessageReceived")[2]));
        }
        connect("bob", bob);
        // only moderators and staff send admin messages
        aliceClient.sendAdminMessage(LiveChessClient.AdminMessageType.Kick, "bob", "from alice", null);
        modClient.sendAdminMessage(LiveChessClient.AdminMessageType.Kick, "bob", "out", null);
        assertEquals("out", bob.await("onKicked")[2]);
        assertEquals(LiveChessClient.AdminMessageType.Kick, mod.await("onAdminMessageReceived")[3]);
        // Polls up to 50 times at 100 ms, about five seconds, for the server to drop bob.
        for (int i = 0; i < 50 && server.isOnline("bob"); i++) {
            Thread.sleep(100);
        }
        assertFalse(server.isOnline("bob"));
        // The ban ends alice's session, and her next connect fails with USER_KICKED at index 3.
        modClient.sendAdminMessage(LiveChessClient.AdminMessageType.Ban, "alice", "banned", 60L);
        assertEquals("banned", alice.await("onKicked")[2]);
        client().connect("alice", "alice-pw", alice.of(ConnectionListener.class));
        assertEquals(FailureDetails.USER_KICKED, alice.await("onConnectionFailure")[3]);
    }

    @Test
    public void announces() throws Exception {
        Recorder mod = new Recorder();
        LiveChessClient modClient = connect("mod", mod, ClientFeature.AdminService, ClientFeature.AnnounceService);
        modClient.subscribeToAdminEvents(mod.of(AdminEventListener.class));
        // carol's client reports to the bob recorder, so the bob awaits below are carol's events.
        LiveChessClient carolClient = connect("carol", bob, ClientFeature.AnnounceService);
        carolClient.subscribeToAnnounces(bob.of(AnnounceListener.class));
        // Waiting for both subscriptions keeps the announcement and alerts from being sent before
        // the listeners are in place.
        awaitSubscribed("/announce", "carol");
        awaitSubscribed("/admin", "mod");
        modClient.sendAnnounceMessage("welcome");
        Object[] announce = bob.await("onAnnounceMessageReceived");
        assertEquals("mod", name(announce[1]));
        assertEquals(AnnounceListener.AnnounceType.System, announce[2]);
        assertEquals("welcome", announce[3]);
        // The alert of 5 reaches the moderator as the string 5 and other users as a Shutdown
        // announce.
        modClient.sendServerShutdownAlert(5);
        assertEquals("5", mod.await("onServerShutdownAlertReceived")[2]);
        assertEquals(AnnounceListener.AnnounceType.Shutdown, bob.await("onAnnounceMessageReceived")[2]);
        modClient.enableMaintenance(true);
        assertEquals("mod", name(mod.await("onServerMaintenanceAlertReceived")[1]));
    }
}
