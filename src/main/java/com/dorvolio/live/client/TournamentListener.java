package com.dorvolio.live.client;

/**
 * Callback for tournament scheduling, join, withdraw and cancel outcomes, state changes and byes.
 */
public interface TournamentListener {

    void onTournamentScheduled(final Tournament tournament);

    /**
     * Outcome callbacks give a success flag plus a code message and a text.
     */
    void onTournamentCancelled(final long tournamentId,
                               final boolean success,
                               final String codeMessage,
                               final String message);

    void onTournamentJoined(final long tournamentId,
                            final boolean success,
                            final String codeMessage,
                            final String message);

    void onTournamentWithdrawn(final long tournamentId,
                               final boolean success,
                               final String codeMessage,
                               final String message);

    void onFullTournamentReceived(final Tournament tournament);

    void onTournamentStateChanged(final Tournament tournament);

    void onTournamentGameReceived(final TournamentGame tournamentGame);

    /**
     * Tells the player of a bye in the tournament's current round.
     */
    void onTournamentBye(final long tournamentId,
                         final int round);

}
