package com.dorvolio.live.client;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.dorvolio.live.standin.StandInServer;

/**
 * Starts the stand-in server for a test class and connects clients to it as a caller would.
 */
public abstract class StandInTest {

    protected static StandInServer server;
    protected static int port;
    private final List<LiveChessClient> clients = new ArrayList<LiveChessClient>();

    @BeforeClass
    public static void startServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        server = new StandInServer(port, "stubs/users.txt");
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void disconnectClients() throws InterruptedException {
        for (LiveChessClient client : clients) {
            client.disconnect();
        }
        for (int i = 0; i < 50 && !server.online().isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    protected static String authUrl() {
        return "http://127.0.0.1:" + port + "/login?u=%s&p=%s";
    }

    protected LiveChessClient client(ClientFeature... features) {
        LiveChessClient client = LiveChessClientFacade.createClient(authUrl(), "127.0.0.1", port, "");
        for (ClientFeature feature : features) {
            client.setSupportedClientFeature(feature, true);
        }
        clients.add(client);
        return client;
    }

    /** Connects the user (password "name-pw") and waits until the connection is established. */
    protected LiveChessClient connect(String username, Recorder recorder, ClientFeature... features) throws InterruptedException {
        LiveChessClient client = client(features);
        client.connect(username, username + "-pw", recorder.of(ConnectionListener.class));
        recorder.await("onConnectionEstablished");
        return client;
    }
}
