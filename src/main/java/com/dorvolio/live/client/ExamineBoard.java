package com.dorvolio.live.client;

import java.util.Collection;
import java.util.List;

/**
 * An examine board: a position with moves that its owner shows to students and observers.
 */
public interface ExamineBoard {

    /**
     * Null until the server has created the board.
     */
    Long getId();

    String getTitle();

    Boolean isPrivate();

    Boolean isPresented();

    Integer getRequiredMembershipLevel();

    String getInitPos();

    String getMoves();

    /**
     * An Integer, so it may be null when the server did not send it.
     */
    Integer getCurrentPly();

    String getSquares();

    String getArrows();

    Boolean isRulesEnabled();

    Boolean isResetAllowedForStudents();

    Boolean isFlipped();

    User getOwner();

    String getPgn();

    List<String> getResults();

    Long getTotalMembersCount();

    Boolean isLimited();

    /**
     * Students and observers are usernames, not User objects. ExamineBoardImpl returns its live
     * sets here.
     */
    Collection<String> getStudents();

    Collection<String> getObservers();

}
