/*
 * A plain stand-in of the game's server, for the library's tests and example; not the real server.
 * It speaks the Bayeux protocol the library expects (CometD 2.4 on Jetty 7.6) on 127.0.0.1, signs in
 * the users of stubs/users.txt (with the public events of events.txt beside it), and keeps and relays what clients tell it. It has no chess rules:
 * the clients validate moves.
 */
package com.dorvolio.live.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.BayeuxServerImpl;
import org.cometd.server.CometdServlet;
import org.cometd.server.DefaultSecurityPolicy;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StandInServer {

    public static final int DEFAULT_PORT = 8089;
    static final String USERNAME = "username";

    /** A request handler, by the request's "tid". */
    interface Request {
        void handle(ServerSession from, String me, Map<String, Object> data);
    }

    /** A part of the server: its requests, and what it does on joins, subscriptions and departures. */
    abstract static class Service {
        final StandInServer server;

        Service(StandInServer server) {
            this.server = server;
        }

        void joined(ServerSession session, String me, String channel) {
        }

        void subscribed(ServerSession session, String me, String channel) {
        }

        void unsubscribed(ServerSession session, String me, String channel) {
        }

        void left(String me) {
        }
    }

    /** A user of the users file, with what the server keeps for it between sessions. */
    static class Account {
        final String name;
        final String password;
        final Map<String, Object> flags = new HashMap<String, Object>();
        Map<String, Object> settings;
        final Set<String> blocked = new TreeSet<String>();
        final Set<String> friends = new TreeSet<String>();

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, String> keys = new HashMap<String, String>();
    final Set<String> kicked = new TreeSet<String>();
    /** Messages nothing answers (idle notices, client errors, saved settings, blocks), kept for a look. */
    final List<Map<String, Object>> recorded = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    final Map<String, Request> requests = new HashMap<String, Request>();
    final List<Service> services = new ArrayList<Service>();
    private final AtomicLong ids = new AtomicLong(100);
    private final ThreadLocal<String> refusal = new ThreadLocal<String>();
    private final int port;
    private Server jetty;
    BayeuxServerImpl bayeux;
    /** The server's own session, the sender of what it delivers. */
    private LocalSession local;

    final Games games;
    final Chats chats;
    final Boards boards;
    final Tournaments tournaments;
    final Users users;

    public StandInServer(int port, String usersFile) throws IOException {
        this.port = port;
        BufferedReader in = new BufferedReader(new FileReader(usersFile));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words.length < 2 || words[0].startsWith("#")) {
                    continue;
                }
                Account account = new Account(words[0], words[1]);
                for (String word : Arrays.asList(words).subList(2, words.length)) {
                    String[] kv = word.split("=");
                    account.flags.put(kv[0], kv.length > 1 ? (Object) Long.valueOf(kv[1]) : Boolean.TRUE);
                }
                accounts.put(account.name, account);
            }
        } finally {
            in.close();
        }
        users = new Users(this, new File(new File(usersFile).getAbsoluteFile().getParentFile(), "events.txt").getPath());
        games = new Games(this);
        chats = new Chats(this);
        boards = new Boards(this);
        tournaments = new Tournaments(this);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StandInServer(port, args.length > 1 ? args[1] : "stubs/users.txt").start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + ", sign-in at /login?u=%s&p=%s");
    }

    public void start() throws Exception {
        jetty = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(jetty, "/");
        ServletHolder cometd = new ServletHolder(new CometdServlet());
        cometd.setInitOrder(1);
        // Deliveries go out only with the replies to the long polls, one at a time, so a client
        // handles them in the order they were sent, never split between concurrent replies.
        cometd.setInitParameter("metaConnectDeliverOnly", "true");
        context.addServlet(cometd, "/*");
        context.addServlet(new ServletHolder(new LoginServlet()), "/login");
        context.addServlet(new ServletHolder(new PingServlet()), "/ping/*");
        jetty.start();
        bayeux = (BayeuxServerImpl) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        local = bayeux.newLocalSession("standin");
        local.handshake();
        bayeux.setSecurityPolicy(new SignInPolicy());
        bayeux.addExtension(new Router());
        bayeux.addListener(new Subscriptions());
        bayeux.addListener(new Sessions());
    }

    public void stop() throws Exception {
        tournaments.timer.cancel();
        jetty.stop();
    }

    /** Whether a session of the user is open. */
    public synchronized boolean isOnline(String username) {
        return !sessionsOf(username).isEmpty();
    }

    /** The fire-and-forget messages received so far. */
    public List<Map<String, Object>> getRecorded() {
        return new ArrayList<Map<String, Object>>(recorded);
    }

    /** Answers a sign-in: "Success+a:b:c:key" for a listed user and password. */
    private class LoginServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Account account = accounts.get(request.getParameter("u"));
            response.setContentType("text/plain");
            if (account != null && account.password.equals(request.getParameter("p"))) {
                String key = UUID.randomUUID().toString();
                synchronized (StandInServer.this) {
                    keys.put(key, account.name);
                }
                response.getWriter().print("Success+standin:session:" + account.name + ":" + key);
            } else {
                response.getWriter().print("Error+Wrong username or password");
            }
        }
    }

    /** Answers 200 at /ping and 404 below it. */
    private static class PingServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (request.getPathInfo() == null || "/".equals(request.getPathInfo())) {
                response.getWriter().print("pong");
            } else {
                response.sendError(404);
            }
        }
    }

    /** Lets a session in only with a key the sign-in issued, and not for a kicked user; a private chat takes only its members. */
    private class SignInPolicy extends DefaultSecurityPolicy {
        @Override
        public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
            synchronized (StandInServer.this) {
                String name = keys.get(bayeux.getContext().getCookie("PHPSESSID"));
                if (name == null || kicked.contains(name)) {
                    refusal.set(name == null ? "401::ACCOUNT_FAILED" : "403::USER_KICKED");
                    return false;
                }
                session.setAttribute(USERNAME, name);
                Map features = (Map) message.get("clientFeatures");
                session.setAttribute("protocol", features != null ? features.get("protocolversion") : null);
                return true;
            }
        }

        @Override
        public boolean canSubscribe(BayeuxServer server, ServerSession session, ServerChannel channel, ServerMessage message) {
            synchronized (StandInServer.this) {
                return super.canSubscribe(server, session, channel, message)
                        && chats.canSubscribe((String) session.getAttribute(USERNAME), channel.getId());
            }
        }
    }

    /** Routes requests and joins to the services, and names the reason of a refused handshake. */
    private class Router implements BayeuxServer.Extension {
        public boolean rcv(ServerSession from, ServerMessage.Mutable message) {
            Object data = message.getData();
            String me = from != null ? (String) from.getAttribute(USERNAME) : null;
            if (me == null || !(data instanceof Map)) {
                return true;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) data;
            synchronized (StandInServer.this) {
                try {
                    route(from, me, message.getChannel(), map);
                } catch (RuntimeException x) {
                    x.printStackTrace();
                }
            }
            return true;
        }

        private void route(ServerSession from, String me, String channel, Map<String, Object> map) {
            if (Boolean.TRUE.equals(map.get("join"))) {
                from.setAttribute(channel, Boolean.TRUE);
                for (Service service : services) {
                    service.joined(from, me, channel);
                }
            } else if (map.get("tid") != null) {
                Request request = requests.get(map.get("tid"));
                if (request != null) {
                    request.handle(from, me, map);
                } else {
                    recorded.add(map);
                }
            }
        }

        public boolean rcvMeta(ServerSession from, ServerMessage.Mutable message) {
            return true;
        }

        public boolean send(ServerSession from, ServerSession to, ServerMessage.Mutable message) {
            return true;
        }

        public boolean sendMeta(ServerSession to, ServerMessage.Mutable message) {
            if (Channel.META_HANDSHAKE.equals(message.getChannel()) && !message.isSuccessful() && refusal.get() != null) {
                message.put(ServerMessage.ERROR_FIELD, refusal.get());
                refusal.remove();
            }
            return true;
        }
    }

    private class Subscriptions implements BayeuxServer.SubscriptionListener {
        public void subscribed(ServerSession session, ServerChannel channel) {
            String me = (String) session.getAttribute(USERNAME);
            if (me != null) {
                synchronized (StandInServer.this) {
                    for (Service service : services) {
                        service.subscribed(session, me, channel.getId());
                    }
                }
            }
        }

        public void unsubscribed(ServerSession session, ServerChannel channel) {
            String me = (String) session.getAttribute(USERNAME);
            if (me != null) {
                synchronized (StandInServer.this) {
                    for (Service service : services) {
                        service.unsubscribed(session, me, channel.getId());
                    }
                }
            }
        }
    }

    private class Sessions implements BayeuxServer.SessionListener {
        public void sessionAdded(ServerSession session) {
        }

        public void sessionRemoved(ServerSession session, boolean timedOut) {
            String me = (String) session.getAttribute(USERNAME);
            if (me != null) {
                synchronized (StandInServer.this) {
                    if (sessionsOf(me).isEmpty()) {
                        for (Service service : services) {
                            service.left(me);
                        }
                    }
                }
            }
        }
    }

    // Helpers for the services.

    void on(String tid, Request request) {
        requests.put(tid, request);
    }

    long nextId() {
        return ids.incrementAndGet();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> rv = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            rv.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return rv;
    }

    /** The user map of a user, as the library parses it. */
    Map<String, Object> user(String name) {
        Map<String, Object> rv = map("uid", name, "status", isOnline(name) ? "online" : "offline");
        Account account = accounts.get(name);
        if (account != null) {
            rv.putAll(account.flags);
        }
        return rv;
    }

    /** The user's rating for the rating class (such as "blitz"), or null where the users file gives none. */
    Long rating(String name, String ratingClass) {
        Account account = accounts.get(name);
        return account != null ? (Long) account.flags.get(ratingClass) : null;
    }

    /** The user's rating for the rating class, 0 where the users file gives none, for ordering. */
    long ratingToSort(String name, String ratingClass) {
        Long rating = rating(name, ratingClass);
        return rating != null ? rating : 0L;
    }

    List<ServerSession> sessionsOf(String username) {
        List<ServerSession> rv = new ArrayList<ServerSession>();
        for (ServerSession session : bayeux.getSessions()) {
            if (username.equals(session.getAttribute(USERNAME)) && session.isHandshook()) {
                rv.add(session);
            }
        }
        return rv;
    }

    /** Users with an open session, by name. */
    public synchronized Set<String> online() {
        Set<String> rv = new TreeSet<String>();
        for (ServerSession session : bayeux.getSessions()) {
            if (session.getAttribute(USERNAME) != null && session.isHandshook()) {
                rv.add((String) session.getAttribute(USERNAME));
            }
        }
        return rv;
    }

    void send(ServerSession session, String channel, Map<String, Object> data) {
        session.deliver(local, channel, data, null);
    }

    void send(String username, String channel, Map<String, Object> data) {
        for (ServerSession session : sessionsOf(username)) {
            send(session, channel, data);
        }
    }

    /** Sends to every subscriber of the channel. */
    void broadcast(String channel, Map<String, Object> data) {
        ServerChannel serverChannel = bayeux.getChannel(channel);
        if (serverChannel != null) {
            for (ServerSession session : serverChannel.getSubscribers()) {
                send(session, channel, data);
            }
        }
    }

    /** Sends to every session that joined the service channel. */
    void sendToJoined(String channel, Map<String, Object> data) {
        for (ServerSession session : bayeux.getSessions()) {
            if (session.getAttribute(channel) != null && session.isHandshook()) {
                send(session, channel, data);
            }
        }
    }

    /** Sends to the subscribers of every channel whose id matches, on that channel. */
    void broadcastMatching(String regex, Map<String, Object> data) {
        for (ServerChannel channel : bayeux.getChannels()) {
            if (channel.getId().matches(regex)) {
                broadcast(channel.getId(), data);
            }
        }
    }

    /** Names of the users subscribed to the channel. */
    public synchronized Set<String> subscribers(String channel) {
        Set<String> rv = new LinkedHashSet<String>();
        ServerChannel serverChannel = bayeux.getChannel(channel);
        if (serverChannel != null) {
            for (ServerSession session : serverChannel.getSubscribers()) {
                rv.add((String) session.getAttribute(USERNAME));
            }
        }
        return rv;
    }

    /** The page (from 0, twenty a page) of a page channel such as /user-b/p2. */
    static <T> List<T> page(List<T> all, String channel) {
        int page = Integer.parseInt(channel.substring(channel.lastIndexOf("/p") + 2));
        return all.subList(Math.min(all.size(), page * 20), Math.min(all.size(), page * 20 + 20));
    }
}
