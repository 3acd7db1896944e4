/*
 * Covers connecting to the local server: with a password, with a key issued by the auth URL, the
 * failure details for a bad password, an unreachable auth URL and an unissued key, the end of the
 * session on disconnect, and setting the HTTP client configuration. Each test records
 * ConnectionListener calls on its own recorder.
 */
package com.dorvolio.live.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.eclipse.jetty.client.HttpClient;
import org.junit.Test;

public class ConnectionTest extends StandInTest {

    /**
     * JUnit 4 makes a new instance for each test method, so every test starts with an empty
     * recorder.
     */
    private final Recorder recorder = new Recorder();

    @Test
    public void connectsWithPassword() throws Exception {
        LiveChessClient client = client();
        client.connect("alice", "alice-pw", recorder.of(ConnectionListener.class));
        Object[] established = recorder.await("onConnectionEstablished");
        assertEquals("alice", ((User) established[1]).getUsername());
        assertEquals(Long.valueOf(10), ((User) established[1]).getMembershipLevel());
        assertEquals("classic", ((UserSettings) established[2]).getPieceStyle());
        assertNotNull(((ServerStats) established[3]).getUsersCount());
        assertTrue(server.isOnline("alice"));
        // A second connection as alice is reported to the first one as another client entering.
        connect("alice", new Recorder());
        assertEquals("alice", ((User) recorder.await("onOtherClientEntered")[1]).getUsername());
    }

    @Test
    public void connectsWithIssuedKey() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new URL(String.format(authUrl(), "bob", "bob-pw")).openStream()));
        // The key is field 3 of the first response line when split on ':'.
        String key = in.readLine().split(":")[3];
        in.close();
        LiveChessClient client = LiveChessClientFacade.createClient("127.0.0.1", port);
        // Kept in clients with the test's other clients, since it is created here with the facade.
        clients.add(client);
        client.connect(key, recorder.of(ConnectionListener.class));
        assertEquals("bob", ((User) recorder.await("onConnectionEstablished")[1]).getUsername());
    }

    @Test
    public void reportsFailures() throws Exception {
        client().connect("alice", "wrong", recorder.of(ConnectionListener.class));
        assertEquals(FailureDetails.PASSWORD_FAILED, recorder.await("onConnectionFailure")[3]);
        // Nothing is expected to listen on port 1, so fetching the auth URL fails.
        LiveChessClient unreachable = LiveChessClientFacade.createClient("http://127.0.0.1:1/login?u=%s&p=%s", "127.0.0.1", port);
        unreachable.connect("alice", "alice-pw", recorder.of(ConnectionListener.class));
        assertEquals(FailureDetails.AUTH_URL_FAILED, recorder.await("onConnectionFailure")[3]);
        // An empty third argument is given and the key is not issued, which yields ACCOUNT_FAILED.
        LiveChessClient refused = LiveChessClientFacade.createClient("127.0.0.1", port, "");
        refused.connect("not-issued", recorder.of(ConnectionListener.class));
        assertEquals(FailureDetails.ACCOUNT_FAILED, recorder.await("onConnectionFailure")[3]);
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        LiveChessClient client = connect("carol", recorder);
        assertTrue(server.isOnline("carol"));
        client.disconnect();
        // The server may end the session only after disconnect returns, so this polls up to 50
        // times at 100 ms, about 5 seconds.
        for (int i = 0; i < 50 && server.isOnline("carol"); i++) {
            Thread.sleep(100);
        }
        assertFalse(server.isOnline("carol"));
    }

    @Test
    public void usesTheHttpClientConfiguration() throws Exception {
        HttpClientConfiguration unshared = LiveChessClientFacade.createHttpClientConfiguration(false);
        assertEquals(HttpClientConfiguration.ConnectorType.CONNECTOR_SOCKET, unshared.getConnectorType());
        LiveChessClient client = client();
        // The returned Jetty HttpClient uses the configured socket connector, and connecting
        // through it still succeeds.
        HttpClient httpClient = client.setHttpClientConfiguration(unshared);
        assertEquals(HttpClient.CONNECTOR_SOCKET, httpClient.getConnectorType());
        client.connect("alice", "alice-pw", recorder.of(ConnectionListener.class));
        recorder.await("onConnectionEstablished");
    }
}
