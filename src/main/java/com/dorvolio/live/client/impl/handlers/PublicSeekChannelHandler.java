/*
 * Handles the public seek channel and splits open seeks into ones the user may see and hidden
 * ones. List, add and remove events pass parsed challenges through isSeekHidden. Visible seeks go
 * to the seek list listener, and hidden ones go to the user's hidden-seek notifications. On
 * removal the user's hidden-seek list is asked first, and the listener is told only when that call
 * returns null. isHandlingPossible requires a seek list listener before any event is dispatched.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.Challenge;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.impl.ChallengeImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.util.GameRatingClass;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class PublicSeekChannelHandler extends GenericListChannelHandler {
    protected static final String EVENT_SEEK_LIST = "ChallengeList";
    protected static final String EVENT_SEEK_ADDED = "Challenge";
    protected static final String EVENT_SEEK_REMOVED  = "ChallengeRemove";

    protected class SeekListEventHandler extends GenericListEventHandler<Challenge> {
        @Override
        public void handleEvent(String channelId,
                                SystemUserImpl user,
                                Map data,
                                String eventId) throws HandlerException {
            // Passes the "challenges" key to the inherited list parsing; a null result means
            // nothing is forwarded.
            Map<String, Challenge> seekMap = doHandleEvent(channelId, user, data, EVENT_SEEK_LIST, "challenges");
            // The total is optional; the listener gets null when it is absent.
            Long total = (Long)data.get("total");
            if (seekMap != null) {
                Collection<Challenge> seeks = new LinkedList<Challenge>();
                // Hidden seeks are keyed by numeric id and sent in one batch, and only when at
                // least one exists.
                Map<Long, Challenge> monitorSeeks = new HashMap<Long, Challenge>();
                for (Challenge seek : seekMap.values()) {
                    if (!isSeekHidden(user, seek)) {
                        seeks.add(seek);
                    } else {
                        monitorSeeks.put(seek.getId(), seek);
                    }
                }
                if (!monitorSeeks.isEmpty()) {
                    user.notifyHiddenSeekListReceived(monitorSeeks);
                }

                if (user.getSeekListListener() != null) {
                    user.getSeekListListener().onSeekListReceived(user.getSubscriptionIdFor(channelId), seeks,
						total != null ? total.intValue() : null);
                }
            }

        }

        @Override
        public Challenge createEntityFromObjectAndPutToMap(Map<String, Challenge> challengeMap,
                                                           Object entity,
                                                           SystemUserImpl user,
                                                           String errMsg) {
            // Delegates to the shared static method so that list and add events parse challenges
            // the same way.
            return doCreateEntityFromObjectAndPutToMap(challengeMap, entity, user, errMsg);
        }
    }

    protected class SeekAddedEventHandler extends GenericEventHandler {
        @Override
        public void doHandleEvent(String channelId,
                                  SystemUserImpl user,
                                  Map data,
                                  String eventId) throws HandlerException {
            Map challengeValue = (Map) data.get("challenge");
            if (challengeValue != null) {
                // A null map means the seek is only parsed and not stored.
                Challenge seek = doCreateEntityFromObjectAndPutToMap(null, challengeValue, user,
                    formatErrorMessage(channelId, EVENT_SEEK_ADDED));
                if (!isSeekHidden(user, seek)) {
                    if (user.getSeekListListener() != null) {
                        user.getSeekListListener().onSeekItemAdded(user.getSubscriptionIdFor(channelId), seek);
                    }
                } else {
                    user.notifyHiddenSeekAdded(seek);
                }
            } else {
                throw new HandlerException(formatErrorMessage(channelId, EVENT_SEEK_ADDED));
            }
        }
    }

    protected class SeekRemovedEventHandler extends GenericEventHandler {
        @Override
        public void doHandleEvent(String channelId,
                                  SystemUserImpl user,
                                  Map data,
                                  String eventId) throws HandlerException {
            Object challengeValue = data.get("challenge");
            // A missing challenge object and a missing id are both errors, and handleEvent wraps
            // them again with the event id.
            if (challengeValue != null && challengeValue instanceof Map) {
                Long idValue = (Long)((Map)challengeValue).get("id");
                if (idValue != null) {
                    // A non-null result means the id matched a hidden seek, so the listener is not
                    // told about the removal.
                    Challenge oldMonitorSeek = user.notifyHiddenSeekRemoved(idValue);
                    if (oldMonitorSeek == null) {
                        if (user.getSeekListListener() != null) {
                            user.getSeekListListener().onSeekItemRemoved(user.getSubscriptionIdFor(channelId), idValue);
                        }
                    }
                } else {
                    throw new HandlerException(formatErrorMessage(channelId, EVENT_SEEK_REMOVED));
                }
            } else {
                throw new HandlerException(formatErrorMessage(channelId, EVENT_SEEK_REMOVED));
            }
        }
    }

    @Override
    protected boolean isHandlingPossible(String channelId, SystemUserImpl user, Object data) {
        // Dispatch needs a seek list listener at the time of the message, on top of the base
        // checks.
        return super.isHandlingPossible(channelId, user, data) && user.getSeekListListener() != null;
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        Map<String, EventHandler> rv = super.initEventHandlers();
        rv.put(EVENT_SEEK_LIST, new SeekListEventHandler());
        rv.put(EVENT_SEEK_ADDED, new SeekAddedEventHandler());
        rv.put(EVENT_SEEK_REMOVED, new SeekRemovedEventHandler());
        return rv;
    }

    @Override
    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        return user.getSeekListListener();
    }

    protected static Challenge doCreateEntityFromObjectAndPutToMap(Map<String, Challenge> challengeMap,
                                                              Object theObject,
                                                              SystemUserImpl currentUser,
                                                              String errMsg) throws HandlerException {
        ChallengeImpl rv = ParseUtils.parseChallenge(theObject, currentUser);
        if (challengeMap != null) {
            // Challenges are keyed by their id as a string.
            challengeMap.put(rv.getId().toString(), rv);
        }
        return rv;
    }

    protected static boolean isSeekHidden(SystemUserImpl user, Challenge seek) {
        // The user's rating is read for the seek's own rating class.
        GameRatingClass grc = seek.getGameRatingClass();
        Integer userRating = user.getRatingFor(grc);
        Integer minRating = seek.getMinRating();
        Integer maxRating = seek.getMaxRating();
        // A seek is hidden when its creator is a monitor and the user is not, or when the user's
        // rating falls outside the seek's inclusive bounds, and a user with no rating is hidden
        // from any seek that sets a bound. For bounds 1200 to 1600, a rating of 1500 shows the
        // seek, while 1700 or no rating hides it; with both bounds null, only the monitor rule
        // applies.
        return (!user.isMonitor() && seek.getFrom().isMonitor()) ||
            (minRating != null && (userRating == null || userRating < minRating)) ||
            (maxRating != null && (userRating == null || userRating > maxRating));
    }
}
