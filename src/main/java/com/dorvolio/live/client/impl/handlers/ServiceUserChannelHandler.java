/*
 * Routes events from a per-user service channel to listeners on the SystemUserImpl.
 * initEventHandlers extends the parent's event-name-to-handler map with handlers for connection
 * setup, reentry, version and lag info, four admin message types, friend events and follow events.
 * Each handler reads fields from the event's data map, parses users through ParseUtils, and calls
 * the matching listener only when that listener is non-null. The user-state handler locks the user
 * while it updates it, and Kick and Ban messages log the user out before the connection listener
 * hears of it.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.LiveChessClient;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.ServerStatsImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;
import com.dorvolio.live.client.impl.UserSettingsImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceUserChannelHandler
        extends GenericMultiEventChannelHandler {
    /**
     * Event names used as keys in the handler map; admin message types are keyed by their enum's
     * toString instead of a constant here.
     */
    protected static final String EVENT_USER = "User";
    protected static final String EVENT_REENTER = "Reenter";
    protected static final String EVENT_VERSION_INFO = "VersionInfo";
    protected static final String EVENT_LAG_INFO = "LagInfo";

    protected static final String EVENT_FRIEND_STATUS = "FriendStatus";
    protected static final String EVENT_REQUEST_FRIEND = "RequestFriend";
    protected static final String EVENT_DELETE_FRIEND = "DeleteFriend";
    protected static final String EVENT_ACCEPT_FRIEND_REQUEST = "AcceptFriendRequest";
    protected static final String EVENT_DECLINE_FRIEND_REQUEST = "DeclineFriendRequest";
    protected static final String EVENT_FOLLOW = "Follow";
    protected static final String EVENT_UNFOLLOW = "Unfollow";
    protected static final String EVENT_FOLLOWED_USER_LIST = "FollowedUserList";

    protected static class UserEventHandler
            implements EventHandler {
        @Override
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            // Holding the user's monitor makes the update and the connection-established
            // notification one step for any other code that locks the same SystemUserImpl, so it
            // never sees the new user data without the settings and stats that go with it.
            synchronized (user) {
                // The "user" entry carries the user's own record and is merged into the existing
                // object rather than replacing it.
                Object userData = data.get("user");
                user.update(ParseUtils.parseUser(userData));
                // Settings and server stats are parsed from the whole data map, not the "user"
                // entry, and are given the already updated user.
                UserSettingsImpl userSettings = ParseUtils.parseUserSettings(data, user);
                ServerStatsImpl serverStats = ParseUtils.parseServerStats(data, user);
                user.notifyOnConnectionEstablished(userSettings, serverStats);
            }
        }
    }

    protected static class VersionInfoEventHandler
            implements EventHandler {
        @Override
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            Object jsClientVersion = data.get("js");
            Object protocolVersion = data.get("protocol");

            if (Constants.LOG.isInfoEnabled()) {
                Constants.LOG.info("VersionInfo received: jsClientVersion=" + jsClientVersion +
                        ", serverProtocolVersion=" + protocolVersion +
                        ", clientProtocolVersion=" + Constants.VERSION_INFO_PROTOCOL_VERSION);
            }
            // The constant is on the left, so a missing "protocol" entry compares as a mismatch
            // instead of throwing, and null is then passed to the notification.
            if (!Constants.VERSION_INFO_PROTOCOL_VERSION.equals(protocolVersion)) {
                user.notifyOnObsoleteProtocolVersion((String) protocolVersion);
            }
        }
    }

    protected static class LagInfoEventHandler
            implements EventHandler {
        @Override
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            // The "user" entry here names the user the lag refers to, which is not necessarily the
            // logged-in user.
            UserImpl targetUser = ParseUtils.parseUser(data.get("user"));
            // A missing "lagms" entry yields a null lag that is passed on unchanged.
            Long lag = (Long) data.get("lagms");
            if (user.getConnectionListener() != null) {
                user.getConnectionListener().onLagInfoReceived(targetUser, lag);
            }
        }
    }

    protected static class UserAdminMessageHandler
            extends PublicAdminChannelHandler.AdminMessageHandler {
        public UserAdminMessageHandler(LiveChessClient.AdminMessageType messageType) {
            super(messageType);
        }

        @Override
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            // Parsed once before branching so both the kick/ban path and the listener path use the
            // same sender, target, reason, text and period.
            ParseUtils.AdminMessage m = ParseUtils.parseAdminMessage(data, messageType);
            // Kick and Ban end the session; of the types registered below, Warn and Mute take the
            // other branch.
            if (messageType == LiveChessClient.AdminMessageType.Kick
                    || messageType == LiveChessClient.AdminMessageType.Ban) {
                if (messageType == LiveChessClient.AdminMessageType.Ban) {
                    Constants.LOG.warn("User " + user.getUsername() + " has been banned, forcing him/her log-out...");
                } else {
                    Constants.LOG.warn("User " + user.getUsername() + " has been kicked...");
                }
                // logout runs first, so onKicked is called after the session has been closed, and
                // it still runs when no connection listener is set.
                user.logout();
                if (user.getConnectionListener() != null) {
                    user.getConnectionListener().onKicked(m.getTarget(), m.getReason(), m.getTxt(), m.getPeriod());
                }
            } else {
                // Warn and Mute only inform the admin event listener and leave the session open.
                if (user.getAdminEventListener() != null) {
                    user.getAdminEventListener().onAdminMessageReceived(m.getSender(), m.getTarget(),
                            messageType, m.getReason(), m.getTxt(), m.getPeriod());
                }
            }
        }
    }

    protected static class ReenterEventHandler
            extends GenericEventHandler {
        @Override
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            // No fields of the data map are read; the event itself is the whole message.
            user.notifyOnOtherClientEntered();
        }
    }

    protected static class FriendStatusEventHandler
            extends GenericEventHandler {
        @Override
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            // The friend's status is carried inside the parsed user passed to the listener.
            UserImpl friend = ParseUtils.parseUser(data.get("friend"));
            if (user.getFriendStatusListener() != null) {
                user.getFriendStatusListener().onFriendStatusReceived(friend);
            }
        }
    }

    protected static class RequestFriendEventHandler
            extends GenericEventHandler {
        @Override
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            // The four friend-request handlers below share this shape: parse "from" and "to", drop
            // the event if either is null, then notify the friend status listener.
            UserImpl from = ParseUtils.parseUser(data.get("from"));
            UserImpl to = ParseUtils.parseUser(data.get("to"));
            if (from == null || to == null) {
                return; // to and from are required
            }
            if (user.getFriendStatusListener() != null) {
                user.getFriendStatusListener().onFriendRequested(from, to);
            }
        }
    }

    protected static class DeleteFriendEventHandler
            extends GenericEventHandler {
        @Override
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            UserImpl from = ParseUtils.parseUser(data.get("from"));
            UserImpl to = ParseUtils.parseUser(data.get("to"));
            if (from == null || to == null) {
                return; // to and from are required
            }
            if (user.getFriendStatusListener() != null) {
                user.getFriendStatusListener().onFriendDeleted(from, to);
            }
        }
    }

    protected static class AcceptFriendRequestEventHandler
            extends GenericEventHandler {
        @Override
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            UserImpl from = ParseUtils.parseUser(data.get("from"));
            UserImpl to = ParseUtils.parseUser(data.get("to"));
            if (from == null || to == null) {
                return; // to and from are required
            }
            if (user.getFriendStatusListener() != null) {
                user.getFriendStatusListener().onFriendRequestAccepted(from, to);
            }
        }
    }

    protected static class DeclineFriendRequestEventHandler
            extends GenericEventHandler {
        @Override
        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            UserImpl from = ParseUtils.parseUser(data.get("from"));
            UserImpl to = ParseUtils.parseUser(data.get("to"));
            if (from == null || to == null) {
                return; // to and from are required
            }
            if (user.getFriendStatusListener() != null) {
                user.getFriendStatusListener().onFriendRequestDeclined(from, to);
            }
        }
    }

    protected static class FollowEventHandler
            implements EventHandler {
        @Override
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            // The listener is checked first, so the data map is not read at all when nobody
            // listens.
            if (user.getFollowListener() != null) {
                String to = (String) data.get("to");
                // success is passed as a Boolean object and is null when the entry is absent.
                Boolean success = (Boolean) data.get("success");
                user.getFollowListener().onFollowConfirmed(to, success);
            }
        }
    }

    protected static class UnfollowEventHandler
            implements EventHandler {
        @Override
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            if (user.getFollowListener() != null) {
                String to = (String) data.get("to");
                // Same reading of "to" and "success" as the follow handler, reported through the
                // unfollow callback.
                Boolean success = (Boolean) data.get("success");
                user.getFollowListener().onUnfollowConfirmed(to, success);
            }
        }
    }

    protected static class FollowedUserListHandler
            implements EventHandler {
        @Override
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            if (user.getFollowListener() != null) {
                // The users entry is expected as an Object array; each element is parsed on its
                // own and added in array order.
                Object[] users = (Object[]) data.get("users");
                List<User> userList = new LinkedList<User>();
                for (Object o : users) {
                    userList.add(ParseUtils.parseUser(o));
                }

                user.getFollowListener().onFollowedUserListReceived(userList);
            }
        }
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        // Starting from the parent's map keeps its handlers; any key reused below replaces the
        // parent's entry.
        Map<String, EventHandler> rv = super.initEventHandlers();
        rv.put(EVENT_USER, new UserEventHandler());
        rv.put(EVENT_REENTER, new ReenterEventHandler());
        rv.put(EVENT_VERSION_INFO, new VersionInfoEventHandler());
        rv.put(EVENT_LAG_INFO, new LagInfoEventHandler());

        // One handler class serves all four admin types because each instance stores its type,
        // which is also the map key via toString.
        rv.put(LiveChessClient.AdminMessageType.Warn.toString(),
                new UserAdminMessageHandler(LiveChessClient.AdminMessageType.Warn));
        rv.put(LiveChessClient.AdminMessageType.Mute.toString(),
                new UserAdminMessageHandler(LiveChessClient.AdminMessageType.Mute));
        rv.put(LiveChessClient.AdminMessageType.Kick.toString(),
                new UserAdminMessageHandler(LiveChessClient.AdminMessageType.Kick));
        rv.put(LiveChessClient.AdminMessageType.Ban.toString(),
                new UserAdminMessageHandler(LiveChessClient.AdminMessageType.Ban));

        // Friend events carry "from" and "to" users, except status, which carries a single
        // "friend".
        rv.put(EVENT_FRIEND_STATUS, new FriendStatusEventHandler());
        rv.put(EVENT_REQUEST_FRIEND, new RequestFriendEventHandler());
        rv.put(EVENT_DELETE_FRIEND, new DeleteFriendEventHandler());
        rv.put(EVENT_ACCEPT_FRIEND_REQUEST, new AcceptFriendRequestEventHandler());
        rv.put(EVENT_DECLINE_FRIEND_REQUEST, new DeclineFriendRequestEventHandler());

        // Follow and unfollow results and the followed-user list all go to the follow listener.
        rv.put(EVENT_FOLLOW, new FollowEventHandler());
        rv.put(EVENT_UNFOLLOW, new UnfollowEventHandler());
        rv.put(EVENT_FOLLOWED_USER_LIST, new FollowedUserListHandler());
        return rv;
    }
}
