/*
 * Handles examine-board channel events by parsing boards and members from event maps, updating the
 * boards the current user holds, and notifying the user's board-list and board listeners.
 * List-level events (full list, item added, item removed) go to the board-list listener tagged
 * with the channel's subscription id. Board-level events (full board, state, member status, member
 * list) work on boards looked up by id on the user. updateExamineBoardMember is the step shared by
 * both member events: it moves a member between owner, student and observer according to the role
 * string, or removes a member who left.
 */
package com.dorvolio.live.client.impl.handlers;

import com.dorvolio.live.client.ExamineBoard;
import com.dorvolio.live.client.ExamineBoardMember;
import com.dorvolio.live.client.ExamineRole;
import com.dorvolio.live.client.PaginationInfoListener;
import com.dorvolio.live.client.User;
import com.dorvolio.live.client.impl.ExamineBoardImpl;
import com.dorvolio.live.client.impl.ExamineBoardMemberImpl;
import com.dorvolio.live.client.impl.SystemUserImpl;
import com.dorvolio.live.client.impl.UserImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExamineChannelHandler extends GenericListChannelHandler {

    protected static final String EVENT_EXAMINE_BOARD_LIST = "ExamineBoardList";
    protected static final String EVENT_EXAMINE_BOARD = "ExamineBoard";
    protected static final String EVENT_EXAMINE_BOARD_REMOVE = "ExamineBoardRemove";
    protected static final String EVENT_FULL_EXAMINE_BOARD = "FullExamineBoard";
    protected static final String EVENT_EXAMINE_BOARD_STATE = "ExamineBoardState";
    protected static final String EVENT_EXAMINE_MEMBER_STATUS = "ExamineMemberStatus";
    protected static final String EVENT_EXAMINE_MEMBERS = "ExamineMembers";

    protected class ExamineBoardListEventHandler extends GenericListEventHandler<ExamineBoard> {

        @Override
        public void handleEvent(String channelId, SystemUserImpl user, Map data, String eventId)
                throws HandlerException {
            final Map<String, ExamineBoard> boardMap = doHandleEvent(channelId, user, data, EVENT_EXAMINE_BOARD_LIST,
                    "examineboards");
            // total may be absent; null is then passed on rather than the map size.
            final Long total = (Long) data.get("total");

            // A null parsed map or a missing list listener routes the event to handleUnsupported
            // instead of dropping it.
            if (boardMap != null && user.getExamineBoardListListener() != null) {
                user.getExamineBoardListListener().onExamineBoardListReceived(user.getSubscriptionIdFor(channelId),
                        boardMap.values(), total != null ? total.intValue() : null);
            } else {
            	ExamineChannelHandler.this.handleUnsupported(channelId, user, data);
            }
        }

        @Override
        public ExamineBoard createEntityFromObjectAndPutToMap(Map<String, ExamineBoard> examineBoardMap, Object entity,
                SystemUserImpl user, String errMsg) {
            final ExamineBoardImpl board = ParseUtils.parseExamineBoard(entity, user);
            if (examineBoardMap != null) {
                // Boards are keyed by the string form of their id, so a later board with the same
                // id replaces an earlier one. With a null map, the parsed board is still returned.
                examineBoardMap.put(board.getId().toString(), board);
            }
            return board;
        }
    }

    protected class ExamineBoardAddedEventHandler extends GenericEventHandler {
        @Override
        protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
            final Map examine = (Map) data.get("examine");
            final ExamineBoardImpl board = ParseUtils.parseExamineBoard(examine, user);
            if (user.getExamineBoardListListener() != null) {
                // The subscription id tells the listener which list subscription the added board
                // belongs to.
                user.getExamineBoardListListener().onExamineBoardItemAdded(user.getSubscriptionIdFor(channelId), board);
            }
        }
    }

    protected class ExamineBoardRemovedEventHandler extends GenericEventHandler {
        @Override
        protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
            final Map examine = (Map) data.get("examine");
            // Only the id of the removed board is read, and it is passed on as a Long.
            final Long id = (Long) examine.get("id");
            if (user.getExamineBoardListListener() != null) {
                user.getExamineBoardListListener()
                        .onExamineBoardItemRemoved(user.getSubscriptionIdFor(channelId), id);
            }
        }
    }

    protected class FullExamineBoardEventHandler extends GenericEventHandler {
        @Override
        protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
            final ExamineBoardImpl board = ParseUtils.parseExamineBoard(data.get("examine"), user);
            // notifyExamineBoardEntered runs before the listener call, so the user object is
            // updated before listener code sees the board.
            user.notifyExamineBoardEntered(board);
            if (user.getExamineBoardListener() != null) {
                user.getExamineBoardListener().onFullExamineBoardReceived(board);
            }
        }
    }

    protected class ExamineBoardStateEventHandler extends GenericEventHandler {
        @Override
        protected void doHandleEvent(String channelId, SystemUserImpl user, Map data, String eventId) throws Exception {
            final ExamineBoardImpl board = ParseUtils.parseExamineBoard(data.get("examine"), user);
            // If the user already holds a board with this id, that board is updated in place and
            // the same object goes to the listener. Otherwise the freshly parsed board is passed.
            ExamineBoardImpl userBoard = user.getExamineBoardById(board.getId());
            if (userBoard != null) {
                userBoard.update(board);
            } else {
                userBoard = board;
            }
            if (user.getExamineBoardListener() != null) {
                user.getExamineBoardListener().onExamineBoardStateUpdated(userBoard);
            }
        }
    }

    protected class ExamineMemberStatusEventHandler extends GenericEventHandler {
        @Override
        protected void doHandleEvent(String channelId, SystemUserImpl currentUser, Map data, String eventId)
                throws Exception {
            final Map member = (Map) data.get("member");
            final Long id = (Long) member.get("id");
            final ExamineBoardImpl board = currentUser.getExamineBoardById(id);

            // Status events for boards the user does not hold are ignored.
            if (board != null) {
                final ExamineBoardMemberImpl boardMember = updateExamineBoardMember(board, member, currentUser);
                if (currentUser.getExamineBoardListener() != null) {
                    currentUser.getExamineBoardListener().onExamineMemberStatusUpdated(board, boardMember);
                }
            }
        }
    }

    protected class ExamineMembersEventHandler extends GenericEventHandler {
        @Override
        protected void doHandleEvent(String channelId, SystemUserImpl currentUser, Map data, String eventId)
                throws Exception {
            final Map examine = (Map) data.get("examine");
            final Long id = (Long) examine.get("id");
            final Object[] livemembers = (Object[]) examine.get("livemembers");
            final Long totalmemberscount = (Long) examine.get("totalmemberscount");
            final Boolean limited = (Boolean) examine.get("limited");
            final ExamineBoardImpl board = currentUser.getExamineBoardById(id);

            if (board != null) {
                // A missing total keeps the previous count, but a missing limited flag sets
                // limited to false.
                if (totalmemberscount != null) {
                    board.setTotalMembersCount(totalmemberscount);
                }
                board.setLimited(limited != null && limited.booleanValue());

                // Each listed member goes through the same role update as a single status event,
                // so the board's student and observer sets change as a side effect. The listener
                // is called only when livemembers is present.
                if (livemembers != null) {
                    final List<ExamineBoardMember> members = new ArrayList<ExamineBoardMember>(livemembers.length);
                    for (Object livemember : livemembers) {
                        Map memberMap = (Map) livemember;
                        final ExamineBoardMemberImpl member = updateExamineBoardMember(board, memberMap, currentUser);
                        members.add(member);
                    }
                    if (currentUser.getExamineBoardListener() != null) {
                        currentUser.getExamineBoardListener().onExamineMemberListReceived(board, members);
                    }
                }
            }
        }
    }

    /**
     * Applies one member's role to the board and returns a member object for the listener. The
     * role string is matched case-insensitively against the ExamineRole names; any other value,
     * including null, means the member left.
     */
    protected ExamineBoardMemberImpl updateExamineBoardMember(ExamineBoardImpl board, Map memberMap,
            SystemUserImpl currentUser) {
        final Object user = memberMap.get("user");
        final String role = (String) memberMap.get("role");
        final Boolean muted = (Boolean) memberMap.get("muted");

        final UserImpl memberUser = ParseUtils.parseUser(user);
        final ExamineRole theRole;
        if (ExamineRole.Owner.toString().equalsIgnoreCase(role)) {
            theRole = ExamineRole.Owner;

            // new owner may be current Student or Observer
            board.setOwner(memberUser);
            // Removing the owner from both lists leaves the user in only one role.
            board.removeStudent(memberUser.getUsername());
            board.removeObserver(memberUser.getUsername());

        } else if (ExamineRole.Student.toString().equalsIgnoreCase(role)) {
            theRole = ExamineRole.Student;

            // move this user to Students list from Observers; the owner is left unchanged
            board.removeObserver(memberUser.getUsername());
            board.addStudent(memberUser.getUsername());

        } else if (ExamineRole.Observer.toString().equalsIgnoreCase(role)) {
            theRole = ExamineRole.Observer;

            // move this user to Observers list from Students; the owner is left unchanged
            board.removeStudent(memberUser.getUsername());
            board.addObserver(memberUser.getUsername());

        } else {
            // No role - then this user has left examine board
            theRole = null;

            // remove this user from Students and Observers lists
            board.removeStudent(memberUser.getUsername());
            board.removeObserver(memberUser.getUsername());
            // clear the owner if the leaving user owned the board
            final User oldOwner = board.getOwner();
            if (oldOwner != null && oldOwner.getUsername().equals(memberUser.getUsername())) {
                board.setOwner(null);
            }

            // notifyExamineBoardExited is called only when the leaving member is the current user.
            if (currentUser.getUsername().equals(memberUser.getUsername())) {
                currentUser.notifyExamineBoardExited(board);
            }
        }

        // theRole is null for a member who left, and muted is passed on as read, possibly null.
        return new ExamineBoardMemberImpl(memberUser, theRole, muted);
    }

    @Override
    protected PaginationInfoListener getPaginationInfoListener(SystemUserImpl user) {
        // Pagination info for board lists goes to the same board-list listener that receives the
        // lists.
        return user.getExamineBoardListListener();
    }

    @Override
    protected Map<String, EventHandler> initEventHandlers() {
        // Examine events are added on top of the parent's handler table; Map.put replaces any
        // parent entry with the same name.
        final Map<String, EventHandler> rv = super.initEventHandlers();
        rv.put(EVENT_EXAMINE_BOARD_LIST, new ExamineBoardListEventHandler());
        rv.put(EVENT_EXAMINE_BOARD, new ExamineBoardAddedEventHandler());
        rv.put(EVENT_EXAMINE_BOARD_REMOVE, new ExamineBoardRemovedEventHandler());
        rv.put(EVENT_FULL_EXAMINE_BOARD, new FullExamineBoardEventHandler());
        rv.put(EVENT_EXAMINE_BOARD_STATE, new ExamineBoardStateEventHandler());
        rv.put(EVENT_EXAMINE_MEMBER_STATUS, new ExamineMemberStatusEventHandler());
        rv.put(EVENT_EXAMINE_MEMBERS, new ExamineMembersEventHandler());
        return rv;
    }
}
