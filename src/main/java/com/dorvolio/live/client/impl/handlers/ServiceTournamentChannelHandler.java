/*
 * Handles tournament events: a list of tournaments, a single scheduled tournament, and cancel,
 * join and withdraw replies. Lists and single tournaments are dropped unless the user's client
 * supports the Tournaments feature. Tournaments that pass go through
 * user.notifyTournamentReceived, and a single one also reaches the tournament listener. The three
 * reply events share one abstract handler that reads their common fields, while each subclass only
 * picks the listener method to call.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.ClientFeature;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.Tournament;
import com.dorvolio.live.client.TournamentListener;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.TournamentImpl;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ServiceTournamentChannelHandler extends GenericListChannelHandler {
	
	protected static final String EVENT_TOURNAMENT_LIST = "TournamentList";
	protected static final String EVENT_TOURNAMENT = "Tournament";
	protected static final String EVENT_TOURNAMENT_CANCELLED = "TournamentCancelled";
	protected static final String EVENT_TOURNAMENT_JOINED = "TournamentJoined";
	protected static final String EVENT_TOURNAMENT_WITHDRAWN = "TournamentWithdrawn";

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Event handlers
	///////////////////////////////////////////////////////////////////////////////////////////////
	protected class TournamentListEventHandler extends GenericListChannelHandler.GenericListEventHandler<TournamentImpl> {
		
		@Override
		public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			// Parses the "tournaments" entry into an id-keyed map, filters its values, then
			// notifies the user once for each tournament left.
			Map<String, TournamentImpl> tournamentMap = doHandleEvent(channelId, user, data, EVENT_TOURNAMENT_LIST, "tournaments");
			if (tournamentMap != null) {
				Collection<TournamentImpl> tournaments = tournamentMap.values();
				// values() is a view backed by the map, so the clear in filterTournaments empties
				// the map and the loop below then sees nothing.
				filterTournaments(tournaments, user);
				Iterator<TournamentImpl> iterator = tournaments.iterator();
				while (iterator.hasNext()) {
					Tournament tournament = iterator.next();
					user.notifyTournamentReceived(tournament);
				}
			}
		}

		@Override
		public TournamentImpl createEntityFromObjectAndPutToMap(Map<String, TournamentImpl> tournamentMap, Object entity, SystemUserImpl user, String errMsg) {
			TournamentImpl tournament = ParseUtils.parseTournament(entity, user);
			if (tournamentMap != null) {
				// Keyed by id as a string, so a repeated id replaces the earlier entry. With a
				// null map the parsed tournament is still returned.
				tournamentMap.put(tournament.getId().toString(), tournament);
			}
			return tournament;
		}
	}

	/**
	 * Either everything is kept or nothing is: without Tournaments the whole collection is
	 * cleared, with no per-tournament check.
	 */
	private static void filterTournaments(Collection<TournamentImpl> tournaments, SystemUserImpl user) {
		Set<ClientFeature> features = user.getSupportedClientFeatures();
		boolean tournamentsDisabled = !features.contains(ClientFeature.Tournaments);
		if (tournamentsDisabled) {
			tournaments.clear();
		}
	}

	/**
	 * The result depends only on the user's features, so it is the same for every tournament.
	 */
	private static boolean isTournamentEnabled(TournamentImpl tournament, SystemUserImpl user) {
		Set<ClientFeature> features = user.getSupportedClientFeatures();
		return features.contains(ClientFeature.Tournaments);
	}

	protected class TournamentEventHandler extends GenericEventHandler {
		public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws HandlerException {
			Map map = (Map)data.get("tournament");
			TournamentImpl tournament = ParseUtils.parseTournament(map, user);
			TournamentListener listener = user.getTournamentListener();
			// The user is notified even when no listener is set; onTournamentScheduled is called
			// only when one exists.
			if (isTournamentEnabled(tournament, user)) {
				user.notifyTournamentReceived(tournament);
				if (listener != null) {
					listener.onTournamentScheduled(tournament);
				}
			}
		}
	}

	/**
	 * Shared by the cancel, join and withdraw events, which all carry the same fields under
	 * "tournament"; subclasses choose only the listener method.
	 */
	protected abstract class TournamentRsvpEventHandler extends GenericEventHandler {

		public void doHandleEvent(String channelId, SystemUserImpl currentUser, Map data, String eventId) throws HandlerException {
			Map tournament = (Map)data.get("tournament");
			Long id = (Long)tournament.get("id");
			// Unlike challenge replies, rsvp arrives here as a Boolean and is cast directly, so it
			// may be null when absent.
			Boolean rsvp = (Boolean)tournament.get("rsvp");
			String codemessage = (String)tournament.get("codemessage");
			String txt = (String)tournament.get("txt");

			// invokeListener runs only when a listener exists, which lets subclasses call it
			// without a null check.
			if (currentUser.getTournamentListener() != null) {
				invokeListener(currentUser, id, rsvp, codemessage, txt);
			}
		}

		protected abstract void invokeListener(SystemUserImpl currentUser, Long id, Boolean rsvp, String codeMessage, String txt);
	}

	protected class TournamentCancelledEventHandler extends TournamentRsvpEventHandler {

		@Override
		protected void invokeListener(SystemUserImpl currentUser, Long id, Boolean rsvp, String codeMessage, String txt) {
			currentUser.getTournamentListener().onTournamentCancelled(id, rsvp, codeMessage, txt);
		}
	}

	protected class TournamentJoinedEventHandler extends TournamentRsvpEventHandler {

		@Override
		protected void invokeListener(SystemUserImpl currentUser, Long id, Boolean rsvp, String codeMessage, String txt) {
			currentUser.getTournamentListener().onTournamentJoined(id, rsvp, codeMessage, txt);
		}
	}

	protected class TournamentWithdrawnEventHandler extends TournamentRsvpEventHandler {

		@Override
		protected void invokeListener(SystemUserImpl currentUser, Long id, Boolean rsvp, String codeMessage, String txt) {
			currentUser.getTournamentListener().onTournamentWithdrawn(id, rsvp, codeMessage, txt);
		}
	}

	@Override
	protected Map<String, EventHandler> initEventHandlers() {
		Map<String, EventHandler> rv = super.initEventHandlers();
		// Each event name gets one handler instance; a parent handler under the same name would be
		// replaced.
		rv.put(EVENT_TOURNAMENT_LIST, new TournamentListEventHandler());
		rv.put(EVENT_TOURNAMENT, new TournamentEventHandler());
		rv.put(EVENT_TOURNAMENT_CANCELLED, new TournamentCancelledEventHandler());
		rv.put(EVENT_TOURNAMENT_JOINED, new TournamentJoinedEventHandler());
		rv.put(EVENT_TOURNAMENT_WITHDRAWN, new TournamentWithdrawnEventHandler());
		
		return rv;
	}

	@Override
	protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
		// Tournament events use no pagination listener, so null is returned for every user.
		return null;
	}
}
