package com.dorvolio.live.client;

/**
 * The role a voice key is asked for in a chat room.
 */
public enum VoiceRole {

    Speaker("speaker"),
    Listener("listener");

    private final String code;

    private VoiceRole(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null or an unknown code gives null.
     */
    public static VoiceRole getInstance(String role) {
        for (VoiceRole r : values()) {
            // Case-sensitive, unlike TournamentStatus: "Speaker" gives null. equals(null) is
            // false, so null gives null.
            if (r.code.equals(role)) {
                return r;
            }
        }
        return null;
    }

}
