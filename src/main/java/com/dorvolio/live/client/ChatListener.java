/*
 * Callback contract for chat activity: public chat listings, entering and leaving chats, member
 * lists, messages and their removal, history, private chat invitations and voice keys. Every
 * callback except the two public listing ones names the chat it concerns. One listener can
 * therefore follow several chats at once and route each event by that chat.
 */
package com.dorvolio.live.client;

import java.util.Collection;
import java.util.Map;

public interface ChatListener {

    /**
     * The wildcard element type lets implementations pass collections of their own Chat subtypes.
     */
    void onPublicChatListReceived(final Collection<? extends Chat> chats);

    void onChatOpened(final Chat chat);

    void onChatEntered(final Chat chat,
                       final ChatMember member);

    void onChatExited(final Chat chat,
                      final ChatMember member);

    void onChatDisabled(final Chat chat,
                        final ChatMember member);

    void onMembersListReceived(final Chat chat,
                               final Integer count,
                               final Collection<ChatMember> members,
                               final ChatMember head);

    void onMessageReceived(final Chat chat,
                           final ChatMessage chatMessage);

    void onMessageRemoved(final Chat chat,
                          final User sender,
                          final Long messageId);

    void onUserMessagesRemoved(final Chat chat,
                               final User sender,
                               final User receiver);

    void onMessageHistoryReceived(final Chat chat, final Collection<ChatMessage> messages);

    /**
     * Carries the current members and the chat's head so the chat can be shown at once.
     */
    void onInvitedToPrivateChat(final Chat chat,
                                final User inviter,
                                final User invitee,
                                final Collection<ChatMember> members,
                                final ChatMember head);

    /**
     * The invitation outcomes pass only the chat and the user concerned, with no member list or
     * head.
     */
    void onPrivateChatInvitationCancelled(final Chat chat,
                                          final User target);

    void onPrivateChatInvitationAccepted(final Chat chat,
                                         final User target);

    void onPrivateChatInvitationRejected(final Chat chat,
                                         final User target);

    void onRemovedFromPrivateChat(final Chat chat,
                                  final User user);

    /**
     * Counterpart of LiveChessClient.requestVoiceKey, which takes the same chat and role.
     */
    void onVoiceKeyReceived(final Chat chat,
                            final VoiceRole role,
                            final String key);

    /**
     * Keys are strings and values are integers; unlike the other callbacks, no Chat objects are
     * passed here.
     */
    void onPublicChatInfoReceived(final Map<String, Integer> chatsInfo);

}
