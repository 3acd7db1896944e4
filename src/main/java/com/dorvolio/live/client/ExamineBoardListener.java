/*
 * Callbacks for shared analysis boards: board start, full snapshots, state updates, member status,
 * member lists and invitations. The invitation outcomes identify the board by id alone, while the
 * other callbacks pass the board object.
 */
package com.dorvolio.live.client;

import java.util.Collection;

public interface ExamineBoardListener {

    void onExamineBoardStarted(final ExamineBoard board);

    void onFullExamineBoardReceived(final ExamineBoard board);

    void onExamineBoardStateUpdated(final ExamineBoard board);

    void onExamineMemberStatusUpdated(final ExamineBoard board,
                                      final ExamineBoardMember member);

    void onExamineMemberListReceived(final ExamineBoard board,
                                     final Collection<ExamineBoardMember> members);

    void onInvitedToExamineBoard(final ExamineBoard board);

    /**
     * Cancellation passes no user, unlike acceptance and rejection.
     */
    void onInvitationToExamineBoardCancelled(final Long examineBoardId);

    void onInvitationToExamineBoardAccepted(final Long examineBoardId,
                                            final User user);

    void onInvitationToExamineBoardRejected(final Long examineBoardId,
                                            final User user);

}
