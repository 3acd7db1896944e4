/*
 * Immutable holder behind ChatMessage: every field is set once in the constructor and returned
 * unchanged. The latency maps and the Date are stored by reference, so later changes the caller
 * makes to them show through the getters.
 */
package com.dorvolio.live.client.impl;

import java.util.Date;
import java.util.Map;

import com.dorvolio.live.client.ChatMessage;
import com.dorvolio.live.client.User;

/**
 * A chat message; the latency maps are null when the server sent none.
 */
public class ChatMessageImpl implements ChatMessage {

	private final Long id;
	private final Date dateTime;
	private final User author;
	private final String text;
	private final boolean vulgar;
	private final Map<Long, Long> latencies;
	private final Map<Long, Long> usLatencies;
	private final Map<Long, Long> moveLatencies;
	private final Map<Long, Long> usMoveLatencies;

	public ChatMessageImpl(Long id, Date dateTime, User author, String text, boolean vulgar) {
		// For messages without latency data, all four maps are left null.
		this(id, dateTime, author, text, vulgar, null, null, null, null);
	}

	public ChatMessageImpl(Long id, Date dateTime, User author, String text, boolean vulgar,
	                       Map<Long, Long> latencies, Map<Long, Long> usLatencies,
	                       Map<Long, Long> moveLatencies, Map<Long, Long> usMoveLatencies) {
		this.id = id;
		this.dateTime = dateTime;
		this.author = author;
		this.text = text;
		this.vulgar = vulgar;
		this.latencies = latencies;
		this.usLatencies = usLatencies;
		this.moveLatencies = moveLatencies;
		this.usMoveLatencies = usMoveLatencies;
	}

	public Long getId() {
		return id;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public User getAuthor() {
		return author;
	}

	public String getText() {
		return text;
	}

	public boolean isVulgar() {
		return vulgar;
	}

	public Map<Long, Long> getLatencies() {
		return latencies;
	}

	public Map<Long, Long> getUsLatencies() {
		return usLatencies;
	}

	public Map<Long, Long> getMoveLatencies() {
		return moveLatencies;
	}

	public Map<Long, Long> getUsMoveLatencies() {
		return usMoveLatencies;
	}

	@Override
	public String toString() {
		// A missing author prints as "null", so message 7 with text "hi" gives "ChatMessage{7,
		// alice: hi}" or "ChatMessage{7, null: hi}".
		return "ChatMessage{" + id + ", " + (author != null ? author.getUsername() : null) + ": " + text + "}";
	}

}
