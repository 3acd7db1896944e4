package com.dorvolio.live.client;

/**
 * Unchecked failure of a client operation, with optional details of a failed connection.
 */
public class LiveChessClientException extends RuntimeException {

    /**
     * No constructor sets this, so it stays null until setFailureDetails is called; check for null
     * before use.
     */
    private FailureDetails failureDetails;

    public LiveChessClientException(String message) {
        super(message);
    }

    public LiveChessClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public FailureDetails getFailureDetails() {
        return failureDetails;
    }

    public void setFailureDetails(FailureDetails failureDetails) {
        this.failureDetails = failureDetails;
    }

}
