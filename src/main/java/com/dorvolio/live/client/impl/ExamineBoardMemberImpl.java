package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.ExamineBoardMember;
import com.dorvolio.live.client.ExamineRole;
import com.dorvolio.live.client.User;

/**
 * A member of an examine board; a null role means the member left.
 */
public class ExamineBoardMemberImpl implements ExamineBoardMember {

	/**
	 * Fields are final, so a change of role or mute state needs a new member object.
	 */
	private final User user;
	private final ExamineRole role;
	private final Boolean muted;

	public ExamineBoardMemberImpl(User user, ExamineRole role, Boolean muted) {
		this.user = user;
		this.role = role;
		this.muted = muted;
	}

	public User getUser() {
		return user;
	}

	public ExamineRole getRole() {
		return role;
	}

	/**
	 * Returns the boxed value as stored, so it may be null; unboxing null in a condition throws.
	 */
	public Boolean isMuted() {
		return muted;
	}

}
