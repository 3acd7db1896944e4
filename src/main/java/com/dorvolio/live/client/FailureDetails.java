package com.dorvolio.live.client;

/**
 * Why a connection failed.
 */
public enum FailureDetails {

    /**
     * Carried by LiveChessClientException, where it stays null unless setFailureDetails was
     * called.
     */
    ACCOUNT_FAILED,
    AUTH_URL_FAILED,
    PASSWORD_FAILED,
    SERVER_STOPPED,
    USER_KICKED,
    UNKNOWN;

}
