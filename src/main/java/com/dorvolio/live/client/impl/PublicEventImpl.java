/*
 * Immutable record of one public event, built once in the constructor and read through getters.
 * The participant collection and the extra parameter map are stored as passed and not copied, so
 * later changes the caller makes to them show through getUsers and getExtraParams. Both time
 * values are kept as raw strings, so any parsing and any time zone handling fall to whoever reads
 * them.
 */
package com.dorvolio.live.client.impl;

import java.util.Collection;
import java.util.Map;

import com.dorvolio.live.client.PublicEvent;
import com.dorvolio.live.client.PublicEventType;
import com.dorvolio.live.client.User;

/**
 * A public event; times stay as the server wrote them.
 */
public class PublicEventImpl implements PublicEvent {

	private final String id;
	private final PublicEventType type;
	private final String title;
	/**
	 * Same object the caller passed in; this class never alters it.
	 */
	private final Collection<User> users;
	private final String status;
	private final String serverTime;
	private final String date;
	/**
	 * Whatever further keys the server sent beyond the fixed fields, stored by reference.
	 */
	private final Map<String, Object> extraParams;

	public PublicEventImpl(String id, PublicEventType type, String title, Collection<User> users, String status,
	                       String serverTime, String date, Map<String, Object> extraParams) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.users = users;
		this.status = status;
		this.serverTime = serverTime;
		this.date = date;
		this.extraParams = extraParams;
	}

	public String getId() {
		return id;
	}

	public PublicEventType getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public Collection<User> getUsers() {
		return users;
	}

	public String getStatus() {
		return status;
	}

	public String getServerTime() {
		return serverTime;
	}

	public String getDate() {
		return date;
	}

	public Map<String, Object> getExtraParams() {
		return extraParams;
	}

}
