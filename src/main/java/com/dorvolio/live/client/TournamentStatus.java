package com.dorvolio.live.client;

/**
 * A tournament's status, by its lower-case wire code.
 */
public enum TournamentStatus {

    SCHEDULED("scheduled"),
    REGISTRATION("registration"),
    /**
     * The wire code has an underscore, spelled as the constant but in lower case.
     */
    IN_PROGRESS("in_progress"),
    FINISHED("finished"),
    CANCELLED("cancelled");

    private final String code;

    private TournamentStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Case-insensitive; null or an unknown code gives null.
     */
    public static TournamentStatus getInstance(String status) {
        for (TournamentStatus s : values()) {
            // equalsIgnoreCase(null) is false, so a null status falls through to null.
            // "IN_PROGRESS" matches as well.
            if (s.code.equalsIgnoreCase(status)) {
                return s;
            }
        }
        return null;
    }

}
