/*
 * Handles examine-board events from service channels. Board lists and single boards are parsed and
 * passed to the current user, subject to the ExamineBoards client feature. Invitations,
 * cancellations and RSVPs go to the user's examine-board listener when one is set.
 * initEventHandlers adds these handlers to the parent's map.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.ClientFeature;
import com.dorvolio.live.client.ExamineBoard;
import com.dorvolio.live.client.ExamineBoardListener;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.ExamineBoardImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * <code>ServiceExamineChannelHandler</code> is responsible for handling a specific class of events/actions
 * arriving from Service channels.
 */
public class ServiceExamineChannelHandler extends GenericListChannelHandler {

    protected static final String EVENT_EXAMINE_BOARD_LIST = "ExamineBoardList";
    protected static final String EVENT_EXAMINE_BOARD = "ExamineBoard";
    protected static final String EVENT_CANCEL_EXAMINE_INVITE = "CancelExamineInvite";
    protected static final String EVENT_EXAMINE_RSVP = "ExamineRsvp";

    protected class ExamineBoardListEventHandler extends GenericListEventHandler<ExamineBoardImpl> {

        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            Map<String, ExamineBoardImpl> boardMap = doHandleEvent(channelId, user, data,
                    EVENT_EXAMINE_BOARD_LIST, "examineboards");

            // A null result from the parent's list handling means no board is passed on.
            if (boardMap != null) {
                // values() is a live view, so clearing it in filterExamineBoards also empties
                // boardMap.
                Collection<ExamineBoardImpl> examineBoards = boardMap.values();
                filterExamineBoards(examineBoards, user);

                for (ExamineBoard board : examineBoards) {
                    user.notifyExamineBoardReceived(board);
                }
            }
        }

        /**
         * Boards are keyed by their id as a string, so a repeated id replaces the earlier board.
         * Parse exceptions propagate without being wrapped.
         */
        public ExamineBoardImpl createEntityFromObjectAndPutToMap(Map<String, ExamineBoardImpl> examineBoardMap,
                Object entity, SystemUserImpl user, String errMsg) {
            ExamineBoardImpl board = ParseUtils.parseExamineBoard(entity, user);
            if (examineBoardMap != null) {
                examineBoardMap.put(board.getId().toString(), board);
            }
            return board;
        }
    }

    /**
     * Filtering is all-or-nothing: without ExamineBoards every board is dropped, otherwise the
     * collection is left unchanged.
     */
    private static void filterExamineBoards(Collection<ExamineBoardImpl> examineBoards, SystemUserImpl user) {
        Set<ClientFeature> features = user.getSupportedClientFeatures();
        if (features.contains(ClientFeature.ExamineBoards)) {
            return;
        }

        examineBoards.clear();
    }

    /**
     * The decision depends only on the feature set and ignores the board.
     */
    private static boolean isExamineBoardEnabled(ExamineBoardImpl examineBoard, SystemUserImpl user) {
        Set<ClientFeature> features = user.getSupportedClientFeatures();
        return features.contains(ClientFeature.ExamineBoards);
    }

    protected class ExamineBoardEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            // The cast throws if "examine" holds something other than a map.
            Map map = (Map) data.get("examine");

            ExamineBoardImpl board = ParseUtils.parseExamineBoard(map, user);

            ExamineBoardListener listener = user.getExamineBoardListener();

            // Invited boards go only to the invitation callback and are not passed to
            // notifyExamineBoardReceived. Started boards are passed to the user first and then
            // reported to the listener.
            if (isExamineBoardEnabled(board, user)) {
                if (board.isInvited()) {
                    if (listener != null) {
                        listener.onInvitedToExamineBoard(board);
                    }
                } else {
                    user.notifyExamineBoardReceived(board);

                    if (listener != null) {
                        listener.onExamineBoardStarted(board);
                    }
                }
            }
        }
    }

    protected class CancelExamineInviteEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            // The id is passed on as is, including null when it is absent.
            Long id = (Long) data.get("id");

            if (user.getExamineBoardListener() != null) {
                user.getExamineBoardListener().onInvitationToExamineBoardCancelled(id);
            }
        }
    }

    protected class ExamineRsvpEventHandler extends GenericEventHandler {

        public void doHandleEvent(String channelId, SystemUserImpl currentUser, Map data, String eventId)
                throws HandlerException {
            Long id = (Long) data.get("id");
            Boolean rsvp = (Boolean) data.get("rsvp");
            User user = ParseUtils.parseUser(data.get("user"));

            if (currentUser.getExamineBoardListener() != null) {
                // A missing rsvp counts as a rejection: null and false both reach
                // onInvitationToExamineBoardRejected.
                if (rsvp != null && rsvp) {
                    currentUser.getExamineBoardListener().onInvitationToExamineBoardAccepted(id, user);
                } else {
                    currentUser.getExamineBoardListener().onInvitationToExamineBoardRejected(id, user);
                }
            }
        }
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        Map<String, EventHandler> rv = super.initEventHandlers();

        // Each event name is mapped to a new handler instance.
        rv.put(EVENT_EXAMINE_BOARD_LIST, new ExamineBoardListEventHandler());
        rv.put(EVENT_EXAMINE_BOARD, new ExamineBoardEventHandler());
        rv.put(EVENT_CANCEL_EXAMINE_INVITE, new CancelExamineInviteEventHandler());
        rv.put(EVENT_EXAMINE_RSVP, new ExamineRsvpEventHandler());

        return rv;
    }

    /**
     * No pagination listener is supplied for examine-board lists.
     */
    @Override
    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        return null;
    }
}
