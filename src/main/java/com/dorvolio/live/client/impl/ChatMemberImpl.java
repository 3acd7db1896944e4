/*
 * Immutable chat member holding a username, optionally the full user, and a head flag. The two
 * shorter constructors pass null for whichever of user or head they lack.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.ChatMember;
import com.dorvolio.live.client.User;

/**
 * A chat room member; the user and the head flag may be unknown (null).
 */
public class ChatMemberImpl implements ChatMember {

	private final String username;
	private final User user;
	private final Boolean head;

	public ChatMemberImpl(String username, Boolean head) {
		this(username, null, head);
	}

	public ChatMemberImpl(String username, User user) {
		this(username, user, null);
	}

	public ChatMemberImpl(String username, User user, Boolean head) {
		this.username = username;
		this.user = user;
		this.head = head;
	}

	public String getUsername() {
		return username;
	}

	public User getUser() {
		return user;
	}

	public Boolean isHead() {
		return head;
	}

	@Override
	public String toString() {
		// Only Boolean.TRUE adds ", head", so null and false print the same, for example
		// "ChatMember{alice}".
		return "ChatMember{" + username + (Boolean.TRUE.equals(head) ? ", head" : "") + "}";
	}

}
