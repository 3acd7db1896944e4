/*
 * Static factory entry point for the library. It builds HTTP client configurations,
 * LiveChessClient instances, users, seeks and challenges, and examine boards by handing the
 * arguments to the implementation classes. The boolean configuration factory starts from the
 * default configuration and replaces it only when the requested sharing mode differs. Callers get
 * interface types back and need not name the implementation classes.
 */
package com.dorvolio.live.client;

import com.dorvolio.live.client.impl.ChallengeImpl;
import com.dorvolio.live.client.impl.ExamineBoardImpl;
import com.dorvolio.live.client.impl.HttpClientConfigurationImpl;
import com.dorvolio.live.client.impl.HttpClientProvider;
import com.dorvolio.live.client.impl.LiveChessClientImpl;
import com.dorvolio.live.client.impl.UserImpl;
import com.dorvolio.live.util.GameTimeConfig;
import com.dorvolio.live.util.GameType;

public class LiveChessClientFacade {

	/* CLIENT CREATION */

	// HTTP CLIENT CONFIGURATION

	public static HttpClientConfiguration getDefaultHttpClientConfiguration() {
		// Returns HttpClientProvider's DEFAULT_CONFIGURATION field rather than building a new
		// object.
		return HttpClientProvider.DEFAULT_CONFIGURATION;
	}

	/**
	 * Keeps the default when its isShared already equals useShared, and otherwise builds a preset
	 * for the requested mode. For example, if the default is unshared and useShared is true, the
	 * result is a shared select-channel configuration with 5 * 1000 = 5000 connections per
	 * address, a 5000 ms idle timeout and a shared pool of up to 500 daemon threads.
	 */
	public static HttpClientConfiguration createHttpClientConfiguration(final boolean useShared) {
		HttpClientConfiguration rv = getDefaultHttpClientConfiguration();

		if (useShared != rv.isShared()) {
			if (useShared) {
				rv = createHttpClientConfiguration(
						true,
						HttpClientConfiguration.ConnectorType.CONNECTOR_SELECT_CHANNEL,
						5 * 1000,
						5000L,
						true,
						500,
						true);
			} else {
				// The unshared preset uses a socket connector, 5 connections per address, the same
				// 5000 ms idle timeout and an unshared pool of at most 50 daemon threads.
				rv = createHttpClientConfiguration(
						false,
						HttpClientConfiguration.ConnectorType.CONNECTOR_SOCKET,
						5,
						5000L,
						false,
						50,
						true);
			}
		}

		return rv;
	}

	/**
	 * Passes every setting unchanged to HttpClientConfigurationImpl in the same order; this method
	 * checks none of the values.
	 */
	public static HttpClientConfiguration createHttpClientConfiguration(final boolean isShared,
	                                                                    final HttpClientConfiguration.ConnectorType connectorType,
	                                                                    final int maxConnectionsPerAddress,
	                                                                    final long timeoutIdleMs,
	                                                                    final boolean threadPoolShared,
	                                                                    final int threadPoolMaxThreads,
	                                                                    final boolean threadPoolDaemon) {
		return new HttpClientConfigurationImpl(isShared, connectorType, maxConnectionsPerAddress, timeoutIdleMs,
				threadPoolShared, threadPoolMaxThreads, threadPoolDaemon);
	}

	// LiveChessClient

	public static LiveChessClient createClient(final String host) {
		// Each createClient overload passes its arguments unchanged to the LiveChessClientImpl
		// constructor with the same parameter list.
		return new LiveChessClientImpl(host);
	}

	public static LiveChessClient createClient(final String host, final int port) {
		return new LiveChessClientImpl(host, port);
	}

	public static LiveChessClient createClient(final String host, final int port, final String uri) {
		return new LiveChessClientImpl(host, port, uri);
	}

	/**
	 * Two strings select this overload, which reads the first string as an auth URL and the second
	 * as the HTTP host, not as a host and a URI. Supplying a URI also requires a port, through the
	 * three-argument host overload.
	 */
	public static LiveChessClient createClient(final String authUrl, final String httpHost) {
		return new LiveChessClientImpl(authUrl, httpHost);
	}

	public static LiveChessClient createClient(String authUrl, final String httpHost, int port) {
		return new LiveChessClientImpl(authUrl, httpHost, port);
	}

	public static LiveChessClient createClient(String authUrl, final String httpHost, int port, final String uri) {
		return new LiveChessClientImpl(authUrl, httpHost, port, uri);
	}

	/* USERS */

	public static User createUser(final String username) {
		return new UserImpl(username);
	}

	/* CHALLENGES */

	public static Challenge createSimpleSeek(final User from) {
		// A seek has only a sender; createSimpleChallenge adds the username it is addressed to.
		return new ChallengeImpl(from);
	}

	public static Challenge createSimpleChallenge(final User from, final String to) {
		return new ChallengeImpl(from, to);
	}

	public static Challenge createCustomSeekOrChallenge(final User from,
	                                                    final String to,
	                                                    final GameType gameType,
	                                                    final PieceColor pieceColor,
	                                                    final Boolean rated,
	                                                    final GameTimeConfig gameTimeConfig,
	                                                    final Integer minMembershipLevel,
	                                                    final Integer minRating,
	                                                    final Integer maxRating) {
		// Passes all nine arguments to ChallengeImpl in their declared order.
		return new ChallengeImpl(from, to, gameType, pieceColor, rated, gameTimeConfig, minMembershipLevel, minRating, maxRating);
	}

	/* EXAMINE BOARDS */

	public static ExamineBoard createExamineBoard(String title, User owner, Boolean isPrivate, Boolean presented, Integer requiredMembershipLevel) {
		// Passes null as the first ExamineBoardImpl argument, ahead of the title, owner and
		// settings.
		return new ExamineBoardImpl(null, title, owner, isPrivate, presented, requiredMembershipLevel);
	}

}
