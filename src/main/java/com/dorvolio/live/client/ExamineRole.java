package com.dorvolio.live.client;

/**
 * A member's role on an examine board; sent in lower case.
 */
public enum ExamineRole {

    /**
     * The constant names are capitalised, unlike their lower-case wire form.
     */
    Owner,
    Student,
    Observer;

}
