/*
 * Exercises chat features between alice and bob through their recorders: public rooms, a game's
 * player room, messages and their removal, private chat invitations, voice keys and room info.
 * connectChatting wraps the recorder's ConnectionListener in a dynamic proxy, so the chat
 * subscription is made inside the connection callback. enterLobby puts both users into the first
 * public room, and the tests then act on one client and wait for the events the other side
 * records.
 */
package com.dorvolio.live.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Map;

import org.junit.Test;

public class ChatTest extends StandInTest {

    /** Connects with the chat features, listening to chat events from the start. */
    private LiveChessClient connectChatting(String username, Recorder recorder) throws InterruptedException {
        final LiveChessClient client = client(ClientFeature.GenericChatSupport, ClientFeature.PublicChats,
                ClientFeature.PrivateChats, ClientFeature.GenericGameSupport);
        // The recorder's own listener; the proxy forwards every call to it.
        final ConnectionListener recorded = recorder.of(ConnectionListener.class);
        // The public room list follows the connection at once, so the chat listener is set as
        // soon as the connection is established.
        client.connect(username, username + "-pw", (ConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ConnectionListener.class}, (proxy, method, args) -> {
                    // The subscription is made before the call is forwarded, so once the await
                    // below returns, chat events are already being received.
                    if (method.getName().equals("onConnectionEstablished")) {
                        client.subscribeToChatEvents(recorder.of(ChatListener.class));
                    }
                    // Forwards the call, including the triggering one, and returns its result.
                    return method.invoke(recorded, args);
                }));
        recorder.await("onConnectionEstablished");
        return client;
    }

    private static String username(Object member) {
        return ((ChatMember) member).getUsername();
    }

    /** Both enter the first public room; returns alice's chat of it. */
    private Chat enterLobby(LiveChessClient aliceClient, LiveChessClient bobClient) throws InterruptedException {
        // The first public room is used; entersAndLeavesRooms asserts that its name is "Lobby".
        Chat lobby = ((Collection<? extends Chat>) alice.await("onPublicChatListReceived")[1]).iterator().next();
        aliceClient.enterChat(lobby, alice.of(ChatListener.class));
        assertEquals("alice", username(alice.await("onChatEntered")[2]));
        // Consumes alice's history before bob enters, so her next enter event is bob's.
        alice.await("onMessageHistoryReceived");
        bobClient.enterChat(((Collection<? extends Chat>) bob.await("onPublicChatListReceived")[1]).iterator().next(),
                bob.of(ChatListener.class));
        assertEquals("bob", username(bob.await("onChatEntered")[2]));
        assertEquals("bob", username(alice.await("onChatEntered")[2]));
        return lobby;
    }

    @Test
    public void entersAndLeavesRooms() throws Exception {
        aliceClient = connectChatting("alice", alice);
        bobClient = connectChatting("bob", bob);
        Chat lobby = enterLobby(aliceClient, bobClient);
        assertEquals("Lobby", lobby.getName());
        Object[] members = bob.await("onMembersListReceived");
        // The member count, 2, is at index 2.
        assertEquals(Integer.valueOf(2), members[2]);
        bobClient.exitChat(lobby);
        assertEquals("bob", username(alice.await("onChatExited")[2]));

        listenToGames();
        Game[] game = startGame(3000);
        // Entering a game's chat as Player returns the room directly; the test then checks the
        // player-room flag and the id from the event.
        Chat room = aliceClient.enterChat(game[0], UserRoleEnum.Player, alice.of(ChatListener.class));
        assertTrue(room.isPlayerRoom());
        assertEquals(room.getId(), ((Chat) alice.await("onChatEntered")[1]).getId());
        aliceClient.makeResign(game[0], null);
    }

    @Test
    public void sendsAndRemovesMessages() throws Exception {
        aliceClient = connectChatting("alice", alice);
        bobClient = connectChatting("bob", bob);
        Chat lobby = enterLobby(aliceClient, bobClient);
        aliceClient.sendChatMessage(lobby, "hello");
        // Alice also receives her own message; it is awaited here so it does not stay queued.
        alice.await("onMessageReceived");
        ChatMessage message = (ChatMessage) bob.await("onMessageReceived")[2];
        assertEquals("hello", message.getText());
        assertEquals("alice", message.getAuthor().getUsername());
        bobClient.removeChatMessage(lobby, message.getId());
        // The removed message id is at index 3.
        assertEquals(message.getId(), alice.await("onMessageRemoved")[3]);
        bobClient.removeUserChatMessages(lobby, message.getAuthor());
        assertEquals("alice", ((User) alice.await("onUserMessagesRemoved")[3]).getUsername());
        aliceClient.sendChatMessage(lobby, "again");
        bob.await("onMessageReceived");
        // Without a room argument, the event is laid out differently: index 2 holds bob rather
        // than index 3 holding the author.
        bobClient.removeUserChatMessages(message.getAuthor());
        assertEquals("bob", ((User) alice.await("onUserMessagesRemoved")[2]).getUsername());
        aliceClient.disableChat(lobby);
        assertEquals("alice", username(bob.await("onChatDisabled")[2]));
    }

    @Test
    public void invitesToAPrivateChat() throws Exception {
        aliceClient = connectChatting("alice", alice);
        bobClient = connectChatting("bob", bob);
        // A null chat makes a new private room, which alice enters at once.
        aliceClient.inviteToPrivateChat(null, "bob");
        Chat chat = (Chat) alice.await("onChatEntered")[1];
        assertTrue(chat.isPrivateRoom());
        Object[] invited = bob.await("onInvitedToPrivateChat");
        assertEquals(chat.getId(), ((Chat) invited[1]).getId());
        assertEquals("alice", ((User) invited[2]).getUsername());
        aliceClient.cancelPrivateChatInvitation(chat, "bob");
        assertEquals("alice", ((User) bob.await("onPrivateChatInvitationCancelled")[2]).getUsername());

        // The existing room is reused for each later invitation.
        aliceClient.inviteToPrivateChat(chat, "bob");
        bobClient.rejectPrivateChatInvitation((Chat) bob.await("onInvitedToPrivateChat")[1], "alice");
        assertEquals("bob", ((User) alice.await("onPrivateChatInvitationRejected")[2]).getUsername());

        aliceClient.inviteToPrivateChat(chat, "bob");
        bobClient.acceptPrivateChatInvitation((Chat) bob.await("onInvitedToPrivateChat")[1], "alice");
        assertEquals("bob", ((User) alice.await("onPrivateChatInvitationAccepted")[2]).getUsername());
        assertEquals(chat.getId(), ((Chat) bob.await("onChatEntered")[1]).getId());
        assertEquals("bob", username(alice.await("onChatEntered")[2]));

        // Removal makes both sides see bob exit, and a message sent afterwards does not reach bob
        // within one second.
        aliceClient.removeFromPrivateChat(chat, "bob");
        assertEquals("alice", ((User) bob.await("onRemovedFromPrivateChat")[2]).getUsername());
        assertEquals("bob", username(alice.await("onChatExited")[2]));
        assertEquals("bob", username(bob.await("onChatExited")[2]));
        aliceClient.sendChatMessage(chat, "without bob");
        assertNull(bob.poll("onMessageReceived", 1000));

        // Someone removed from the room can be invited again and receives messages once more.
        aliceClient.inviteToPrivateChat(chat, "bob");
        bobClient.acceptPrivateChatInvitation((Chat) bob.await("onInvitedToPrivateChat")[1], "alice");
        assertEquals("bob", username(bob.await("onChatEntered")[2]));
        aliceClient.sendChatMessage(chat, "welcome back");
        assertEquals("welcome back", ((ChatMessage) bob.await("onMessageReceived")[2]).getText());
    }

    @Test
    public void voiceKeyAndRoomInfo() throws Exception {
        aliceClient = connectChatting("alice", alice);
        bobClient = connectChatting("bob", bob);
        Chat lobby = enterLobby(aliceClient, bobClient);
        aliceClient.requestVoiceKey(lobby, VoiceRole.Speaker);
        Object[] key = alice.await("onVoiceKeyReceived");
        assertEquals(lobby.getId(), ((Chat) key[1]).getId());
        assertEquals(VoiceRole.Speaker, key[2]);
        aliceClient.requestPublicChatInfo();
        // The info maps each public room id to its member count, here 2 for the lobby.
        assertEquals(Integer.valueOf(2), ((Map<?, ?>) alice.await("onPublicChatInfoReceived")[1]).get(lobby.getId()));
    }
}
