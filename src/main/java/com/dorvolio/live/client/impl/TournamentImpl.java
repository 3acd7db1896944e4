/*
 * Mutable tournament record filled field by field through setters, then refreshed from a newer
 * parse with update. Every field is a wrapper type, so null marks a value the server did not send,
 * and update relies on that to merge. The lists, the owner and the time config are stored by
 * reference, so a caller holding a returned list shares it with this object.
 */
package com.dorvolio.live.client.impl;

import java.util.Date;
import java.util.List;

import com.dorvolio.live.client.Tournament;
import com.dorvolio.live.client.TournamentStatus;
import com.dorvolio.live.client.User;
import com.dorvolio.live.util.GameTimeConfig;

/**
 * A tournament, filled by setters from the parser or by the scheduling user.
 */
public class TournamentImpl implements Tournament {

	/**
	 * update never copies this field, so the identity set by setId stays fixed across merges.
	 */
	private Long id;
	private String title;
	private User owner;
	private TournamentStatus status;
	private List<String> players;
	private Date serverTime;
	private Date startTime;
	private GameTimeConfig timeConfig;
	private Integer currentRound;
	private Integer requiredMembershipLevel;
	private Integer minPlayers;
	private Integer maxPlayers;
	private Integer minRating;
	private Integer maxRating;
	private Integer totalRounds;
	private Boolean titled;
	private Boolean rated;
	private List<String> trophyUrls;
	private List<TournamentUserStandingImpl> standings;
	private List<TournamentGameImpl> games;

	/**
	 * Takes the values a fresh parse of the same tournament carries, with its standings and games.
	 */
	public synchronized void update(TournamentImpl other) {
		// Every scalar field takes the other's value only when that value is non-null, so a
		// partial parse leaves older data in place. For example, if other.title is null and title
		// is "Open", title stays "Open"; if other.status is set, it replaces the old status.
		title = other.title != null ? other.title : title;
		owner = other.owner != null ? other.owner : owner;
		status = other.status != null ? other.status : status;
		players = other.players != null ? other.players : players;
		serverTime = other.serverTime != null ? other.serverTime : serverTime;
		startTime = other.startTime != null ? other.startTime : startTime;
		timeConfig = other.timeConfig != null ? other.timeConfig : timeConfig;
		currentRound = other.currentRound != null ? other.currentRound : currentRound;
		requiredMembershipLevel = other.requiredMembershipLevel != null ? other.requiredMembershipLevel : requiredMembershipLevel;
		minPlayers = other.minPlayers != null ? other.minPlayers : minPlayers;
		maxPlayers = other.maxPlayers != null ? other.maxPlayers : maxPlayers;
		minRating = other.minRating != null ? other.minRating : minRating;
		maxRating = other.maxRating != null ? other.maxRating : maxRating;
		totalRounds = other.totalRounds != null ? other.totalRounds : totalRounds;
		titled = other.titled != null ? other.titled : titled;
		rated = other.rated != null ? other.rated : rated;
		trophyUrls = other.trophyUrls != null ? other.trophyUrls : trophyUrls;
		// Unlike the fields above, standings and games are always replaced, so a parse that
		// carries neither sets both to null here.
		standings = other.standings;
		games = other.games;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public TournamentStatus getStatus() {
		return status;
	}

	public void setStatus(TournamentStatus status) {
		this.status = status;
	}

	public List<String> getPlayers() {
		return players;
	}

	public void setPlayers(List<String> players) {
		this.players = players;
	}

	public Date getServerTime() {
		return serverTime;
	}

	public void setServerTime(Date serverTime) {
		this.serverTime = serverTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public GameTimeConfig getTimeConfig() {
		return timeConfig;
	}

	public void setTimeConfig(GameTimeConfig timeConfig) {
		this.timeConfig = timeConfig;
	}

	public Integer getCurrentRound() {
		return currentRound;
	}

	public void setCurrentRound(Integer currentRound) {
		this.currentRound = currentRound;
	}

	public Integer getRequiredMembershipLevel() {
		return requiredMembershipLevel;
	}

	public void setRequiredMembershipLevel(Integer requiredMembershipLevel) {
		this.requiredMembershipLevel = requiredMembershipLevel;
	}

	public Integer getMinPlayers() {
		return minPlayers;
	}

	public void setMinPlayers(Integer minPlayers) {
		this.minPlayers = minPlayers;
	}

	public Integer getMaxPlayers() {
		return maxPlayers;
	}

	public void setMaxPlayers(Integer maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	public Integer getMinRating() {
		return minRating;
	}

	public void setMinRating(Integer minRating) {
		this.minRating = minRating;
	}

	public Integer getMaxRating() {
		return maxRating;
	}

	public void setMaxRating(Integer maxRating) {
		this.maxRating = maxRating;
	}

	public Integer getTotalRounds() {
		return totalRounds;
	}

	public void setTotalRounds(Integer totalRounds) {
		this.totalRounds = totalRounds;
	}

	public Boolean getTitled() {
		return titled;
	}

	public void setTitled(Boolean titled) {
		this.titled = titled;
	}

	public Boolean getRated() {
		return rated;
	}

	public void setRated(Boolean rated) {
		this.rated = rated;
	}

	public List<String> getTrophyUrls() {
		return trophyUrls;
	}

	public void setTrophyUrls(List<String> trophyUrls) {
		this.trophyUrls = trophyUrls;
	}

	public List<TournamentUserStandingImpl> getStandings() {
		return standings;
	}

	public void setStandings(List<TournamentUserStandingImpl> standings) {
		this.standings = standings;
	}

	public List<TournamentGameImpl> getGames() {
		return games;
	}

	public void setGames(List<TournamentGameImpl> games) {
		this.games = games;
	}

	@Override
	public String toString() {
		// Prints only id, title, status and players; the other fields are left out to keep log
		// lines short.
		return "Tournament{id=" + id + ", title=" + title + ", status=" + status + ", players=" + players + "}";
	}

}
