/*
 * Holds an examine board as a mutable object. Six values come from the constructor; the rest are
 * filled through setters or through update, which merges a newer parse into this object field by
 * field. Students and observers are username sets changed one name at a time by the add and remove
 * methods. Only update takes the object's lock; the getters and setters take none.
 */
package com.dorvolio.live.client.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.dorvolio.live.client.ExamineBoard;
import com.dorvolio.live.client.User;

/**
 * An examine board. The id is null until the server has created the board. Students and observers
 * are kept by username and changed by member events.
 */
public class ExamineBoardImpl implements ExamineBoard {

	/**
	 * No setter exists for id and update leaves it alone, so it keeps the constructor's value.
	 */
	private Long id;
	private String title;
	private User owner;
	private Boolean isPrivate;
	private Boolean presented;
	private Integer requiredMembershipLevel;
	/**
	 * Null when the server has not said; isInvited reads null as false.
	 */
	private Boolean invited;
	private String initPos;
	private String moves;
	private Integer currentPly;
	private String squares;
	private String arrows;
	private String pgn;
	private Boolean rulesEnabled;
	private Boolean resetAllowedForStudents;
	private Boolean flipped;
	private Long totalMembersCount;
	private Boolean limited;
	private List<String> results;
	/**
	 * A synchronized LinkedHashSet yields names in first-added order and keeps a name once,
	 * however often it is added. Per Collections.synchronizedSet, iterating it needs a lock on the
	 * set itself.
	 */
	private final Set<String> students = Collections.synchronizedSet(new LinkedHashSet<String>());
	private final Set<String> observers = Collections.synchronizedSet(new LinkedHashSet<String>());

	public ExamineBoardImpl(Long id, String title, User owner, Boolean isPrivate, Boolean presented, Integer requiredMembershipLevel) {
		this.id = id;
		this.title = title;
		this.owner = owner;
		this.isPrivate = isPrivate;
		this.presented = presented;
		this.requiredMembershipLevel = requiredMembershipLevel;
	}

	/**
	 * Takes the state a fresh parse of the same board carries; values it lacks stay as they were.
	 */
	public synchronized void update(ExamineBoardImpl other) {
		// A non-null value in other wins, and null keeps the current one. If this title is
		// "Openings" and other.title is null, the title stays "Openings". Null therefore cannot
		// clear a field here; a setter must do that. The id, students and observers are not
		// merged.
		title = other.title != null ? other.title : title;
		owner = other.owner != null ? other.owner : owner;
		isPrivate = other.isPrivate != null ? other.isPrivate : isPrivate;
		presented = other.presented != null ? other.presented : presented;
		requiredMembershipLevel = other.requiredMembershipLevel != null ? other.requiredMembershipLevel : requiredMembershipLevel;
		invited = other.invited != null ? other.invited : invited;
		initPos = other.initPos != null ? other.initPos : initPos;
		moves = other.moves != null ? other.moves : moves;
		currentPly = other.currentPly != null ? other.currentPly : currentPly;
		squares = other.squares != null ? other.squares : squares;
		arrows = other.arrows != null ? other.arrows : arrows;
		pgn = other.pgn != null ? other.pgn : pgn;
		rulesEnabled = other.rulesEnabled != null ? other.rulesEnabled : rulesEnabled;
		resetAllowedForStudents = other.resetAllowedForStudents != null ? other.resetAllowedForStudents : resetAllowedForStudents;
		flipped = other.flipped != null ? other.flipped : flipped;
		totalMembersCount = other.totalMembersCount != null ? other.totalMembersCount : totalMembersCount;
		limited = other.limited != null ? other.limited : limited;
		// The list is replaced as a whole by other's reference, not merged item by item.
		results = other.results != null ? other.results : results;
	}

	public Long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public User getOwner() {
		return owner;
	}

	/**
	 * Unlike update, this assigns even null.
	 */
	public void setOwner(User owner) {
		this.owner = owner;
	}

	public Boolean isPrivate() {
		return isPrivate;
	}

	public Boolean isPresented() {
		return presented;
	}

	public Integer getRequiredMembershipLevel() {
		return requiredMembershipLevel;
	}

	/**
	 * False unless the server said the user is invited.
	 */
	public boolean isInvited() {
		// Both null and FALSE give false.
		return invited != null && invited;
	}

	public void setInvited(Boolean invited) {
		this.invited = invited;
	}

	public String getInitPos() {
		return initPos;
	}

	public void setInitPos(String initPos) {
		this.initPos = initPos;
	}

	public String getMoves() {
		return moves;
	}

	public void setMoves(String moves) {
		this.moves = moves;
	}

	public Integer getCurrentPly() {
		return currentPly;
	}

	public void setCurrentPly(Integer currentPly) {
		this.currentPly = currentPly;
	}

	public String getSquares() {
		return squares;
	}

	public void setSquares(String squares) {
		this.squares = squares;
	}

	public String getArrows() {
		return arrows;
	}

	public void setArrows(String arrows) {
		this.arrows = arrows;
	}

	public String getPgn() {
		return pgn;
	}

	public void setPgn(String pgn) {
		this.pgn = pgn;
	}

	public Boolean isRulesEnabled() {
		return rulesEnabled;
	}

	public void setRulesEnabled(Boolean rulesEnabled) {
		this.rulesEnabled = rulesEnabled;
	}

	public Boolean isResetAllowedForStudents() {
		return resetAllowedForStudents;
	}

	public void setResetAllowedForStudents(Boolean resetAllowedForStudents) {
		this.resetAllowedForStudents = resetAllowedForStudents;
	}

	public Boolean isFlipped() {
		return flipped;
	}

	public void setFlipped(Boolean flipped) {
		this.flipped = flipped;
	}

	public Long getTotalMembersCount() {
		return totalMembersCount;
	}

	public void setTotalMembersCount(Long totalMembersCount) {
		this.totalMembersCount = totalMembersCount;
	}

	public Boolean isLimited() {
		return limited;
	}

	public void setLimited(Boolean limited) {
		this.limited = limited;
	}

	public List<String> getResults() {
		return results;
	}

	public void setResults(List<String> results) {
		this.results = results;
	}

	public Collection<String> getStudents() {
		// Returns the live set, so callers see later adds and removes.
		return students;
	}

	public void addStudent(String username) {
		// Adding a name already present, or removing one that is absent, changes nothing.
		students.add(username);
	}

	public void removeStudent(String username) {
		students.remove(username);
	}

	public Collection<String> getObservers() {
		return observers;
	}

	public void addObserver(String username) {
		observers.add(username);
	}

	public void removeObserver(String username) {
		observers.remove(username);
	}

	@Override
	public String toString() {
		// Shows only id, title and the owner's username; a null owner prints as "null".
		return "ExamineBoard{id=" + id + ", title=" + title + ", owner=" + (owner != null ? owner.getUsername() : null) + "}";
	}

}
