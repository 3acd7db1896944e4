package com.dorvolio.live.client;

/**
 * A member of an examine board and its role; a null role means the member left.
 */
public interface ExamineBoardMember {

    User getUser();

    /**
     * Check for null before use: a null role marks a member who left.
     */
    ExamineRole getRole();

    Boolean isMuted();

}
